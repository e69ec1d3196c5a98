package dev.galdenex.swift.flux.util

import net.fabricmc.mappingio.tree.MappingTree
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.FieldVisitor
import org.objectweb.asm.Opcodes

/**
 * Restores the record components of a class that extends java/lang/Record but lost its Record
 * attribute: each instance field the mappings know becomes a component, in field order, under the
 * field's own name, descriptor and signature, so the remapper that follows renames it with the field.
 * A field counts when the mappings give it a name in the intermediary namespace; a negative
 * [intermediaryNsId] means there is none, and every instance field counts.
 */
internal class RecordComponentFixVisitor(
    next: ClassVisitor,
    private val tree: MappingTree,
    private val intermediaryNsId: Int
) : ClassVisitor(Opcodes.ASM9, next) {
    /**
     * Set in visit, which ASM calls before any visitField, so isMapped can read it.
     */
    private lateinit var owner: String

    override fun visit(
        version: Int, access: Int, name: String, signature: String?, superName: String?, interfaces: Array<String>?
    ) {
        owner = name
        // Every class passed through gets the record flag, whatever its superclass, so this
        // visitor must wrap only the classes meant to become records.
        super.visit(version, access or Opcodes.ACC_RECORD, name, signature, superName, interfaces)
    }

    override fun visitField(
        access: Int, name: String, descriptor: String, signature: String?, value: Any?
    ): FieldVisitor? {
        // Static fields never become components.
        if (access and Opcodes.ACC_STATIC == 0 && isMapped(name, descriptor)) {
            // Each component goes out just ahead of its field and carries no annotations.
            super.visitRecordComponent(name, descriptor, signature)?.visitEnd()
        }
        return super.visitField(access, name, descriptor, signature, value)
    }

    private fun isMapped(name: String, descriptor: String): Boolean {
        if (intermediaryNsId < 0) return true
        // A field missing from the mappings, or without an intermediary name, stays a plain field.
        return tree.getField(owner, name, descriptor)?.getName(intermediaryNsId) != null
    }
}
