package dev.galdenex.swift.flux

import com.google.gson.Gson
import dev.galdenex.swift.flux.bootstrap.FluxPlugin
import dev.galdenex.swift.flux.extension.FluxMappingConfigurationType
import dev.galdenex.swift.flux.jobs.ApplyMapping
import dev.galdenex.swift.flux.jobs.CheckDSLSyntax
import dev.galdenex.swift.flux.jobs.DownloadMapping
import dev.galdenex.swift.flux.jobs.DownloadMinecraftJar
import dev.galdenex.swift.flux.jobs.SetupFluxExtensions
import java.io.File
import java.nio.file.Paths
import kotlin.reflect.KClass
import org.gradle.api.Project
import org.gradle.api.plugins.PluginAware

/**
 * Entry point created by reflection from FluxBootstrap through its no-argument constructor, so
 * that constructor must stay and the class name must match the string there.
 */
internal class SwiftFlux : FluxPlugin {
    @Suppress("MemberVisibilityCanBePrivate")
    companion object {
        /**
         * Set on every apply; with several subprojects applying the plugin, this holds whichever
         * project was applied last.
         */
        internal lateinit var project: Project

        internal var mappingType: FluxMappingConfigurationType = FluxMappingConfigurationType.UNKNOWN

        /**
         * Check jobs set this to true to stop the download and mapping jobs; it is reset to false
         * before each project's checks run.
         */
        internal var shouldSkipFollowingTasks: Boolean = false

        /**
         * Falls back to the development version when the jar manifest carries no implementation
         * version, as when running from sources.
         */
        private val VERSION: String = javaClass.getPackage().implementationVersion ?: "0.0.0+DEV"

        const val VERSION_MANIFEST = "https://launchermeta.mojang.com/mc/game/version_manifest_v2.json"

        /**
         * The project property `swift.flux.version-manifest` when set, else [VERSION_MANIFEST].
         */
        internal fun versionManifestUrl(project: Project): String =
            project.findProperty("swift.flux.version-manifest")?.toString() ?: VERSION_MANIFEST

        /**
         * List of [Runnable] classes to be executed when the plugin is applied.
         * This list contains setup jobs that are run during the initial configuration of the plugin,
         * such as setting up extensions.
         */
        private val JOBS: List<KClass<out Runnable>> = listOf(
            SetupFluxExtensions::class
        )

        /**
         * List of [Runnable] classes that perform checks after the project's evaluation phase.
         * These jobs typically include validations, such as DSL syntax checks,
         * to ensure that the user's configuration aligns with the expected format.
         * If any check fails, it may prevent further jobs from executing.
         */
        private val CHECK_JOBS: List<KClass<out Runnable>> = listOf(
            CheckDSLSyntax::class
        )

        /**
         * List of [Runnable] classes to be run after evaluation.
         * This list includes Minecraft mapping jobs, which are only executed if all previous checks pass.
         * These jobs handle tasks like downloading the Minecraft jar and mappings and applying the mappings.
         */
        private val AFTER_EVALUATE_JOBS: List<KClass<out Runnable>> = listOf(
            DownloadMinecraftJar::class,
            DownloadMapping::class,
            ApplyMapping::class,
        )


        internal val gson = Gson()

        /**
         * Builds a directory under the user's Gradle cache, for example resolve "a", "b" gives
         * ~/.gradle/caches/flux-cache/a/b, and creates it and any parents if absent.
         */
        private fun ensureDir(vararg resolve: String): File =
            Paths.get(
                System.getProperty("user.home"), ".gradle", "caches", "flux-cache", *resolve
            ).toFile().apply {
                if (!exists()) mkdirs()
            }

        @Suppress("MemberVisibilityCanBePrivate")
        internal fun cacheRootDir(vararg resolve: String): File = ensureDir(*resolve)

        /**
         * Only the parent directories are created; the file itself is left for the caller to
         * write.
         */
        internal fun cacheFile(segments: Array<String>, fileName: String): File =
            cacheRootDir(*segments).resolve(fileName)
    }

    override fun apply(target: PluginAware) {
        if (target is Project) {
            project = target
            // A project that sets its own version keeps it.
            if (target.version == Project.DEFAULT_VERSION) target.version = VERSION

            // In a single-project build the root is also the project that does the work, so only a
            // root with subprojects is skipped.
            val isRoot = target == target.rootProject
            val hasSubprojects = target.rootProject.subprojects.isNotEmpty()
            val objectFactory = target.objects

            // If the plugin is applied to the root project and there are subprojects, skip execution
            if (isRoot && hasSubprojects) {
                return
            }

            logger.info("Running jobs for project '${target.name}'...")
            JOBS.forEach {
                // Jobs are built through the object factory so Gradle can inject their constructor
                // services.
                objectFactory.newInstance(it.java).apply { run() }
            }

            target.afterEvaluate {
                shouldSkipFollowingTasks = false
                // Each check runs before the flag is read, so the result recorded for a check
                // reflects the flag after it ran; later checks still run even when an earlier one
                // has set it.
                val checkJobStatuses = CHECK_JOBS.map {
                    objectFactory.newInstance(it.java).apply { run() }
                    shouldSkipFollowingTasks
                }


                // Download, mapping download and mapping application run in list order, since each
                // step uses what the previous one produced.
                if (!checkJobStatuses.any { it }) {
                    // Proceed with job execution after evaluation
                    AFTER_EVALUATE_JOBS.forEach {
                        objectFactory.newInstance(it.java).apply { run() }
                    }
                }
            }
        }
    }
}
