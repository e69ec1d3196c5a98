/*
 * Describes mod dependency configuration kinds, each pairing a lowerCamel configuration name with
 * an optional text description. Configurations are found by name prefix in the given Project, so
 * toConfiguration can return several matches and forceOnlyOne keeps just the first, or null when
 * none match.
 */
package dev.galdenex.swift.flux.misc

import org.gradle.api.Project
import org.gradle.api.artifacts.Configuration

@Suppress("EnumEntryName", "WeakerAccess", "unused")
internal enum class ConfigurationNames(
    val lowerCamel: String,
    val description: String? = null
) {
    ModImplementation(
        "modImplementation",
        "A dependency declared with this modifier will only be available for use within your mod, making it inaccessible to other mods that depend on your mod."
    ),
    ModCompileOnly(
        "modCompileOnly",
        "A dependency declared with this modifier will only be available for use within your mod's compilation classpath, making it inaccessible to other mods that depend on your mod."
    ),
    ModRuntimeOnly(
        "modRuntimeOnly",
        "A dependency declared with this modifier will only be available for use within your mod's runtime classpath, making it inaccessible to other mods that depend on your mod."
    ),
    ModLibrary(
        "modLibrary",
        "Dependencies declared with this modifier will be automatically downloaded and resolved by Swift."
    ),
    ModApi(
        "modApi",
        "Declaring a dependency with this modifier will expose it externally, allowing other mods that depend on your mod to use it, even if it is included in your JAR."
    );

    /**
     * The constant's name fully lowercased, so ModCompileOnly gives "modcompileonly", which
     * differs from lowerCamel.
     */
    val string get() = this.name.lowercase()

    fun toConfiguration(project: Project): List<Configuration> {
        return project.configurations.filter { it.name.startsWith(lowerCamel) }
    }

    fun forceOnlyOne(project: Project): Configuration? {
        // Which match counts as first follows the iteration order of project.configurations.
        return this.toConfiguration(project).firstOrNull()
    }
}
