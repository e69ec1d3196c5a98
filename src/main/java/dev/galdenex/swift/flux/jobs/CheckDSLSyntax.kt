/*
 * Checks the DSL lists declared in the project's FluxExtension and logs every problem it finds.
 * The count checks run first and only set a flag, so all of them are reported together. Any
 * failure, or a plugin target combined with a mapping type, sets
 * SwiftFlux.shouldSkipFollowingTasks and returns. A mod whose Minecraft and mapping versions
 * differ only gets a warning. Without the extension nothing is checked.
 */
package dev.galdenex.swift.flux.jobs

import dev.galdenex.swift.flux.SwiftFlux
import dev.galdenex.swift.flux.extension.FluxExtension
import dev.galdenex.swift.flux.extension.FluxMinecraftConfigurationType
import dev.galdenex.swift.flux.logger
import org.gradle.api.Project
import javax.inject.Inject

internal open class CheckDSLSyntax @Inject constructor(
    private val project: Project
) : Runnable {

    override fun run() {
        validate()
    }

    private fun validate() {
        val ext = project.extensions.findByType(FluxExtension::class.java) ?: return

        val declaredMcConfTypes  = ext.minecraftConfigType
        val declaredMapConfTypes = ext.mappingConfigType
        val declaredMcVersions   = ext.minecraftVersion
        val declaredMapVersions  = ext.mappingVersion

        var hasErrors = false
        // Every message carries the project name so errors from several projects can be told
        // apart.
        val prefix = "[${project.name}]"

        logger.info("")

        // Each DSL list must hold exactly one entry, except that a plugin target declares no
        // mapping. Both empty and duplicate declarations are rejected otherwise, and the later
        // single() calls rely on this.
        if (declaredMcConfTypes.size != 1) {
            logger.error("$prefix Invalid DSL: multiple or no minecraft configuration types declared: ${declaredMcConfTypes.joinToString()}")
            logger.error("$prefix Only one minecraft configuration type can be declared in the minecraft { } block.")
            hasErrors = true
        }
        if (declaredMcVersions.size != 1) {
            logger.error("$prefix Invalid DSL: multiple or no minecraft versions declared: ${declaredMcVersions.joinToString()}")
            logger.error("$prefix Only one minecraft version can be declared in the minecraft { } block.")
            hasErrors = true
        }

        // check mapping configuration
        val isPlugin = FluxMinecraftConfigurationType.PLUGIN in declaredMcConfTypes
        // For example, a plugin with no mapping types passes, while a plugin with two fails, and
        // so does a mod with none.
        if (declaredMapConfTypes.size != 1 && !(isPlugin && declaredMapConfTypes.isEmpty())) {
            logger.error("$prefix Invalid DSL: multiple or no mapping configuration types declared: ${declaredMapConfTypes.joinToString()}")
            logger.error("$prefix Only one mapping configuration type can be declared in the mapping { } block.")
            hasErrors = true
        }

        if (declaredMapVersions.size != 1 && !(isPlugin && declaredMapVersions.isEmpty())) {
            logger.error("$prefix Invalid DSL: multiple or no mapping versions declared: ${declaredMapVersions.joinToString()}")
            logger.error("$prefix Only one mapping version can be declared in the mapping { } block.")
            hasErrors = true
        }

        // The skip flag is the only signal to later tasks, because this method never throws.
        if (hasErrors) {
            SwiftFlux.shouldSkipFollowingTasks = true
            logger.error("$prefix Please fix the DSL syntax errors before proceeding.")
            logger.lifecycle("")
            return
        }

        val mcType = declaredMcConfTypes.single()
        val mcVersion = declaredMcVersions.single()
        // singleOrNull is used because a plugin may have left both mapping lists empty, which the
        // checks above accept.
        val mapType = declaredMapConfTypes.singleOrNull()
        val mapVersion = declaredMapVersions.singleOrNull()

        // PLUGIN is rejected only together with a mapping type.
        if (mcType == FluxMinecraftConfigurationType.PLUGIN && mapType != null) {
            logger.error("$prefix Invalid DSL: plugin target cannot be used with mapping configuration.")
            logger.error("$prefix You declared a plugin with mapping type: $mapType — remove the mapping { } block.")
            SwiftFlux.shouldSkipFollowingTasks = true
            logger.lifecycle("")
            return
        }

        // Only MOD targets compare versions. Two different version strings log a warning but leave
        // the skip flag unset, so later tasks still run.
        if (mcType == FluxMinecraftConfigurationType.MOD && mcVersion != mapVersion) {
            logger.warn("$prefix Warning: minecraft version ($mcVersion) and mapping version ($mapVersion) differ.")
            logger.warn("$prefix This may cause compatibility issues. Consider aligning them if possible.")
            logger.lifecycle("")
        }
    }
}
