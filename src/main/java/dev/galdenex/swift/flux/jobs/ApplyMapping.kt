/*
 * Remaps the Minecraft client jar according to the mapping type declared in the project's
 * FluxExtension. The lazily loaded mappingTree reads either the tiny file inside the Yarn jar or
 * the official mappings file, and run dispatches to yarn or official by the single declared
 * mapping type. yarn turns the tree into a TinyRemapper mapping provider from the official to the
 * named namespace through create, adds annotation renames, and writes the result to a cached jar.
 * official only logs the tree's namespaces. Every path calls single() on the extension lists, so
 * each must hold exactly one entry, as CheckDSLSyntax requires.
 */
package dev.galdenex.swift.flux.jobs

import dev.galdenex.swift.flux.SwiftFlux
import dev.galdenex.swift.flux.extension.FluxExtension
import dev.galdenex.swift.flux.extension.FluxMappingConfigurationType
import dev.galdenex.swift.flux.logger
import dev.galdenex.swift.flux.util.RecordComponentFixVisitor
import dev.galdenex.swift.flux.util.SwiftFiles
import net.fabricmc.mappingio.MappingReader
import net.fabricmc.mappingio.tree.MappingTree
import net.fabricmc.mappingio.tree.MemoryMappingTree
import net.fabricmc.tinyremapper.IMappingProvider
import net.fabricmc.tinyremapper.OutputConsumerPath
import net.fabricmc.tinyremapper.TinyRemapper
import org.gradle.api.Project
import java.io.InputStreamReader
import java.nio.file.Files
import java.util.regex.Pattern
import java.util.zip.ZipFile
import javax.inject.Inject
import kotlin.text.Charsets

