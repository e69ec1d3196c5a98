/*
 * Exposes one shared Gradle logger, taken from SwiftFlux.project, to this package.
 */
package dev.galdenex.swift.flux

import org.gradle.api.logging.Logger

/**
 * Lazy, so SwiftFlux.project is first read when the logger is first used.
 */
internal val logger: Logger by lazy { SwiftFlux.project.logger }
