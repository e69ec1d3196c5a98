package dev.galdenex.swift.flux

import java.io.File

/**
 * DSL model holding the mod metadata configuration.
 */
open class MetaExtension {
    /**
     * Empty strings mark fields that were never configured; nothing here checks them.
     */
    internal var id: String = ""
    internal var name: String = ""
    internal var version: String = ""
    internal var description: String = ""
    internal var author: String = ""
    /**
     * Replaced as a whole on assignment, not appended to like the mutable lists below.
     */
    internal var contributors: List<String> = emptyList()
    internal var license: String = ""
    internal var icon: File? = null
    internal val mixins: MutableList<String> = mutableListOf()
    internal val environment: MutableList<String> = mutableListOf()
    /**
     * Keys are dependency ids; assigning the same key twice keeps only the later value.
     */
    internal val depends: MutableMap<String, String> = mutableMapOf()
    internal var contact: ContactInfoExtension = ContactInfoExtension()
    internal var entryPoints: EntryPointExtension = EntryPointExtension()

    /**
     * Configures the contact metadata block.
     *
     * @param configure Mutator applied to [ContactInfoExtension].
     */
    fun contact(configure: ContactInfoExtension.() -> Unit) {
        // Mutates the existing block, so repeated contact calls merge rather than reset.
        contact.apply(configure)
    }

    /**
     * Configures the entry-point declaration block.
     *
     * @param configure Mutator applied to [EntryPointExtension].
     */
    fun entryPoints(configure: EntryPointExtension.() -> Unit) {
        // Applies to the same instance each time, so entry points from several calls accumulate.
        entryPoints.apply(configure)
    }

    /**
     * Adds runtime dependencies written to `depends`.
     *
     * @param configure Mutator applied to the dependency map.
     */
    fun depends(configure: MutableMap<String, String>.() -> Unit) {
        depends.configure()
    }

    /**
     * Registers one or more mixin config resources.
     *
     * @param files Relative resource paths to mixin configuration files.
     */
    fun mixins(vararg files: String) {
        // Appends in call order with no de-duplication.
        mixins.addAll(files)
    }

    /**
     * Registers one or more supported environment identifiers.
     *
     * @param env Environment identifiers such as `"client"` or `"server"`.
     */
    fun environment(vararg env: String) {
        // Values are appended as given, and duplicates or conflicting environments are not
        // rejected.
        environment.addAll(env)
    }
}
