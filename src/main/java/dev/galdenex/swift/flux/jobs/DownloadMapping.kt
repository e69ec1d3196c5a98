/*
 * Downloads the mapping file chosen in the flux extension to the path that SwiftFiles gives for
 * it. run gets the version and type from resolveMappingInfo, returns early when no type is
 * declared, and otherwise picks a path. The Yarn path fetches a jar and its published checksum
 * from a Maven repository. The official path goes from the version manifest to that version's
 * metadata and reads its client mappings entry. Both paths read the single Minecraft version from
 * the extension and pass a label, a target file, the expected hash and the source URL to
 * downloadWithSha1.
 */
package dev.galdenex.swift.flux.jobs

import dev.galdenex.swift.flux.SwiftFlux
import dev.galdenex.swift.flux.extension.FluxExtension
import dev.galdenex.swift.flux.extension.FluxMappingConfigurationType
import dev.galdenex.swift.flux.util.SwiftFiles
import dev.galdenex.swift.flux.util.VersionManifest
import dev.galdenex.swift.flux.util.VersionMeta
import dev.galdenex.swift.flux.util.downloadWithSha1
import java.net.URI
import javax.inject.Inject
import org.gradle.api.Project

open class DownloadMapping @Inject constructor(
    private val project: Project
) : Runnable {
    override fun run() {
        // A null result means no mapping type is declared, so the job does nothing.
        val (mappingVersion, mappingType) = resolveMappingInfo() ?: return

        // Any type other than YARN or OFFICIAL stops the run with an error.
        when (mappingType) {
            FluxMappingConfigurationType.YARN -> {
                // The Yarn jar URL is built from the mapping version, so a missing version fails
                // before any request is made.
                mappingVersion ?: error("No mapping version specified for Yarn.")
                downloadYarn(mappingVersion)
            }

            FluxMappingConfigurationType.OFFICIAL -> downloadOfficial()
            else -> error(
                "Mapping type ${mappingType.name} is not supported for download. Skipping."
            )
        }
    }

    private fun downloadYarn(mappingVersion: String) {
        val ext = project.extensions.getByType(FluxExtension::class.java)

        // single() requires exactly one configured Minecraft version and throws when there are
        // none or several.
        val mcVersion = ext.minecraftVersion.single()

        val jarFile = SwiftFiles.yarnJar(mcVersion, mappingVersion)
        val jarName = jarFile.name

        // A Gradle property can point at another Maven repository; its value is joined to the path
        // with a slash.
        val fabricMaven = project.findProperty("swift.flux.fabric-maven") ?: "https://maven.fabricmc.net"
        val yarnUrl =
            "$fabricMaven/net/fabricmc/yarn/$mappingVersion/$jarName"
        val sha1Url = "$yarnUrl.sha1"

        // The expected checksum is published next to the jar
        val expectedSha1 = URI(sha1Url).toURL().readBytes().toString(Charsets.UTF_8).trim()

        downloadWithSha1("Yarn mapping $mappingVersion", jarFile, expectedSha1, yarnUrl)
    }

    private fun downloadOfficial() {
        val ext = project.extensions.getByType(FluxExtension::class.java)
        val mcVersion = ext.minecraftVersion.single()

        // The manifest is fetched from the network on every run, not read from the cached copy
        // that DownloadMinecraftJar keeps.
        val url = URI(SwiftFlux.versionManifestUrl(project))
        val manifest = url.toURL().openStream().reader().use {
            SwiftFlux.gson.fromJson(it, VersionManifest::class.java)
        }

        val versionInfo = manifest.versions.find { it.id == mcVersion }
            ?: error("Minecraft version $mcVersion not found in version manifest")

        val versionMeta = URI(versionInfo.url).toURL().openStream().reader().use {
            SwiftFlux.gson.fromJson(it, VersionMeta::class.java)
        }

        val mappingsInfo = versionMeta.downloads.clientMappings
            ?: error("No official mappings available for $mcVersion.")

        val outFile = SwiftFiles.officialMappings(mcVersion)

        downloadWithSha1(
            "Official mapping $mcVersion",
            outFile,
            mappingsInfo.sha1,
            mappingsInfo.url
        )
    }

    private fun resolveMappingInfo(): Pair<String?, FluxMappingConfigurationType>? {
        val ext = project.extensions.findByType(FluxExtension::class.java)
            ?: error("FluxExtension not found. Ensure it is applied to the project.")
        // A plugin target declares no mapping, so there is nothing to download.
        if (ext.mappingConfigType.isEmpty()) return null

        // Once a type is declared, each list must hold exactly one entry; the version element may
        // be null, and only the Yarn branch rejects that.
        return ext.mappingVersion.single() to ext.mappingConfigType.single()
    }
}
