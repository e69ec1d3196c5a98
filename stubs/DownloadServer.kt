/*
 * Stand-in for Mojang's version manifest, version meta and file servers and for Fabric's Maven, which can't be reached
 * here. Serves a folder from 127.0.0.1:
 *   versions/<id>/client.jar, optionally versions/<id>/client.txt (ProGuard mappings of that jar),
 *   net/fabricmc/yarn/<v>/yarn-<v>-mergedv2.jar.
 * The manifest and each version meta are computed from the folder on every request.
 * Run: DownloadServerKt <folder> <port>
 */

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest

private val gson = Gson()

private fun sha1(bytes: ByteArray) = MessageDigest.getInstance("SHA-1").digest(bytes).joinToString("") { "%02x".format(it) }

private fun versionIds(folder: File) =
    folder.resolve("versions").listFiles { file -> file.isDirectory }.orEmpty().map { it.name }.sorted()

private fun versionMeta(folder: File, base: String, id: String): ByteArray {
    fun info(name: String) = folder.resolve("versions/$id/$name").takeIf { it.isFile }?.let {
        mapOf("sha1" to sha1(it.readBytes()), "size" to it.length(), "url" to "$base/versions/$id/$name")
    }
    // Only client and client_mappings appear here. The real version meta also lists server
    // downloads along with libraries, assets and other fields.
    val downloads = mapOf("client" to info("client.jar"), "client_mappings" to info("client.txt")).filterValues { it != null }
    return gson.toJson(mapOf("downloads" to downloads)).toByteArray()
}

private fun versionManifest(folder: File, base: String): ByteArray {
    val ids = versionIds(folder)
    val versions = ids.map { id ->
        mapOf(
            "id" to id,
            "type" to "release",
            "url" to "$base/meta/$id.json",
            "sha1" to sha1(versionMeta(folder, base, id)),
            "complianceLevel" to 1
        )
    }
    // Both latest entries point at the id that sorts last, whereas the real manifest keeps
    // separate release and snapshot ids.
    val latest = ids.lastOrNull().orEmpty()
    return gson.toJson(mapOf("latest" to mapOf("release" to latest, "snapshot" to latest), "versions" to versions))
        .toByteArray()
}

private fun answer(folder: File, base: String, path: String): ByteArray? {
    val metaId = path.removePrefix("/meta/").removeSuffix(".json")
    val file = folder.resolve(path.removePrefix("/"))
    val hashed = File(file.path.removeSuffix(".sha1"))
    return when {
        path == "/mc/game/version_manifest_v2.json" -> versionManifest(folder, base)
        path == "/meta/$metaId.json" && metaId in versionIds(folder) -> versionMeta(folder, base, metaId)
        file.isFile -> file.readBytes()
        path.endsWith(".sha1") && hashed.isFile -> sha1(hashed.readBytes()).toByteArray()
        else -> null
    }
}

/**
 * Starts serving [folder] on 127.0.0.1:[port]; port 0 takes a free one.
 */
fun serve(folder: File, port: Int): HttpServer {
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val base = "http://127.0.0.1:${server.address.port}"
    server.createContext("/") { exchange: HttpExchange ->
        exchange.use {
            val body = answer(folder, base, it.requestURI.path)
            it.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            if (body != null) it.responseBody.write(body)
        }
    }
    server.start()
    return server
}

fun main(args: Array<String>) {
    val server = serve(File(args[0]), args[1].toInt())
    println("Serving ${args[0]} on http://127.0.0.1:${server.address.port}")
}
