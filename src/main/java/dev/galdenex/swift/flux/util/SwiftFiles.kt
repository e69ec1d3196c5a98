/*
 * Maps each cached artifact (yarn jar, official mappings, version manifest, version metadata,
 * client jar) to a File. Most paths come from cacheFile, given subdirectory segments and a file
 * name.
 */
package dev.galdenex.swift.flux.util

import dev.galdenex.swift.flux.SwiftFlux.Companion.cacheFile
import dev.galdenex.swift.flux.SwiftFlux.Companion.cacheRootDir

import java.io.File

internal object SwiftFiles {
    // file related

    fun yarnJar(mcVersion: String, yarnVersion: String): File {
        val jarName = "yarn-$yarnVersion-mergedv2.jar"
        // The segments are the Minecraft version, "yarn" and the yarn version, in that order.
        return cacheFile(arrayOf(mcVersion, "yarn", yarnVersion), jarName)
    }

    fun officialMappings(mcVersion: String): File {
        val fileName = "official-mappings-${mcVersion}.txt"
        return cacheFile(arrayOf(mcVersion), fileName)
    }

    fun versionManifest(): File = cacheFile(arrayOf(), "version_manifest.json")

    /**
     * Resolves the file against cacheRootDir(version) rather than going through cacheFile.
     */
    fun versionMetaJson(version: String): File =
        cacheRootDir(version).resolve("$version.json")

    fun clientJar(version: String): File = cacheFile(arrayOf(version), "$version.jar")
}
