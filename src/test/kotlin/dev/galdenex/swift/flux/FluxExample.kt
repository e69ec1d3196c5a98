package dev.galdenex.swift.flux

import kotlin.system.exitProcess

/**
 * Does Gradle's part for a build script: `-Pkey=value` arguments become project properties, the plugin is applied by
 * its id, the other arguments configure `flux { }` in the order given (`mod|plugin|addon <version>`,
 * `yarn <version>`, `officialMap`), then the after-evaluate actions run.
 */
fun main(args: Array<String>) {
    try {
        // The key runs up to the first '=' and the value is everything after it, so "-Pa=b=c"
        // gives a to "b=c"; "-Pflag" gives flag to "-Pflag".
        val properties = args.filter { it.startsWith("-P") }.associate {
            it.removePrefix("-P").substringBefore("=") to it.substringAfter("=")
        }
        val project = fluxProject(properties)
        // A keyword at the end with no version makes next() throw, and that is reported like any
        // other failure.
        val words = args.filterNot { it.startsWith("-P") }.iterator()
        while (words.hasNext()) {
            when (val word = words.next()) {
                "mod" -> project.flux { minecraft { mod(words.next()) } }
                "plugin" -> project.flux { minecraft { plugin(words.next()) } }
                "addon" -> project.flux { minecraft { addon(words.next()) } }
                "yarn" -> project.flux { mapping { yarn(words.next()) } }
                "officialMap" -> project.flux { mapping { officialMap() } }
                else -> error("Unknown argument: $word")
            }
        }
        project.runAfterEvaluate()
    } catch (e: Exception) {
        // Each message in the cause chain is printed, outermost first.
        generateSequence<Throwable>(e) { it.cause }.forEach { System.err.println(it.message) }
        exitProcess(1)
    }
}
