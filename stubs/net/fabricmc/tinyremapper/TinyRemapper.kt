// Stand-in for tiny-remapper's TinyRemapper (tiny-remapper is not served by Maven Central), written
// from ApplyMapping's calls and doing the remapping with ASM's ClassRemapper: class, field and method
// names (looked up through the input classes' supertypes), references included, record component
// names, and method parameter and local variable names by local variable index (in the local
// variable table). Accepted but without effect here: renameInvalidLocals, rebuildSourceFilenames,
// invalidLvNamePattern, inferNameFromSameLvIndex and withKnownIndyBsm.
package net.fabricmc.tinyremapper

import java.nio.file.Path
import java.util.regex.Pattern
import java.util.zip.ZipFile
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.Label
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.commons.ClassRemapper
import org.objectweb.asm.commons.Remapper

/**
 * What the pre-apply visitor is told of a class, in its input names.
 */
class InputClass(val name: String, val superName: String?, val interfaces: List<String>, val isRecord: Boolean)

class TinyRemapper private constructor(
    providers: List<IMappingProvider>,
    private val preApplyVisitor: ((InputClass, ClassVisitor) -> ClassVisitor)?
) {
    private val classes = mutableMapOf<String, String>()
    private val fields = mutableMapOf<String, String>()
    private val methods = mutableMapOf<String, String>()
    private val locals = mutableMapOf<String, MutableMap<Int, String>>()
    private val inputs = linkedMapOf<String, Pair<InputClass, ByteArray>>()

    init {
        val acceptor = object : IMappingProvider.MappingAcceptor {
            override fun acceptClass(srcName: String, dstName: String) {
                classes[srcName] = dstName
            }

            override fun acceptMethod(method: IMappingProvider.Member, dstName: String) {
                methods[key(method)] = dstName
            }

            override fun acceptMethodArg(method: IMappingProvider.Member, lvIndex: Int, dstName: String) {
                locals.getOrPut(key(method)) { mutableMapOf() }[lvIndex] = dstName
            }

            override fun acceptMethodVar(
                method: IMappingProvider.Member, lvIndex: Int, startOpIdx: Int, asmIndex: Int, dstName: String?
            ) {
                // Here startOpIdx and asmIndex are ignored, so every local in that slot gets the
                // name, and a parameter name given for the same index wins. The real tiny-remapper
                // uses those values to tell apart variables that share a slot.
                if (dstName != null) locals.getOrPut(key(method)) { mutableMapOf() }.putIfAbsent(lvIndex, dstName)
            }

            override fun acceptField(field: IMappingProvider.Member, dstName: String) {
                fields[key(field)] = dstName
            }
        }
        providers.forEach { it.load(acceptor) }
    }

    class Builder internal constructor() {
        private val providers = mutableListOf<IMappingProvider>()
        private var preApplyVisitor: ((InputClass, ClassVisitor) -> ClassVisitor)? = null

        fun withMappings(provider: IMappingProvider) = apply { providers.add(provider) }
        fun renameInvalidLocals(value: Boolean) = this
        fun rebuildSourceFilenames(value: Boolean) = this
        fun invalidLvNamePattern(value: Pattern) = this
        fun inferNameFromSameLvIndex(value: Boolean) = this
        fun withKnownIndyBsm(value: Set<String>) = this
        fun extraPreApplyVisitor(visitor: (InputClass, ClassVisitor) -> ClassVisitor) =
            apply { preApplyVisitor = visitor }

        fun build() = TinyRemapper(providers.toList(), preApplyVisitor)
    }

    companion object {
        @JvmStatic
        fun newRemapper() = Builder()

        private fun key(member: IMappingProvider.Member) = "${member.owner}.${member.name}${member.desc}"
    }

    fun readInputs(jar: Path) {
        ZipFile(jar.toFile()).use { zip ->
            zip.entries().asSequence().filter { it.name.endsWith(".class") }.forEach { entry ->
                val bytes = zip.getInputStream(entry).use { it.readBytes() }
                var info: InputClass? = null
                ClassReader(bytes).accept(object : ClassVisitor(Opcodes.ASM9) {
                    override fun visit(
                        version: Int, access: Int, name: String, signature: String?,
                        superName: String?, interfaces: Array<String>?
                    ) {
                        val isRecord = access and Opcodes.ACC_RECORD != 0
                        info = InputClass(name, superName, interfaces?.toList().orEmpty(), isRecord)
                    }
                }, ClassReader.SKIP_CODE or ClassReader.SKIP_DEBUG or ClassReader.SKIP_FRAMES)
                inputs[info!!.name] = info!! to bytes
            }
        }
    }

    /**
     * Finds the mapping of a member declared in [owner] or inherited from one of its input supertypes.
     */
    private fun <T> lookup(owner: String, find: (String) -> T?): T? {
        find(owner)?.let { return it }
        val cls = inputs[owner]?.first ?: return null
        return (listOfNotNull(cls.superName) + cls.interfaces).firstNotNullOfOrNull { lookup(it, find) }
    }

    private val remapper = object : Remapper() {
        override fun map(internalName: String) = classes[internalName] ?: internalName

        override fun mapFieldName(owner: String, name: String, descriptor: String) =
            lookup(owner) { fields["$it.$name$descriptor"] } ?: name

        override fun mapRecordComponentName(owner: String, name: String, descriptor: String) =
            mapFieldName(owner, name, descriptor)

        override fun mapMethodName(owner: String, name: String, descriptor: String) =
            lookup(owner) { methods["$it.$name$descriptor"] } ?: name
    }

    /**
     * Output goes only to the stub's OutputConsumerPath, whereas the real apply takes any consumer
     * of name and bytes.
     */
    fun apply(output: OutputConsumerPath) {
        for ((info, bytes) in inputs.values) {
            val writer = ClassWriter(0)
            val renamer = object : ClassRemapper(writer, remapper) {
                override fun visitMethod(
                    access: Int, name: String, descriptor: String, signature: String?, exceptions: Array<String>?
                ): MethodVisitor? {
                    val visitor = super.visitMethod(access, name, descriptor, signature, exceptions) ?: return null
                    val names = lookup(className) { locals["$it.$name$descriptor"] } ?: return visitor
                    return object : MethodVisitor(Opcodes.ASM9, visitor) {
                        override fun visitLocalVariable(
                            name: String, descriptor: String, signature: String?, start: Label, end: Label, index: Int
                        ) = super.visitLocalVariable(names[index] ?: name, descriptor, signature, start, end, index)
                    }
                }
            }
            ClassReader(bytes).accept(preApplyVisitor?.invoke(info, renamer) ?: renamer, 0)
            output.accept(remapper.map(info.name), writer.toByteArray())
        }
    }

    /**
     * This only drops the read classes. The real finish also shuts down the remapper's worker
     * threads.
     */
    fun finish() {
        inputs.clear()
    }
}
