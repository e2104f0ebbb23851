// Stands in for the product's backend servers: one or more local HTTPS servers (okhttp
// MockWebServer) that share one BackendApi state, named by the SDK's hosts (node-a.example, ...)
// through stubs/backend/hosts, with a certificate that installTrust() puts in the JVM's trust store.
package stubs.backend

import okhttp3.Protocol
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONObject
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList

class BackendStandIn(seedFile: File = File("stubs/backend/seed.json")) : Closeable {
    private val servers = CopyOnWriteArrayList<Pair<String, MockWebServer>>()

    /** The state and endpoints every server instance answers from. */
    val api = BackendApi(JSONObject(seedFile.readText())) { baseUrls }

    /** Base URLs of the instances started so far (stopped ones included), in start order. */
    val baseUrls: List<String> get() = servers.map { it.first }

    /**
     * Starts one more instance on a free port, named by the next host (node-a.example first),
     * and returns its base URL, e.g. https://node-a.example:40123.
     */
    @Synchronized
    fun addServer(): String {
        installTrust()
        val server = MockWebServer().apply {
            dispatcher = api
            protocols = listOf(Protocol.HTTP_1_1)
            useHttps(tls.sslSocketFactory(), false)
            start(InetAddress.getLoopbackAddress(), 0)
        }
        val baseUrl = "https://${HOSTS[servers.size]}:${server.port}"
        servers += baseUrl to server
        return baseUrl
    }

    /** Stops the instance at [baseUrl]; the domain list keeps naming it, so clients fail over. */
    fun stop(baseUrl: String) = servers.first { it.first == baseUrl }.second.shutdown()

    override fun close() = servers.forEach { it.second.shutdown() }

    companion object {
        private const val TRUST_PASSWORD = "backend-stand-in"
        val HOSTS = listOf("node-a.example", "node-b.example", "node-c.example", "api.node-d.example", "node-e.example",
            "node-f.example", "node-g.example", "node-h.example", "node-i.example", "node-j.example")

        // One certificate per JVM, kept in a system property so that every class loader (each
        // Robolectric sandbox) finds it: the default SSL context keeps the trust store it first read.
        private val certificate by lazy {
            System.getProperty("backend.standin.pem")?.let { HeldCertificate.decode(it) }
                ?: HeldCertificate.Builder().commonName(HOSTS[0]).apply { (HOSTS + "localhost").forEach { addSubjectAlternativeName(it) } }
                    .build().also { System.setProperty("backend.standin.pem", it.certificatePem() + it.privateKeyPkcs8Pem()) }
        }
        private val tls by lazy { HandshakeCertificates.Builder().heldCertificate(certificate).build() }

        /** Starts a backend with [servers] instances sharing one state. */
        @JvmStatic
        @JvmOverloads
        fun start(servers: Int = 1): BackendStandIn = BackendStandIn().apply { repeat(servers) { addServer() } }

        /**
         * Writes the certificate to a PKCS12 trust store and names it in the javax.net.ssl system
         * properties; call before the JVM's first TLS connection (start() does).
         */
        @JvmStatic
        @Synchronized
        fun installTrust(): File {
            System.getProperty("javax.net.ssl.trustStore")
                ?.takeIf { System.getProperty("javax.net.ssl.trustStorePassword") == TRUST_PASSWORD }?.let { return File(it) }
            val file = File.createTempFile("backend-trust", ".p12").apply { deleteOnExit() }
            val store = KeyStore.getInstance("PKCS12").apply { load(null, null) }
            store.setCertificateEntry("backend-stand-in", certificate.certificate)
            file.outputStream().use { store.store(it, TRUST_PASSWORD.toCharArray()) }
            System.setProperty("javax.net.ssl.trustStore", file.path)
            System.setProperty("javax.net.ssl.trustStorePassword", TRUST_PASSWORD)
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            return file
        }

        /** Runs the backend as its own program until stopped: args[0] = number of instances (1). */
        @JvmStatic
        fun main(args: Array<String>) {
            val backend = start(args.firstOrNull()?.toInt() ?: 1)
            println("backend stand-in: " + backend.baseUrls.joinToString(" "))
            println("clients: -Djdk.net.hosts.file=stubs/backend/hosts -Djavax.net.ssl.trustStore=${installTrust().path}" +
                " -Djavax.net.ssl.trustStorePassword=$TRUST_PASSWORD -Djavax.net.ssl.trustStoreType=PKCS12")
            Thread.currentThread().join()
        }
    }
}
