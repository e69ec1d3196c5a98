/*
 * Exposes one convert entry point taking an input mapping path, its mapping-io format and an
 * output path.
 */
package dev.galdenex.swift.flux.util

import java.nio.file.Path

import net.fabricmc.mappingio.format.MappingFormat

internal object MojTinyConv {
    fun convert(inputPath: Path, inputFormat: MappingFormat, outputPath: Path) {

    }
}
