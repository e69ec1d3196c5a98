/*
 * Runs the CheckDSLSyntax job directly on a fresh project and takes
 * SwiftFlux.shouldSkipFollowingTasks as its verdict: true means rejected. It also checks that each
 * call in the meta block is kept as given, including entry points with their adapter.
 */
package dev.galdenex.swift.flux

import dev.galdenex.swift.flux.extension.AdapterType
import dev.galdenex.swift.flux.extension.FluxExtension
import dev.galdenex.swift.flux.jobs.CheckDSLSyntax
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DslTest {
    private fun checkSkips(configure: FluxExtension.() -> Unit): Boolean {
        // The flag is global state that persists across projects, so it is reset first; otherwise
        // an earlier rejection would make every later check read as rejected.
        SwiftFlux.shouldSkipFollowingTasks = false
        val project = fluxProject()
        project.flux(configure)
        // The task instance is built through the object factory and run directly, without Gradle's
        // task graph.
        project.objects.newInstance(CheckDSLSyntax::class.java).run()
        return SwiftFlux.shouldSkipFollowingTasks
    }

    @Test
    fun `the DSL check accepts one target and one mapping and rejects the rest`() {
        tempUserHome()
        assertFalse(checkSkips { minecraft { mod("1.21") }; mapping { yarn("1.21+build.1") } })
        assertTrue(checkSkips { minecraft { mod("1.21"); mod("1.20") }; mapping { yarn("1.21+build.1") } })
        // A plugin target combined with a mapping is rejected, while DownloadTest runs a plugin
        // target with no mapping at all.
        assertTrue(checkSkips { minecraft { plugin("1.21") }; mapping { officialMap() } })
    }

    @Test
    fun `the meta block stores what it was given`() {
        tempUserHome()
        val project = fluxProject()
        project.flux {
            meta {
                contact { additional { put("discord", "https://example.org/chat") } }
                entryPoints {
                    client("a.Client")
                    server { plugin("a.ServerPlugin") { adapter(AdapterType.KOTLIN) } }
                    common("a.Common")
                }
                depends { put("fabricloader", ">=0.16") }
                mixins("a.mixins.json")
                environment("client")
            }
        }
        val meta = project.extensions.getByType(FluxExtension::class.java).metaBlock!!
        assertEquals(mapOf("discord" to "https://example.org/chat"), meta.contact.additional)
        // A client entry given as a bare string gets EntryPoint's default adapter. The server
        // plugin entry carries KOTLIN, and common holds one entry rather than a list.
        assertEquals(listOf(EntryPoint("a.Client")), meta.entryPoints.clientMod)
        assertEquals(listOf(EntryPoint("a.ServerPlugin", AdapterType.KOTLIN)), meta.entryPoints.serverPlugin)
        assertEquals(EntryPoint("a.Common"), meta.entryPoints.common)
        assertEquals(mapOf("fabricloader" to ">=0.16"), meta.depends)
        assertEquals(listOf("a.mixins.json"), meta.mixins)
        assertEquals(listOf("client"), meta.environment)
    }
}
