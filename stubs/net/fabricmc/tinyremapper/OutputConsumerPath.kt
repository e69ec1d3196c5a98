// Stand-in for tiny-remapper's OutputConsumerPath (tiny-remapper is not served by Maven Central),
// written from ApplyMapping's calls: writes the remapped classes and copied entries into one jar.
package net.fabricmc.tinyremapper

import java.io.Closeable
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

class OutputConsumerPath private constructor(destination: Path) : Closeable {
    private val zip = ZipOutputStream(Files.newOutputStream(destination))

    class Builder(private val destination: Path) {
        fun build() = OutputConsumerPath(destination)
    }

    /**
     * Writes one class under its internal name.
     */
    internal fun accept(name: String, bytes: ByteArray) = put("$name.class", bytes)

    /**
     * Copies every entry of the input jar that is not a class file.
     */
    fun addNonClassFiles(inputJar: Path) {
        ZipFile(inputJar.toFile()).use { jar ->
            jar.entries().asSequence()
                .filter { !it.isDirectory && !it.name.endsWith(".class") }
                .forEach { entry -> put(entry.name, jar.getInputStream(entry).use { it.readBytes() }) }
        }
    }

    private fun put(name: String, bytes: ByteArray) {
        zip.putNextEntry(ZipEntry(name))
        zip.write(bytes)
        zip.closeEntry()
    }

    override fun close() = zip.close()
}
