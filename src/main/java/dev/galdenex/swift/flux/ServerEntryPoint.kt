package dev.galdenex.swift.flux

/**
 * Container for server-side entry-point declarations.
 *
 * Use [mod] and [plugin] to register one or more server entry points.
 */
class ServerEntryPoint {
    internal var mod: MutableList<EntryPoint> = mutableListOf()
    internal var plugin: MutableList<EntryPoint> = mutableListOf()

    /**
     * Registers a server mod entry point.
     *
     * @param main Class name exposed under `serverMod`.
     * @param configure Additional entry-point configuration.
     */
    fun mod(main: String, configure: EntryPoint.() -> Unit = {}) {
        // The configure block runs before the entry point is added, so it is stored fully
        // configured.
        mod.add(EntryPoint(main).apply(configure))
    }

    /**
     * Registers a server plugin entry point.
     *
     * @param main Class name exposed under `serverPlugin`.
     * @param configure Additional entry-point configuration.
     */
    fun plugin(main: String, configure: EntryPoint.() -> Unit = {}) {
        // Each call appends, so repeated calls with the same class name produce duplicate entries.
        plugin.add(EntryPoint(main).apply(configure))
    }
}
