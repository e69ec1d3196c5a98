package dev.galdenex.swift.flux

/**
 * Configures entry points for all mod environments.
 */
open class EntryPointExtension {
    internal val clientMod: MutableList<EntryPoint> = mutableListOf()
    internal val clientPlugin: MutableList<EntryPoint> = mutableListOf()
    internal val serverMod: MutableList<EntryPoint> = mutableListOf()
    internal val serverPlugin: MutableList<EntryPoint> = mutableListOf()
    internal var common: EntryPoint? = null

    /**
     * Registers a client mod entry point.
     *
     * @param main Fully qualified class name exposed under `clientMod`.
     * @param configure Additional entry-point configuration.
     */
    fun client(main: String, configure: EntryPoint.() -> Unit = {}) {
        // Shorthand that only fills clientMod; use the block overload for plugins.
        clientMod.add(EntryPoint(main).apply(configure))
    }

    /**
     * Configures client mod and plugin entry points.
     *
     * @param configure Mutator applied to [ClientEntryPoint].
     */
    fun client(configure: ClientEntryPoint.() -> Unit) {
        // Collects into a fresh container, so entries from earlier calls are kept and new ones
        // appended in order.
        val endpoints = ClientEntryPoint().apply(configure)
        clientMod.addAll(endpoints.mod)
        clientPlugin.addAll(endpoints.plugin)
    }

    /**
     * Configures server mod and plugin entry points.
     *
     * @param configure Mutator applied to [ServerEntryPoint].
     */
    fun server(configure: ServerEntryPoint.() -> Unit) {
        // Same merge as client: mod and plugin lists are appended to, never replaced.
        val endpoints = ServerEntryPoint().apply(configure)
        serverMod.addAll(endpoints.mod)
        serverPlugin.addAll(endpoints.plugin)
    }

    /**
     * Registers the single common entry point, replacing any previous one.
     *
     * @param main Fully qualified class name for the common entry point.
     * @param configure Additional entry-point configuration.
     */
    fun common(main: String, configure: EntryPoint.() -> Unit = {}) {
        // Unlike the list-backed sides, only one common entry point exists; a later call discards
        // the earlier one.
        common = EntryPoint(main).apply(configure)
    }
}
