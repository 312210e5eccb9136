package com.zenvaria.scanner.internal

import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Reads the licence text: every line but the signature is an entry "Name: value", and a name may
 * repeat for several values.
 */
class LicenseParser {

    /**
     * X.509 bytes of the RSA key that licences are signed with.
     */
    val publicKey: ByteArray = Base64.decode(
        "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAuAJEoZDrl0kRX47W/Jks0GYwM0o8uwpI0quUvnI3LfY4xkBGNCWlUKJcVFaHrVuDqMfNVdwCbbWcs/hQVEfKk02sH/qnroye/ehqdKZuTwYgrG9DAsnJttXDPLxwaa68JkgqPagCtaIWYGRk+crjHTsE5jJXBO5ohh8LVvja6A7ZreQW/quyDvkmGNnAPMzuRUuE0Q1ZsSVLdoNPM3eSk9o61mO+BjKXnCxqZbMu+jVwSSwSZk4qQdJweEZMOU0BF6PuGesPrAtvNgyOmX5JnA6EiHLIJ/qNZYtEIbgURp9jCDcn5xneaiZAwACzlbAbuKEi/B7Nk/F8mt2U9+imUQIDAQAB",
        Base64.DEFAULT
    )

    companion object {

        // Values of every "name: value" line, in order; none when the name is absent.
        private fun parseValues(text: String, name: String): List<String> =
            text.lines().mapNotNull { line ->
                val separator = line.indexOf(':')
                // Only the first ':' splits, so a value may hold colons, as signature hashes do
                // (AB:CD:EF); a line without ':' or starting with one is skipped.
                if (separator > 0 && line.substring(0, separator).trim() == name) line.substring(separator + 1).trim() else null
            }

        /**
         * Dates are yyyy-MM-dd; a malformed one throws ParseException.
         */
        fun parseExpireDates(text: String): List<Date> {
            // A new formatter per call, as SimpleDateFormat is not thread-safe; Locale.ROOT keeps
            // parsing independent of the device locale.
            val format = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)
            // Each date is midnight of that day in the device's default time zone.
            return parseValues(text, "ExpireDate").map { format.parse(it)!! }
        }

        fun parseSignatureHashes(text: String): List<String> = parseValues(text, "AndroidSignatureHash")

        fun parseAndroidPackageNames(text: String): List<String> = parseValues(text, "AndroidPackageName")

        fun parseCapabilities(text: String): List<String> = parseValues(text, "Capability")

        /**
         * SHA-256 of each certificate that signed the app, as upper-case hex pairs joined with ':'.
         */
        @Suppress("DEPRECATION")
        fun getSignatureHashes(context: Context): List<String> {
            val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
            // One digest serves every certificate; digest() resets it after each call.
            val digest = MessageDigest.getInstance("SHA-256")
            // Each byte prints as two upper-case hex digits, a negative one as its unsigned value,
            // e.g. -1 as FF.
            return info.signatures.orEmpty().map { signature ->
                digest.digest(signature.toByteArray()).joinToString(":") { "%02X".format(it) }
            }
        }
    }
}
