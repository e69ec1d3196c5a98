package dev.galdenex.swift.flux.bootstrap

import javax.inject.Inject
import org.gradle.api.JavaVersion
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.configuration.BuildFeatures
import org.gradle.api.plugins.PluginAware
import org.gradle.util.GradleVersion

@Suppress("MemberVisibilityCanBePrivate")
abstract class FluxBootstrap : Plugin<PluginAware> {
    companion object {
        // Gradle
        /**
         * Required Gradle version for running Flux.
         */
        private const val REQUIRED_GRADLE_VERSION = "8.12"

        // Java
        /**
         * Required Java version for running Flux.
         */
        private const val REQUIRED_JAVA_VERSION = 17

        /**
         * Loaded by name rather than referenced, so the bootstrap holds no compile-time link to
         * the internal plugin class.
         */
        private const val PLUGIN_CLASS_NAME = "dev.galdenex.swift.flux.SwiftFlux"

        private val VERSION = FluxBootstrap::class.java.getPackage().implementationVersion ?: "0.0.0+DEV"

        private fun isValidJavaRuntime() =
            JavaVersion.current() >= JavaVersion.toVersion(REQUIRED_JAVA_VERSION)

        private fun isValidGradleRuntime() =
            GradleVersion.current() >= GradleVersion.version(REQUIRED_GRADLE_VERSION)

        /**
         * Instantiates the active plugin (SwiftFlux) by its class name.
         *
         * @return The instance of the active plugin
         */
        val activePlugin: FluxPlugin
            get() {
                // Each read of this property creates a new instance; any failure to find,
                // construct or cast is wrapped in one RuntimeException.
                try {
                    val cls = Class.forName(PLUGIN_CLASS_NAME)
                    val instance = cls.getDeclaredConstructor().newInstance()
                    return instance as FluxPlugin
                } catch (e: Exception) {
                    throw RuntimeException("Failed to instantiate FluxPlugin", e)
                }
            }
    }

    @get:Inject
    protected abstract val buildFeatures: BuildFeatures

    override fun apply(target: PluginAware) {
        if (target is Project) {
            // Validate the environment to ensure the correct Java and Gradle versions
            if (buildFeatures.isolatedProjects.active.get() || target.findProperty("swift.flux.skip-env-validation") == null) {
                validateEnvironment()
            } else {
                target.logger.warn("Skipping environment validation. Please ensure that the environment is set up correctly.")
            }
            target.logger.info("Swift Flux: $VERSION")
        }

        // Delegation happens for every PluginAware target, including settings and Gradle objects,
        // not only projects.
        activePlugin.apply(target)
    }

    /**
     * Validates the environment to ensure that the Java and Gradle versions meet the requirements listed at the top of this file.
     * Throws an [UnsupportedOperationException] listing the error messages if any violations are found.
     */
    private fun validateEnvironment() {
        // Collects all failures first so the user sees the Gradle and Java problems together in
        // one exception.
        val errors = mutableListOf<String>()

        checkGradleVersion(errors)
        checkJavaVersion(errors)

        if (errors.isNotEmpty()) {
            throw UnsupportedOperationException(errors.joinToString("\n"))
        }
    }

    private fun checkGradleVersion(errors: MutableList<String>) {
        if (!isValidGradleRuntime()) {
            errors.add("You are using an outdated version of Gradle (${GradleVersion.current().version}). Gradle $REQUIRED_GRADLE_VERSION or higher is required.")
        }
    }

    private fun checkJavaVersion(errors: MutableList<String>) {
        if (!isValidJavaRuntime()) {
            errors.add("You are using an outdated version of Java (${JavaVersion.current().majorVersion}). Java $REQUIRED_JAVA_VERSION or higher is required.")

            // Inside IntelliJ the JAVA_HOME hint is replaced by a pointer to the IDE's Gradle
            // settings.
            if (System.getProperty("idea.active")?.toBoolean() == true) {
                errors.add("You can change the Java version in the Gradle settings dialog.")
            } else {
                addJavaHomeError(errors)
            }
        }
    }

    private fun addJavaHomeError(errors: MutableList<String>) {
        val javaHome = System.getenv("JAVA_HOME")
        // A missing or blank JAVA_HOME adds no line.
        if (!javaHome.isNullOrBlank()) {
            errors.add("The JAVA_HOME environment variable is currently set to ($javaHome).")
        }
    }
}
