/*
 * Fetches files from URLs and keeps cached copies in step with expected SHA-1 digests.
 * downloadWithSha1 hashes any existing file with computeSha1 and reuses it on a match. Otherwise
 * it fetches through the injectable download function, and downloadVerified checks those bytes
 * before the file is overwritten.
 */
package dev.galdenex.swift.flux.util

import dev.galdenex.swift.flux.logger

import java.io.File
import java.net.URI
import java.security.DigestInputStream
import java.security.MessageDigest

internal fun download(url: String): ByteArray {
    val start = System.currentTimeMillis()
    // Reads the whole response into memory, and the logged time covers both opening and reading.
    return URI(url).toURL().openStream().use { it.readBytes() }.also {
        val end = System.currentTimeMillis()
        logger.lifecycle("Download $url, took ${end - start} ms")
    }
}

internal fun computeSha1(file: File): String {
    val digest = MessageDigest.getInstance("SHA-1")
    file.inputStream().use { fis ->
        DigestInputStream(fis, digest).use { dis ->
            val buffer = ByteArray(8 * 1024) // 8K
            // The loop body is empty because DigestInputStream updates the digest as each read
            // happens.
            while (dis.read(buffer) != -1) {
                // 只读取并计算哈希，不保存数据
            }
        }
    }
    // Each byte becomes two lowercase hex digits, so the result is 40 characters long.
    return digest.digest().joinToString("") { "%02x".format(it) }
}

internal fun downloadWithSha1(
    label: String,
    file: File,
    expectedSha1: String,
    downloadUrl: String,
    download: (String) -> ByteArray = ::download
) {
    val reason = if (file.exists()) {
        val currentSha1 = computeSha1(file)
        if (currentSha1 == expectedSha1) ReDownloadReason.ALREADY_EXISTS else ReDownloadReason.SHA1_MISMATCH
    } else ReDownloadReason.NOT_EXISTS
    when (reason) {
        ReDownloadReason.ALREADY_EXISTS -> logger.lifecycle("Using cached $label.")
        ReDownloadReason.SHA1_MISMATCH -> {
            logger.lifecycle("SHA mismatch for $label, re-downloading...")
            file.writeBytes(downloadVerified(label, expectedSha1, downloadUrl, download))
        }

        ReDownloadReason.NOT_EXISTS -> {
            logger.lifecycle("$label not found, downloading...")
            file.writeBytes(downloadVerified(label, expectedSha1, downloadUrl, download))
        }
    }
}

private fun downloadVerified(
    label: String,
    expectedSha1: String,
    downloadUrl: String,
    download: (String) -> ByteArray
): ByteArray {
    val bytes = download(downloadUrl)
    val actualSha1 = MessageDigest.getInstance("SHA-1").digest(bytes).joinToString("") { "%02x".format(it) }
    // The comparison ignores case, and a failed check throws IllegalStateException before anything
    // is written to the file.
    check(actualSha1.equals(expectedSha1, ignoreCase = true)) {
        "SHA-1 mismatch for downloaded $label: expected $expectedSha1, got $actualSha1"
    }
    return bytes
}
