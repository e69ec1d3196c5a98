package dev.galdenex.swift.flux

import dev.galdenex.swift.flux.util.downloadWithSha1
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class DownloadTest {
    private fun sha1(bytes: ByteArray) = MessageDigest.getInstance("SHA-1").digest(bytes).joinToString("") { "%02x".format(it) }

    @Test
    fun `official mappings are downloaded where the version meta names them, and a plugin needs none`() = withStandInServer { properties ->
        val home = tempUserHome()
        val plugin = fluxProject(properties)
        plugin.flux { minecraft { plugin("1.21") } }
        plugin.runAfterEvaluate()
        // The plugin target has no mapping block and still gets its client jar.
        assertTrue(File(home, ".gradle/caches/flux-cache/1.21/1.21.jar").exists())

        fun officialFlow(version: String) {
            val project = fluxProject(properties)
            project.flux { minecraft { mod(version) }; mapping { officialMap() } }
            project.runAfterEvaluate()
        }

        officialFlow("1.21")
        val mappings = File(home, ".gradle/caches/flux-cache/1.21/official-mappings-1.21.txt")
        assertEquals(StandInMinecraft.CLIENT_TXT, mappings.readText())

        fun failure(version: String) =
            generateSequence<Throwable>(assertThrows<Exception> { officialFlow(version) }) { it.cause }.joinToString { "${it.message}" }
        // Version 1.20 has client.jar but no client.txt, so its meta lacks client_mappings.
        // Version 1.19 has no folder at all.
        assertTrue(failure("1.20").contains("No official mappings available for 1.20."))
        assertTrue(failure("1.19").contains("Minecraft version 1.19 not found in version manifest"))
    }

    @Test
    fun `a cached file is reused only when its SHA-1 matches, and a bad download changes nothing`() {
        val file = Files.createTempFile("flux", ".bin").toFile()
        val fetched = mutableListOf<String>()
        fun fetch(url: String) = "new".toByteArray().also { fetched += url }
        val newSha1 = sha1("new".toByteArray())

        file.writeText("new")
        // The file already hashes to newSha1, so nothing is fetched, which is why "cached" is
        // missing from the list below.
        downloadWithSha1("cached", file, newSha1, "cached", ::fetch)
        file.writeText("old")
        downloadWithSha1("mismatching", file, newSha1, "mismatching", ::fetch)
        assertEquals("new", file.readText())
        file.delete()
        downloadWithSha1("missing", file, newSha1, "missing", ::fetch)
        assertEquals(listOf("mismatching", "missing"), fetched)
        assertEquals("new", file.readText())

        file.writeText("old")
        // The fetched bytes hash differently from the expected SHA-1, so the call throws and the
        // existing file keeps its old content.
        assertThrows<IllegalStateException> { downloadWithSha1("wrong", file, sha1("other".toByteArray()), "wrong", ::fetch) }
        assertEquals("old", file.readText())
    }
}
