package com.example.kamehamehapodcast

import java.io.File

/**
 * Starts the stand-in feed server (stubs/FeedServer.java) once per test JVM, as its own process, on
 * 127.0.0.1:443 with a certificate for podcast-feed.example made now. The JVM finds that host and
 * trusts that certificate through the hosts file and trust store that surefire's argLine names.
 * -Dfeed.dir=<folder> serves another folder than the test feed.
 */
object FeedHost {
    private const val PASS = "stubpass"

    private val started: Unit by lazy {
        val dir = File("target/stub").apply { deleteRecursively(); mkdirs() }
        val java = File(System.getProperty("java.home"), "bin")
        fun keytool(vararg args: String) = check(
            ProcessBuilder(File(java, "keytool").path, *args, "-storepass", PASS, "-storetype", "PKCS12")
                .inheritIO().start().waitFor() == 0
        )
        keytool(
            "-genkeypair", "-alias", "feed", "-keyalg", "RSA", "-validity", "2", "-keystore", "$dir/server.p12",
            "-dname", "CN=podcast-feed.example", "-ext", "SAN=dns:podcast-feed.example"
        )
        keytool("-exportcert", "-alias", "feed", "-keystore", "$dir/server.p12", "-file", "$dir/feed.cer")
        keytool("-importcert", "-noprompt", "-alias", "feed", "-file", "$dir/feed.cer", "-keystore", "$dir/trust.p12")
        File(dir, "hosts").writeText("127.0.0.1 podcast-feed.example\n")

        val feedDir = System.getProperty("feed.dir") ?: "src/test/resources/feed"
        val server = ProcessBuilder(File(java, "java").path, "stubs/FeedServer.java", feedDir, "$dir/server.p12", PASS)
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        // It says one line once it listens; it stops when this JVM ends and its input closes.
        println(checkNotNull(server.inputStream.bufferedReader().readLine()) { "the feed server did not start" })
    }

    fun start() = started
}