internal open class ApplyMapping @Inject constructor(
    private val project: Project
) : Runnable {

    /**
     * Built on first access and then reused by yarn and official; PUBLICATION mode lets racing
     * threads each compute a tree but keeps only one result. It is null when the project has no
     * FluxExtension.
     */
    private val mappingTree: MemoryMappingTree? by lazy(LazyThreadSafetyMode.PUBLICATION) {
        val ext = project.extensions.findByType(FluxExtension::class.java) ?: return@lazy null

        // single() throws if a list is empty or has more than one entry, so loading needs the DSL
        // check to have passed.
        val mcVersion        = ext.minecraftVersion.single()
        val mappingType      = ext.mappingConfigType.single()
        val mappingVersion   = ext.mappingVersion.single()

        when (mappingType) {
            FluxMappingConfigurationType.YARN -> {
                val jarFile = SwiftFiles.yarnJar(mcVersion, mappingVersion)
                val tree = MemoryMappingTree()

                // open jar as zip and find the mappings.tiny entry
                ZipFile(jarFile).use { zip ->
                    val entry = zip.getEntry("mappings/mappings.tiny")
                        ?: error("Yarn mappings not found in JAR: ${jarFile}")

                    // The tiny entry is read as UTF-8 into the in-memory tree, and both the stream
                    // and the zip are closed before the tree is returned.
                    zip.getInputStream(entry).use { input ->
                        InputStreamReader(input, Charsets.UTF_8).use { reader ->
                            MappingReader.read(reader, tree)
                        }
                    }
                }

                tree
            }

            FluxMappingConfigurationType.OFFICIAL -> {
                val file = SwiftFiles.officialMappings(mcVersion)
                val tree = MemoryMappingTree()

                // The detected format is only logged; the read below detects the format again from
                // the path.
                val format = MappingReader.detectFormat(file.toPath())
                logger.lifecycle("Detected mapping format: $format")

                MappingReader.read(file.toPath(), tree)

                tree
            }

            else -> error("Unsupported mapping type: $mappingType")
        }
    }

    override fun run() {
        applyMapping()
    }

    private fun applyMapping() {
        val ext = project.extensions.findByType(FluxExtension::class.java) ?: return
        // A plugin target declares no mapping, so there is nothing to apply.
        if (ext.mappingConfigType.isEmpty()) return
        when (val mappingType = ext.mappingConfigType.single()) {
            FluxMappingConfigurationType.YARN -> {
                yarn()
            }

            FluxMappingConfigurationType.OFFICIAL -> {
                official()
            }

            else -> {
                error("Unsupported mapping type: $ext.mappingConfigType")
            }
        }
    }

    private fun yarn() {
        val ext = project.extensions.findByType(FluxExtension::class.java) ?: return
        val mcVersion = ext.minecraftVersion.single()
        val mappingVersion = ext.mappingVersion.single()


        // JSR-305 → JetBrains
        val JSR_TO_JETBRAINS: Map<String, String> = mapOf(
            "javax/annotation/Nullable"                to "org/jetbrains/annotations/Nullable",
            "javax/annotation/Nonnull"                 to "org/jetbrains/annotations/NotNull",
            "javax/annotation/concurrent/Immutable"    to "org/jetbrains/annotations/Unmodifiable"
        )

        // MC's local variable names, which contains invalid Java identifier characters, should be fixed by TinyRemapper.
        val MC_LV_INVALID = Pattern.compile("""\$\$\d+""")

        // Known indy bootstrap methods, so their call sites are not treated like lambdas
        val INDY_BSM = setOf(
            "java/lang/invoke/StringConcatFactory",
            "java/lang/runtime/ObjectMethods",
            "org/codehaus/groovy/vmplugin/v8/IndyInterface"
        )

        // The tree is loaded here on first use, and a missing extension surfaces as this error.
        val tree = mappingTree ?: error("Mapping tree is null")

        // Looked up once and handed to each RecordComponentFixVisitor.
        val intermediaryNsId = tree.getNamespaceId("intermediary")
        // Mappings go from the official to the named namespace, with argument and local variable
        // names included; the second provider adds only class renames for the annotations above.
        val remapper = TinyRemapper.newRemapper()
            .withMappings(create(tree, "official", "named", true))
            .withMappings { out -> JSR_TO_JETBRAINS.forEach { (k, v) -> out.acceptClass(k, v) } }
            .renameInvalidLocals(true)
            .rebuildSourceFilenames(true)
            .invalidLvNamePattern(MC_LV_INVALID)
            .inferNameFromSameLvIndex(true)
            .withKnownIndyBsm(INDY_BSM)
            .extraPreApplyVisitor { cls, next ->
                if (cls.isRecord || cls.superName != "java/lang/Record") {
                    next
                } else {
                    RecordComponentFixVisitor(
                        next,
                        tree,
                        intermediaryNsId
                    )
                }
            }
            .build()


        val inputJar  = SwiftFiles.clientJar(mcVersion)
        // The cache path is keyed by Minecraft version, the named namespace and mapping version,
        // so a different mapping version writes a separate jar.
        val outputJar = SwiftFlux.cacheFile(arrayOf(mcVersion, "named", mappingVersion), "remapped.jar").toPath()

        try {
            remapper.readInputs(inputJar.toPath())

            // Any earlier output is removed before writing, and parent directories are created
            // because the cache folder may not exist yet.
            Files.deleteIfExists(outputJar)
            Files.createDirectories(outputJar.parent)

            OutputConsumerPath.Builder(outputJar).build().use { outputConsumer ->
                // non-class assets (resources, etc.) are not handled by TinyRemapper so they are copied here
                outputConsumer.addNonClassFiles(inputJar.toPath())
                remapper.apply(outputConsumer)
            }
        } finally {
            // Runs even when reading or writing throws, so the remapper is finished on every path.
            remapper.finish()
        }
    }

    private fun official() {
        // nothing to apply
        val namespaces = mappingTree?.dstNamespaces ?: listOf("null")
        val srcNamespace = mappingTree?.srcNamespace ?: "null"
        logger.lifecycle("Source namespace: $srcNamespace")
        logger.lifecycle("Destination namespaces:")
        namespaces.forEach { namespace ->
            logger.lifecycle("- $namespace")
        }
    }

    /**
     * Returns a provider that walks every class in the tree when TinyRemapper asks for mappings.
     * Entries with no name in the source namespace are skipped, and a missing target name falls
     * back to the source name: a class named a in official with no named entry maps a to a.
     * Members are keyed by the owner's source name and the source descriptor.
     */
    private fun create(
        mappings: MappingTree,
        from: String,
        to: String,
        remapLocalVariables: Boolean
    ): IMappingProvider = IMappingProvider { acceptor ->
        val fromId = mappings.getNamespaceId(from)
        val toId = mappings.getNamespaceId(to)

        for (classDef in mappings.classes) {
            val className = classDef.getName(fromId) ?: continue
            val dstClassName = classDef.getName(toId) ?: className

            acceptor.acceptClass(className, dstClassName)

            for (field in classDef.fields) {
                val fieldName = field.getName(fromId) ?: continue
                val dstFieldName = field.getName(toId) ?: fieldName

                acceptor.acceptField(memberOf(className, fieldName, field.getDesc(fromId)), dstFieldName)
            }

            for (method in classDef.methods) {
                val methodName = method.getName(fromId) ?: continue
                val dstMethodName = method.getName(toId) ?: methodName

                val methodIdentifier = memberOf(className, methodName, method.getDesc(fromId))

                acceptor.acceptMethod(methodIdentifier, dstMethodName)

                if (remapLocalVariables) {
                    for (parameter in method.args) {
                        // Arguments are keyed by local variable index and are skipped when they
                        // have no target name.
                        val name = parameter.getName(toId) ?: continue

                        acceptor.acceptMethodArg(methodIdentifier, parameter.lvIndex, name)
                    }

                    // Each variable is identified by its slot, starting opcode index and table row
                    // rather than by a source name.
                    for (localVariable in method.vars) {
                        acceptor.acceptMethodVar(
                            methodIdentifier,
                            localVariable.lvIndex,
                            localVariable.startOpIdx,
                            localVariable.lvtRowIndex,
                            localVariable.getName(toId)
                        )
                    }
                }
            }
        }
    }

    private fun memberOf(className: String, memberName: String, descriptor: String?): IMappingProvider.Member {
        return IMappingProvider.Member(className, memberName, descriptor)
    }
}
