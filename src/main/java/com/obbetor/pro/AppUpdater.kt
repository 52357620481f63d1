/*
 * Asks a JSON release endpoint whether a newer version exists and, if the user accepts in a
 * dialog, downloads the APK, checks its SHA-256 and opens it with the system installer. check runs
 * the request on its own thread, validates each release field and compares the version code with
 * the installed one. download checks the URL and hash again, streams the file into the cache
 * directory under a size cap, hashes it and only then posts install. All UI work goes through
 * main, which drops the action if the activity is finishing or destroyed, and failures in check
 * and download are logged and shown as a toast.
 */
package com.obbetor.pro

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

object AppUpdater {
    private const val TAG = "AppUpdater"
    private const val UPDATE_URL = "https://updates.example/api/app/latest"

    /**
     * 250 MiB, i.e. 262,144,000 bytes, enforced on the declared Content-Length and again on the
     * running byte count.
     */
    private const val MAX_APK_BYTES = 250L * 1024L * 1024L

    /**
     * Works on a new thread because Android forbids network calls on the main thread; any
     * exception, including a failed require, ends in the catch below.
     */
    fun check(activity: Activity) {
        Thread {
            try {
                val json = requestJson(UPDATE_URL)
                // Missing keys fall back to -1 and "", so the require checks below turn an
                // incomplete response into an error toast such as "Invalid release versionCode".
                val latestCode = json.optInt("versionCode", -1)
                val latestName = json.optString("versionName", "")
                val url = json.optString("downloadUrl", "")
                val expectedHash = json.optString("sha256", "")
                require(latestCode > 0) { "Invalid release versionCode" }
                require(latestName.isNotBlank()) { "Invalid release versionName" }
                require(isHttps(url)) { "Update URL must use HTTPS" }
                // Exactly 64 hex characters in either case; download compares hashes
                // case-insensitively.
                require(expectedHash.matches(Regex("(?i)^[a-f0-9]{64}$"))) { "Invalid release SHA-256" }

                // API 33 and later need the PackageInfoFlags overload, and older releases only
                // have the deprecated int one.
                val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    activity.packageManager.getPackageInfo(activity.packageName, PackageManager.PackageInfoFlags.of(0))
                else @Suppress("DEPRECATION") activity.packageManager.getPackageInfo(activity.packageName, 0)
                val currentCode = info.versionCode

                // A release code of 12 against an installed 11 opens the dialog, while 11 or lower
                // only shows the up-to-date toast.
                if (latestCode > currentCode) {
                    main(activity) {
                        if (!activity.isFinishing && !activity.isDestroyed) AlertDialog.Builder(activity)
                            .setTitle("Mise à jour disponible")
                            .setMessage("Nouvelle version : $latestName")
                            .setPositiveButton("TÉLÉCHARGER") { _, _ -> download(activity, url, expectedHash) }
                            .setNegativeButton("PLUS TARD", null)
                            .show()
                    }
                } else toast(activity, "Application à jour")
            } catch (error: Exception) {
                Log.e(TAG, "Update check failed", error)
                toast(activity, "Vérification impossible : ${safeMessage(error)}")
            }
        }.start()
    }

