package dev.galdenex.swift.flux

import dev.galdenex.swift.flux.extension.FluxExtension
import java.io.File
import java.nio.file.Files
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder

/**
 * Points `user.home` at a fresh temporary folder, so the cache lands there.
 */
fun tempUserHome(): File = Files.createTempDirectory("flux-home").toFile().also {
    System.setProperty("user.home", it.path)
}

/**
 * A ProjectBuilder project with the plugin applied by its id, as a build script would.
 */
fun fluxProject(skipEnvValidation: Boolean = true): Project {
    val project = ProjectBuilder.builder().withName("example").build()
    if (skipEnvValidation) project.extensions.extraProperties["swift.flux.skip-env-validation"] = "true"
    project.pluginManager.apply("dev.galdenex.swift.flux")
    return project
}

fun Project.flux(configure: FluxExtension.() -> Unit) = extensions.getByType(FluxExtension::class.java).configure()
