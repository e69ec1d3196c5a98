/*
 * Applies the plugin by its id to ProjectBuilder projects. Without the skip property, the
 * innermost cause must be an UnsupportedOperationException naming Gradle 8.12. With the property,
 * five mod configurations, the extension and a default version appear. A root project that has
 * subprojects gets no extension.
 */
package dev.galdenex.swift.flux

import dev.galdenex.swift.flux.extension.FluxExtension
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class PluginApplyTest {
    @Test
    fun `applying checks the environment unless skipped`() {
        tempUserHome()
        // An empty property map drops the skip flag, so the environment check runs. Its failure
        // arrives wrapped, hence the walk to the last cause.
        val failure = assertThrows<Exception> { fluxProject(emptyMap()) }
        val cause = generateSequence<Throwable>(failure) { it.cause }.last()
        assertTrue(cause is UnsupportedOperationException)
        assertTrue(cause.message!!.contains("Gradle 8.12 or higher is required"), cause.message)
    }

    @Test
    fun `applying creates the mod configurations and the flux extension`() {
        tempUserHome()
        val project = fluxProject()
        listOf("modImplementation", "modCompileOnly", "modRuntimeOnly", "modLibrary", "modApi").forEach {
            val configuration = project.configurations.getByName(it)
            assertTrue(configuration.isCanBeConsumed)
            assertNotNull(configuration.description)
        }
        assertNotNull(project.extensions.findByType(FluxExtension::class.java))
        // An unset version becomes 0.0.0+DEV, while a version set before applying, such as 1.2.3,
        // is kept.
        assertEquals("0.0.0+DEV", project.version)

        val versioned = ProjectBuilder.builder().build()
        versioned.version = "1.2.3"
        // The property must be set before applying, because applying without it throws, as the
        // first test shows.
        versioned.extensions.extraProperties["swift.flux.skip-env-validation"] = "true"
        versioned.pluginManager.apply("dev.galdenex.swift.flux")
        assertEquals("1.2.3", versioned.version)
    }

    @Test
    fun `a root project with subprojects gets no flux extension`() {
        tempUserHome()
        val root = ProjectBuilder.builder().withName("root").build()
        // Creating a child with withParent is what gives root its subproject.
        ProjectBuilder.builder().withName("child").withParent(root).build()
        root.extensions.extraProperties["swift.flux.skip-env-validation"] = "true"
        root.pluginManager.apply("dev.galdenex.swift.flux")
        assertNull(root.extensions.findByType(FluxExtension::class.java))
    }
}