    /**
     * Redirects are off here, so a 3xx fails the 2xx check; error() throws IllegalStateException
     * and malformed JSON throws JSONException, both reaching the caller.
     */
    private fun requestJson(address: String): JSONObject {
        require(isHttps(address)) { "HTTPS required" }
        val connection = URL(address).openConnection() as HttpURLConnection
        connection.connectTimeout = 15000
        connection.readTimeout = 15000
        connection.requestMethod = "GET"
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("Accept", "application/json")
        try {
            val code = connection.responseCode
            if (code !in 200..299) error("Server HTTP $code")
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            if (body.isBlank()) throw IllegalArgumentException("Empty release response")
            return JSONObject(body)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Checks the URL and hash again because it is reached from the dialog button with values
     * captured earlier.
     */
    private fun download(activity: Activity, downloadUrl: String, expectedHash: String) {
        Thread {
            // Set only once the response headers pass, so the catch deletes the file only when
            // writing could have begun.
            var destination: File? = null
            try {
                require(isHttps(downloadUrl)) { "HTTPS required for APK download" }
                require(expectedHash.matches(Regex("(?i)^[a-f0-9]{64}$"))) { "Invalid SHA-256" }
                val apkFile = File(activity.cacheDir, "click-iptv-update.apk")
                val connection = URL(downloadUrl).openConnection() as HttpURLConnection
                connection.connectTimeout = 20000
                connection.readTimeout = 45000
                connection.requestMethod = "GET"
                connection.instanceFollowRedirects = true
                connection.setRequestProperty("Accept", "application/vnd.android.package-archive")
                try {
                    val code = connection.responseCode
                    if (code !in 200..299) error("Download HTTP $code")

                    // Redirects are followed, so the final URL must still be HTTPS.
                    val finalUrl = connection.url.toString()
                    require(isHttps(finalUrl)) { "Insecure download redirect rejected" }
                    val declaredLength = connection.contentLengthLong
                    // contentLengthLong is -1 when the length is unknown, which passes here and
                    // leaves the copy loop to enforce the cap.
                    require(declaredLength <= 0L || declaredLength <= MAX_APK_BYTES) {
                        "APK exceeds maximum allowed size"
                    }
                    destination = apkFile

                    var copiedBytes = 0L
                    connection.inputStream.use { input ->
                        apkFile.outputStream().buffered().use { output ->
                            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                            var read: Int
                            while (input.read(buffer).also { read = it } >= 0) {
                                copiedBytes += read
                                // Runs before the write, so the file never grows past the cap; the
                                // throw closes both streams and the catch deletes the partial
                                // file.
                                require(copiedBytes <= MAX_APK_BYTES) { "APK exceeds maximum allowed size" }
                                output.write(buffer, 0, read)
                            }
                        }
                    }
                } finally {
                    connection.disconnect()
                }

                // Runs after the streams are closed, so the length and hash cover the fully
                // flushed file.
                require(apkFile.isFile && apkFile.length() > 0L) { "Downloaded APK is empty" }
                val actualHash = sha256(apkFile)
                if (!actualHash.equals(expectedHash, ignoreCase = true)) {
                    apkFile.delete()
                    throw IllegalArgumentException("SHA-256 verification failed")
                }
                // Runs on the main thread because startActivity and the toast must.
                main(activity) { if (!activity.isFinishing && !activity.isDestroyed) install(activity, apkFile) }
            } catch (error: Exception) {
                destination?.delete()
                Log.e(TAG, "Download failed", error)
                toast(activity, "Échec de la mise à jour : ${safeMessage(error)}")
            }
        }.start()
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }
        // Two lowercase hex digits per byte give a 64-character string that matches the sha256
        // format.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun isHttps(value: String): Boolean = try {
        URL(value).protocol.equals("https", ignoreCase = true) && URL(value).host.isNotBlank()
    } catch (error: Exception) {
        false
    }

    private fun install(activity: Activity, apk: File) {
        try {
            // If no FileProvider with this authority covers the cache directory, getUriForFile
            // throws and the catch shows a toast.
            val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", apk)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // Lets the installer read the content URI without any storage permission.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            activity.startActivity(intent)
        } catch (error: Exception) {
            toast(activity, "Installation impossible : ${safeMessage(error)}")
        }
    }

    private fun main(activity: Activity, action: () -> Unit) {
        // Checks the activity again when the action runs, since it may have closed while the
        // background thread worked.
        Handler(Looper.getMainLooper()).post { if (!activity.isFinishing && !activity.isDestroyed) action() }
    }

    private fun toast(activity: Activity, message: String) {
        main(activity) { Toast.makeText(activity, message, Toast.LENGTH_LONG).show() }
    }

    /**
     * Keeps toasts short: at most 140 characters, falling back to the exception class name when
     * the message is null or blank.
     */
    private fun safeMessage(error: Exception): String =
        error.message?.take(140)?.takeIf { it.isNotBlank() } ?: error.javaClass.simpleName
}
