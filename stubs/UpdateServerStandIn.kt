/*
 * Stand-in for the app's update server, https://updates.example, on this machine's port 443 (the
 * test and start runs point updates.example at 127.0.0.1 with stubs/hosts). Its certificate is
 * made at run time with the JDK's keytool, and this JVM is made to trust it. It answers the
 * release JSON that AppUpdater reads, with the versionCode and versionName it was started with
 * and the SHA-256 of the APK file it serves, read afresh at each request.
 */
package com.obbetor.pro.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.KeyStore
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONObject

class UpdateServerStandIn private constructor(
    private val server: HttpsServer,
    private val versionCode: Int,
    private val versionName: String,
    /** The placeholder APK that it serves. */
    val apk: File,
) {
    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val name = "click-iptv-$versionName.apk"
        when (exchange.requestURI.path) {
            "/api/app/latest" -> {
                val release = JSONObject()
                    .put("versionCode", versionCode)
                    .put("versionName", versionName)
                    .put("downloadUrl", "https://$HOST/download/$name")
                    .put("sha256", MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) })
                send(exchange, 200, "application/json", release.toString().toByteArray())
            }
            "/download/$name" -> send(exchange, 200, "application/vnd.android.package-archive", apk.readBytes())
            else -> send(exchange, 404, "text/plain", "Not found".toByteArray())
        }
    }

    private fun send(exchange: HttpExchange, code: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    companion object {
        const val HOST = "updates.example"
        private const val PASSWORD = "stand-in"

        fun start(versionCode: Int, versionName: String): UpdateServerStandIn {
            val folder = Files.createTempDirectory("update-stand-in").toFile()
            val apk = File(folder, "update.apk").apply { writeText("Placeholder APK, version $versionName ($versionCode)\n") }
            // The TLS of the device, which Robolectric installs: the JDK's own fails beside it.
            val context = SSLContext.getInstance("TLS", "Conscrypt")
            val keys = certificate(File(folder, "updates.p12"))
            val keyManagers = KeyManagerFactory.getInstance("PKIX", "Conscrypt").apply { init(keys, PASSWORD.toCharArray()) }
            val trustManagers = TrustManagerFactory.getInstance("PKIX", "Conscrypt").apply { init(keys) }
            context.init(keyManagers.keyManagers, trustManagers.trustManagers, null)
            HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)

            val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
            server.httpsConfigurator = HttpsConfigurator(context)
            val standIn = UpdateServerStandIn(server, versionCode, versionName, apk)
            server.createContext("/") { exchange -> standIn.handle(exchange) }
            server.start()
            return standIn
        }

        /** A self-signed certificate for [HOST], made by keytool into [file]. */
        private fun certificate(file: File): KeyStore {
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val process = ProcessBuilder(
                keytool, "-genkeypair", "-alias", HOST, "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=$HOST", "-ext", "SAN=dns:$HOST", "-storetype", "PKCS12",
                "-keystore", file.path, "-storepass", PASSWORD, "-keypass", PASSWORD,
            ).redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().readText()
            check(process.waitFor() == 0) { "keytool failed: $output" }
            return KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, PASSWORD.toCharArray()) } }
        }
    }
}
