/*
 * Packs a project manifest and the audio it references into a ZIP, and unpacks such a ZIP into a
 * manifest whose references point at extracted files. write streams the instrument (opened by
 * content URI), the optional voice file and up to 200 clip files into fixed entry names. It
 * rewrites each reference to its entry name and writes project.json last. read accepts either that
 * ZIP or a bare JSON manifest. It allows only known entry names, caps total asset bytes, maps
 * names back to extracted files and deletes the directory on any failure.
 */
package com.zenbelor.karaokejanny

import android.content.ContentResolver
import android.net.Uri
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.json.JSONObject

object ProjectArchive {
    /**
     * One byte budget shared by all asset entries of a single write or read call; the manifest is
     * not counted.
     */
    private const val MAX_BYTES = 512L * 1024 * 1024

    fun write(output: OutputStream, source: JSONObject, resolver: ContentResolver) {
        // The string round-trip makes a deep copy, so rewriting references leaves the caller's
        // object unchanged.
        val manifest = JSONObject(source.toString())
        var total = 0L
        fun writeAsset(zip: ZipOutputStream, name: String, input: InputStream) {
            zip.putNextEntry(ZipEntry(name)); input.use { stream ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = stream.read(buffer); if (read < 0) break
                    // Exceeding the cap throws mid-entry, leaving the output partially written.
                    total += read
                    require(total <= MAX_BYTES) { "El proyecto supera 512 MiB." }
                    zip.write(buffer, 0, read)
                }
            }
            zip.closeEntry()
        }
        ZipOutputStream(output).use { zip ->
            val instrument = resolver.openInputStream(Uri.parse(manifest.getString("instrumentUri")))
                ?: error("No se pudo leer la instrumental.")
            writeAsset(zip, "assets/instrument", instrument)
            manifest.put("instrumentUri", "assets/instrument")
            // isNull is true for both a missing key and JSON null, so voice is optional.
            if (!manifest.isNull("voicePath")) {
                writeAsset(zip, "assets/voice.m4a", File(manifest.getString("voicePath")).inputStream())
                manifest.put("voicePath", "assets/voice.m4a")
            }
            val clips = manifest.optJSONArray("voiceClips")
            clips?.let {
                // 200 clips plus instrument, voice and project.json make 203 entries, matching
                // read's limit.
                require(it.length() <= 200) { "Máximo 200 fragmentos por proyecto." }
                for(index in 0 until it.length()){
                    val clip=it.getJSONObject(index);val name="assets/clip_$index.m4a"
                    writeAsset(zip,name,File(clip.getString("path")).inputStream());clip.put("path",name)
                }
            }
            // Keeps higher versions and raises lower or missing ones to 6; for example, 7 stays 7.
            manifest.put("version", maxOf(6, manifest.optInt("version", 6)))
            // The manifest goes last because the rewritten entry names are only known after the
            // assets are written.
            zip.putNextEntry(ZipEntry("project.json"))
            zip.write(manifest.toString(2).toByteArray(Charsets.UTF_8))
            zip.closeEntry()
        }
    }

    fun read(input: InputStream, directory: File): JSONObject {
        val data = if (input is BufferedInputStream) input else BufferedInputStream(input)
        // mark/reset needs a buffered stream so the two peeked bytes can be read again.
        data.mark(4); val first = data.read(); val second = data.read(); data.reset()
        // ZIP archives start with "PK"; anything else is read as a plain JSON manifest.
        if (first != 'P'.code || second != 'K'.code) return JSONObject(String(data.readLimited(2 * 1024 * 1024), Charsets.UTF_8))
        // mkdirs returns false for an existing directory, and isDirectory accepts that case.
        require(directory.mkdirs() || directory.isDirectory)
        val assets = linkedMapOf<String, File>(); var manifest: JSONObject? = null; var total = 0L
        try {
            ZipInputStream(data).use { zip ->
                var entries = 0
                while (true) {
                    val entry = zip.nextEntry ?: break
                    entries += 1
                    // 203 entries: project.json, instrument, voice and 200 clips.
                    require(entries <= 203) { "Demasiados archivos en el proyecto." }
                    val name = entry.name
                    // Entry names are only matched, never used as paths; the data lands in asset_N
                    // files.
                    require(name == "project.json" || name == "assets/instrument" || name == "assets/voice.m4a" || Regex("assets/clip_[0-9]{1,3}\\.m4a").matches(name)) { "Entrada de proyecto no permitida." }
                    require(!entry.isDirectory && name !in assets) { "Entrada duplicada o inválida." }
                    if (name == "project.json") {
                        require(manifest == null)
                        manifest = JSONObject(String(zip.readLimited(2 * 1024 * 1024), Charsets.UTF_8))
                    } else {
                        // Files are numbered in arrival order, so the second asset becomes
                        // asset_1.
                        val target = File(directory, "asset_${assets.size}")
                        FileOutputStream(target).use { out ->
                            val buffer = ByteArray(64 * 1024)
                            while (true) {
                                val read = zip.read(buffer); if (read < 0) break
                                // The total spans all entries, so many small entries share the
                                // same 512 MiB cap.
                                total += read; require(total <= MAX_BYTES) { "El proyecto supera 512 MiB." }
                                out.write(buffer, 0, read)
                            }
                        }
                        assets[name] = target
                    }
                    zip.closeEntry()
                }
            }
            val value = manifest ?: error("Falta el manifiesto del proyecto.")
            require(value.optString("format") == "KaraokeJannyProject" && value.optInt("version") in 6..8)
            // Manifest references must name entries present in the archive, or the read fails.
            fun resolve(key: String) = assets[key] ?: error("Falta audio del proyecto: $key")
            // The instrument becomes a file URI while voice and clips become absolute paths,
            // mirroring how write opens them.
            value.put("instrumentUri", Uri.fromFile(resolve(value.getString("instrumentUri"))).toString())
            if (!value.isNull("voicePath")) value.put("voicePath", resolve(value.getString("voicePath")).absolutePath)
            value.optJSONArray("voiceClips")?.let{for(index in 0 until it.length()){val clip=it.getJSONObject(index);clip.put("path",resolve(clip.getString("path")).absolutePath)}}
            return value
        } catch (error: Exception) { directory.deleteRecursively(); throw error }
    }

    /**
     * Reads to end of stream, failing as soon as the bytes gathered would exceed limit, checked
     * before each append.
     */
    internal fun InputStream.readLimited(limit: Int): ByteArray {
        val out = ByteArrayOutputStream(); val buffer = ByteArray(8192)
        while (true) { val read = read(buffer); if (read < 0) break; require(out.size() + read <= limit) { "Manifiesto demasiado grande." }; out.write(buffer, 0, read) }
        return out.toByteArray()
    }
}
