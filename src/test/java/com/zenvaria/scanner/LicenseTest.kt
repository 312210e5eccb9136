/*
 * Tests that ZenvariaScanner finishes cancelled and puts an error in the result when the licence
 * is missing, badly signed or not Base64. Extras are still merged into the static settings before
 * the signature is refused. A last test checks how LicenseParser reads repeated "name: value"
 * lines.
 */
package com.zenvaria.scanner

import android.app.Activity
import android.content.Intent
import android.util.Base64
import org.robolectric.RuntimeEnvironment
import com.zenvaria.scanner.internal.LicenseParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.security.KeyPairGenerator
import java.security.Signature
import java.text.ParseException

@RunWith(RobolectricTestRunner::class)
class LicenseTest {

    /**
     * Builds and sets up the activity with the given extras, checks that it is finishing with
     * RESULT_CANCELED and returns its result intent.
     */
    private fun launch(extras: Intent.() -> Unit): Intent {
        val intent = Intent(RuntimeEnvironment.getApplication(), ZenvariaScanner::class.java).apply(extras)
        val activity = Robolectric.buildActivity(ZenvariaScanner::class.java, intent).setup().get()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        return shadowOf(activity).resultIntent
    }

    @Test
    fun launchWithoutLicenceIsCancelled() {
        // The licence is static, so it is cleared to stop one left by another test from being
        // used.
        ZenvariaScanner.license = ""
        assertEquals("No license given", launch {}.getStringExtra(ZenvariaScanner.ERROR))
    }

    @Test
    fun licenceSignedByAnotherKeyIsRefusedAfterTheExtrasAreMerged() {
        // The entry lines, to which the signature is appended as the last line.
        val text = "ExpireDate: 2999-01-01\nAndroidSignatureHash: AB:CD\nAndroidPackageName: com.zenvaria.scanner\nCapability: Scanner\n"
        val signer = Signature.getInstance("SHA512withRSA")
        // A freshly generated key signs the text, so the signature cannot match the key built into
        // the parser, whatever the entries say.
        signer.initSign(KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair().private)
        signer.update(text.toByteArray())
        // The licence text is then Base64-encoded again as a whole before it is passed as the
        // extra.
        val licence = text + Base64.encodeToString(signer.sign(), Base64.NO_WRAP)

        val error = launch {
            putExtra(ZenvariaScanner.LICENSE, Base64.encodeToString(licence.toByteArray(), Base64.NO_WRAP))
            putExtra(ZenvariaScanner.RESOLUTION_MAX_WIDTH, 640)
            putExtra(ZenvariaScanner.DEFAULT_COLOR, "grayscale")
        }.getStringExtra(ZenvariaScanner.ERROR)
        assertEquals("Invalid license signature", error)
        // The resolution and colour extras are applied before the signature is refused, so the
        // static settings already hold them.
        assertEquals(640, ZenvariaScanner.images.resolutionMaxWidth)
        assertEquals(ZenvariaScanner.DefaultColor.GRAYSCALE, ZenvariaScanner.colors.defaultColor)
        // Restores the static colours for other tests.
        ZenvariaScanner.colors = ZenvariaScanner.Colors()
    }

    @Test
    fun licenceThatIsNotBase64IsRefused() {
        // Only the presence of an error is checked, not its text.
        val error = launch { putExtra(ZenvariaScanner.LICENSE, "*** not a licence ***") }.getStringExtra(ZenvariaScanner.ERROR)
        assertTrue(error != null)
    }

    @Test
    fun parserReadsEveryValueOfAName() {
        // The hash value keeps its own colons because only the first colon separates the name.
        val text = "Capability: Scanner\nAndroidSignatureHash: AB:CD:EF\nCapability: Other\nExpireDate: 2030-02-03\n"
        assertEquals(listOf("Scanner", "Other"), LicenseParser.parseCapabilities(text))
        assertEquals(listOf("AB:CD:EF"), LicenseParser.parseSignatureHashes(text))
        // An absent name gives an empty list rather than an error.
        assertEquals(emptyList<String>(), LicenseParser.parseAndroidPackageNames(text))
        assertEquals(1, LicenseParser.parseExpireDates(text).size)
        assertThrows(ParseException::class.java) { LicenseParser.parseExpireDates("ExpireDate: soon\n") }
    }
}
