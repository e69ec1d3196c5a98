/*
 * Fetches the Minecraft client jar for the configured version through a chain of checksums. run
 * takes the version's metadata URL and hash from a locally cached version manifest, then downloads
 * and checks the metadata file. It then reads the jar URL and hash from that metadata and
 * downloads the jar. Each step needs the output of the step before it, so the order is fixed.
 */
package dev.galdenex.swift.flux.jobs

import dev.galdenex.swift.flux.SwiftFlux
import dev.galdenex.swift.flux.extension.FluxExtension
import dev.galdenex.swift.flux.logger
import dev.galdenex.swift.flux.util.SwiftFiles
import dev.galdenex.swift.flux.util.VersionManifest
import dev.galdenex.swift.flux.util.VersionMeta
import dev.galdenex.swift.flux.util.download
import dev.galdenex.swift.flux.util.downloadWithSha1
import javax.inject.Inject
import org.gradle.api.Project

open class DownloadMinecraftJar @Inject constructor(
    private val project: Project
) : Runnable {

    override fun run() {
        val (version, metaUrl, metaSha1) = resolveMinecraftVersion()
        val versionMeta = downloadVersionMeta(version, metaUrl, metaSha1)
        downloadJar(version, versionMeta)
    }

    private fun resolveMinecraftVersion(): Triple<String, String, String> {
        val versionFile = SwiftFiles.versionManifest()

        // The manifest is downloaded only when the file is missing; an existing copy is reused as
        // it is, so a version that is not in it is reported as not found.
        if (!versionFile.exists()) {
            logger.lifecycle("\uD83C\uDF10 Downloading version manifest...")
            versionFile.writeText(
                download(SwiftFlux.versionManifestUrl(project)).decodeToString()
            )
        }

        val manifest = SwiftFlux.gson.fromJson(versionFile.readText(), VersionManifest::class.java)
        val ext = project.extensions.findByType(FluxExtension::class.java)
            ?: error("FluxExtension not found. Ensure you have applied the Flux plugin.")

        val versionId = ext.minecraftVersion.single()

        val info = manifest.versions.find { it.id == versionId }
            ?: error("Minecraft version $versionId not found in version manifest")

        return Triple(info.id, info.url, info.sha1)
    }

    private fun downloadVersionMeta(version: String, url: String, sha1: String): VersionMeta {
        val file = SwiftFiles.versionMetaJson(version)

        // The hash comes from the manifest entry, so the metadata is checked before it is parsed
        // for the jar location.
        downloadWithSha1("version meta for $version", file, sha1, url)
        return SwiftFlux.gson.fromJson(file.readText(), VersionMeta::class.java)
    }

    private fun downloadJar(version: String, meta: VersionMeta) {
        val url = meta.downloads.client.url
        val sha1 = meta.downloads.client.sha1
        val file = SwiftFiles.clientJar(version)

        downloadWithSha1("Minecraft jar for $version", file, sha1, url)
    }
}
