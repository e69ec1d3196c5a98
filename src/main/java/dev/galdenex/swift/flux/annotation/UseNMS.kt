package dev.galdenex.swift.flux.annotation

import kotlin.RequiresOptIn
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

/**
 * This annotation marks a method as using NMS (net.minecraft.server) internally.
 * It raises an error to inform the developer that NMS is being used,
 * which could lead to issues in compatibility across different versions of the
 * server software.
 */
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.FUNCTION)
@RequiresOptIn(
    level = RequiresOptIn.Level.ERROR // Marks usage of NMS with an error level to prevent accidental misuse
)
/**
 * Callers must opt in explicitly or compilation fails; binary retention keeps the marker in
 * compiled classes for other modules.
 */
annotation class UseNMS
