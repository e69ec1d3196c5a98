package dev.galdenex.swift.flux

import java.io.File
import java.util.zip.ZipFile
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.objectweb.asm.AnnotationVisitor
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.FieldVisitor
import org.objectweb.asm.Label
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.RecordComponentVisitor

/** Every name a class declares or references, as `kind:name` lines. */
private fun namesIn(bytes: ByteArray): List<String> {
    val names = mutableListOf<String>()
    // Flags 0 keep the debug attributes, so visitLocalVariable fires and parameter names can be
    // checked.
    ClassReader(bytes).accept(object : ClassVisitor(Opcodes.ASM9) {
        override fun visit(v: Int, access: Int, name: String, sig: String?, superName: String?, itf: Array<String>?) {
            // A class without ACC_RECORD adds no line, so only Point's list starts with `record:`.
            if (access and Opcodes.ACC_RECORD != 0) names += "record:$name"
        }

        override fun visitAnnotation(descriptor: String, visible: Boolean): AnnotationVisitor? {
            names += "annotation:$descriptor"
            return null
        }

        override fun visitRecordComponent(name: String, descriptor: String, sig: String?): RecordComponentVisitor? {
            names += "component:$name"
            return null
        }

        override fun visitField(access: Int, name: String, desc: String, sig: String?, value: Any?): FieldVisitor? {
            names += "field:$name"
            return null
        }

        override fun visitMethod(access: Int, name: String, desc: String, sig: String?, ex: Array<String>?) =
            object : MethodVisitor(Opcodes.ASM9) {
                // The init block runs once per method, when the visitor is created and before any
                // instruction, so `method:` comes ahead of that method's references and locals.
                init {
                    names += "method:$name"
                }

                override fun visitFieldInsn(opcode: Int, owner: String, name: String, descriptor: String) {
                    names += "reference:$owner.$name"
                }

                override fun visitLocalVariable(
                    name: String, desc: String, sig: String?, start: Label, end: Label, index: Int
                ) {
                    names += "local:$index:$name"
                }
            }
    }, 0)
    return names
}

class ApplyMappingTest {
    @Test
    fun `after evaluation the client jar and Yarn are downloaded and the jar is remapped, even after a rejected project`() = withStandInServer { properties ->
        val home = tempUserHome()
        // Two mod targets make this project invalid, but its after-evaluate run must still finish
        // without throwing, and the next project must still produce the jar.
        val rejected = fluxProject(properties)
        rejected.flux { minecraft { mod("1.21"); mod("1.20") }; mapping { yarn("1.21+build.1") } }
        rejected.runAfterEvaluate()

        val project = fluxProject(properties)
        project.flux { minecraft { mod("1.21") }; mapping { yarn("1.21+build.1") } }

        project.runAfterEvaluate()

        // The cache sits under the temporary user.home from tempUserHome, keyed by Minecraft
        // version and then by Yarn version.
        val jar = File(home, ".gradle/caches/flux-cache/1.21/named/1.21+build.1/remapped.jar")
        ZipFile(jar).use { zip ->
            fun names(name: String) = namesIn(zip.getInputStream(zip.getEntry(name)).readBytes())
            // Class a becomes Counter, field a becomes value and method a becomes add. The
            // GETFIELD a.a becomes Counter.value, `this` is kept, and slot 1 takes the Yarn
            // parameter name amount.
            assertEquals(
                listOf("field:value", "method:add", "reference:net/minecraft/Counter.value", "local:0:this", "local:1:amount"),
                names("net/minecraft/Counter.class")
            )
            // Class b was written with the javax Nullable descriptor, which no line of YARN_TINY
            // maps, yet the output must carry the JetBrains one.
            assertEquals(listOf("annotation:Lorg/jetbrains/annotations/Nullable;"), names("net/minecraft/Marked.class"))
            // Class c extends Record without ACC_RECORD. The output gains the flag and a component
            // x from the mapped instance field a (field_2). The static field b has no mapping, so
            // it keeps its name and gets no component.
            assertEquals(listOf("record:net/minecraft/Point", "component:x", "field:x", "field:b"), names("net/minecraft/Point.class"))
            assertEquals("hello", zip.getInputStream(zip.getEntry("assets/flux/lang.txt")).readBytes().decodeToString())
            assertTrue(zip.getEntry("a.class") == null)
        }
    }
}
