/*
 * Names two adapter kinds; fromString ignores case, else null.
 */
package dev.galdenex.swift.flux.extension

enum class AdapterType {
    JAVA,
    KOTLIN,
    ;

    companion object {
        fun fromString(name: String): AdapterType? = entries.find { it.name.equals(name, true) }
    }
}
