package dev.galdenex.swift.flux

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.Label
import org.objectweb.asm.Opcodes.*

/**
 * A stand-in Minecraft client: classes with obfuscated names, made with ASM, and their Yarn and ProGuard mappings.
 */
object StandInMinecraft {
    // Fields are tab-separated, so edits must keep the tabs. The columns are official,
    // intermediary and named. The `p 1` line names local slot 1 of method a. Field b of class c is
    // absent, so it stays unmapped.
    const val YARN_TINY = """tiny	2	0	official	intermediary	named
c	a	net/minecraft/class_1	net/minecraft/Counter
	f	I	a	field_1	value
	m	(I)I	a	method_1	add
		p	1			amount
c	b	net/minecraft/class_2	net/minecraft/Marked
c	c	net/minecraft/class_3	net/minecraft/Point
	f	I	a	field_2	x
"""

    const val CLIENT_TXT = """net.minecraft.Counter -> a:
    int value -> a
    1:1:int add(int) -> a
net.minecraft.Point -> c:
    int x -> a
"""

    /**
     * The stand-in server's folder: version 1.21 with ProGuard mappings, 1.20 without, and Yarn 1.21+build.1.
     */
    fun writeServerFolder(folder: File) {
        writeClientJar(folder.resolve("versions/1.21/client.jar"))
        folder.resolve("versions/1.21/client.txt").writeText(CLIENT_TXT)
        writeClientJar(folder.resolve("versions/1.20/client.jar"))
        // The Maven-style path matches what the fabric-maven property points the plugin at.
        writeYarnJar(folder.resolve("net/fabricmc/yarn/1.21+build.1/yarn-1.21+build.1-mergedv2.jar"))
    }

    fun writeJar(file: File, entries: Map<String, ByteArray>) {
        file.parentFile.mkdirs()
        ZipOutputStream(file.outputStream()).use { zip ->
            entries.forEach { (name, bytes) ->
                zip.putNextEntry(ZipEntry(name))
                zip.write(bytes)
                zip.closeEntry()
            }
        }
    }

    fun writeYarnJar(file: File) = writeJar(file, mapOf("mappings/mappings.tiny" to YARN_TINY.toByteArray()))

    fun writeClientJar(file: File) = writeJar(
        file, mapOf(
            "a.class" to counter(),
            "b.class" to classOf("b", "java/lang/Object") { visitAnnotation("Ljavax/annotation/Nullable;", true).visitEnd() },
            "c.class" to classOf("c", "java/lang/Record") {
                // This instance field is mapped, so it must become record component x.
                visitField(ACC_PRIVATE or ACC_FINAL, "a", "I", null, null).visitEnd()
                // This field is static and unmapped, so it gets no component.
                visitField(ACC_STATIC, "b", "I", null, null).visitEnd()
            },
            "assets/flux/lang.txt" to "hello".toByteArray(),
        )
    )

    private fun classOf(name: String, superName: String, body: ClassWriter.() -> Unit): ByteArray =
        ClassWriter(ClassWriter.COMPUTE_FRAMES).apply {
            // No ACC_RECORD is set, even for c, so the record flag on Point has to be restored
            // during remapping.
            visit(V17, ACC_PUBLIC, name, null, superName, null)
            body()
            visitEnd()
        }.toByteArray()

    /** Class `a` with field `a` and method `a(I)I` that reads the field and adds its parameter. */
    private fun counter() = classOf("a", "java/lang/Object") {
        visitField(ACC_PUBLIC, "a", "I", null, null).visitEnd()
        visitMethod(ACC_PUBLIC, "a", "(I)I", null, null).apply {
            val start = Label()
            val end = Label()
            visitCode()
            visitLabel(start)
            visitVarInsn(ALOAD, 0)
            visitFieldInsn(GETFIELD, "a", "a", "I")
            visitVarInsn(ILOAD, 1)
            visitInsn(IADD)
            visitInsn(IRETURN)
            visitLabel(end)
            visitLocalVariable("this", "La;", null, start, end, 0)
            // The name written for slot 1 must be replaced with amount by the Yarn parameter
            // mapping.
            visitLocalVariable("$$1", "I", null, start, end, 1)
            visitMaxs(2, 2)
            visitEnd()
        }
    }
}
