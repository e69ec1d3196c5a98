// Stand-in for tiny-remapper's IMappingProvider (tiny-remapper is not served by Maven Central),
// written from ApplyMapping's calls: only the members it uses.
package net.fabricmc.tinyremapper

/**
 * Hands its mappings to the remapper through [MappingAcceptor].
 */
fun interface IMappingProvider {
    fun load(out: MappingAcceptor)

    interface MappingAcceptor {
        fun acceptClass(srcName: String, dstName: String)
        fun acceptMethod(method: Member, dstName: String)
        fun acceptMethodArg(method: Member, lvIndex: Int, dstName: String)
        fun acceptMethodVar(method: Member, lvIndex: Int, startOpIdx: Int, asmIndex: Int, dstName: String?)
        fun acceptField(field: Member, dstName: String)
    }

    data class Member(val owner: String, val name: String, val desc: String?)
}
