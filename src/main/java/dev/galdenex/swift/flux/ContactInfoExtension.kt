package dev.galdenex.swift.flux

/**
 * Contact information and source metadata.
 */
open class ContactInfoExtension {
    internal var homepage: String? = null
    internal var issues: String? = null
    internal var sources: String? = null
    /**
     * Keys written here are kept as given, and a repeated key overwrites the earlier value.
     */
    internal val additional: MutableMap<String, String> = mutableMapOf()

    /**
     * Appends arbitrary contact metadata entries.
     *
     * @param configure Mutator applied to the additional metadata map.
     */
    fun additional(configure: MutableMap<String, String>.() -> Unit) {
        // Runs directly on the live map, so entries accumulate across calls.
        additional.configure()
    }
}
