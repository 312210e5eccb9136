package com.zenvaria.scanner

import android.app.Activity
import android.content.Intent
import android.util.Base64
import org.robolectric.RuntimeEnvironment
import com.zenvaria.scanner.internal.LicenseParser
import org.junit.Assert.assertEquals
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

    private fun launch(extras: Intent.() -> Unit): Intent {
        val intent = Intent(RuntimeEnvironment.getApplication(), ZenvariaScanner::class.java).apply(extras)
        val activity = Robolectric.buildActivity(ZenvariaScanner::class.java, intent).setup().get()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        return shadowOf(activity).resultIntent
    }

    @Test
    fun launchWithoutLicenceIsCancelled() {
        ZenvariaScanner.license = ""
        assertEquals("No license given", launch {}.getStringExtra(ZenvariaScanner.ERROR))
    }
}
