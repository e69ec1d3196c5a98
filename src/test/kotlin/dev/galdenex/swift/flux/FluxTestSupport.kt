package dev.galdenex.swift.flux

import dev.galdenex.swift.flux.extension.FluxExtension
import java.io.File
import java.nio.file.Files
import org.gradle.api.Project
import serve
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder

/**
 * Points `user.home` at a fresh temporary folder, so the cache lands there.
 */
fun tempUserHome(): File = Files.createTempDirectory("flux-home").toFile().also {
    // This is JVM-wide, so each test calls it first to keep its cache apart from other tests.
    System.setProperty("user.home", it.path)
}

/**
 * A ProjectBuilder project with the given project properties and the plugin applied by its id, as a build script would.
 */
fun fluxProject(properties: Map<String, String> = mapOf("swift.flux.skip-env-validation" to "true")): Project {
    val project = ProjectBuilder.builder().withName("example").build()
    // Properties go in before the plugin is applied, so the plugin sees them while applying.
    properties.forEach { (key, value) -> project.extensions.extraProperties[key] = value }
    project.pluginManager.apply("dev.galdenex.swift.flux")
    return project
}

fun Project.flux(configure: FluxExtension.() -> Unit) = extensions.getByType(FluxExtension::class.java).configure()

/**
 * Runs the project's after-evaluate actions as Gradle does after the build script.
 */
fun Project.runAfterEvaluate() {
    val internal = this as ProjectInternal
    // ProjectBuilder never evaluates a project, so the after-evaluate listeners are fired here by
    // hand.
    internal.projectEvaluationBroadcaster.afterEvaluate(internal, internal.state)
}

/**
 * Runs [block] with a stand-in server for [StandInMinecraft.writeServerFolder] on a free port, handing it the project
 * properties that point the plugin at that server.
 */
fun <T> withStandInServer(block: (properties: Map<String, String>) -> T): T {
    val folder = Files.createTempDirectory("flux-server").toFile()
    StandInMinecraft.writeServerFolder(folder)
    // Port 0 takes a free port; the base URL is built from the port actually bound.
    val server = serve(folder, 0)
    val base = "http://127.0.0.1:${server.address.port}"
    try {
        return block(
            mapOf(
                "swift.flux.skip-env-validation" to "true",
                "swift.flux.version-manifest" to "$base/mc/game/version_manifest_v2.json",
                "swift.flux.fabric-maven" to base,
            )
        )
    } finally {
        // Runs even when block throws, so no server outlives its test.
        server.stop(0)
    }
}
