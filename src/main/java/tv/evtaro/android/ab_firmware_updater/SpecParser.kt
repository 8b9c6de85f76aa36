package tv.evtaro.android.ab_firmware_updater

import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.util.Enumeration
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

class SpecParser {

    fun parse(packageFile: File): FirmwarePayloadSpec {
        val propertyFiles: MutableList<String> = ArrayList()
        var spec: FirmwarePayloadSpec? = null
        ZipFile(packageFile).use { zip ->
            val zipEntries: Enumeration<out ZipEntry?> = zip.entries()
            // Running position in the archive; once the current entry's header is added, it points
            // at that entry's data.
            var offset: Long = 0
            var zipEntrySize: Long
            var payloadOffset: Long = 0
            var payloadSize: Long = 0
            var foundPayloadBin = false
            while (zipEntries.hasMoreElements()) {
                val entry: ZipEntry = zipEntries.nextElement()!!
                val entryName: String = entry.name
                // For a STORED entry, the compressed size equals the raw data length.
                zipEntrySize = entry.compressedSize

                val fileNameLength: Int = entryName.length

                val extraFieldLength: Int = entry.extra?.size ?: 0

                // Local headers carry no comment field, so this term stays zero.
                val entryCommentLength = 0

                // 30 bytes is zip file entry overhead size
                offset += (30 + fileNameLength + extraFieldLength + entryCommentLength).toLong()
                if (!entry.isDirectory) {
                    if (entryName == "payload.bin") {
                        // Found the payload entry. Save the offset and size to later be used in
                        // the update engine.
                        foundPayloadBin = true
                        // Example: "payload_properties.txt" (22 chars, no extra, 300 bytes) comes
                        // first, then "payload.bin": 30+22+300 = 352, then +30+11 gives offset
                        // 393.
                        payloadOffset = offset
                        payloadSize = zipEntrySize
                        // This .zip will be uncompressed, so check to make sure that the entry
                        // was stored only.
                        if (entry.method != ZipEntry.STORED) {
                            throw IOException("Invalid compression method.")
                        }
                    } else if (entryName == "payload_properties.txt") {
                        // Read to the end of the file (aka the end of this entry).
                        val stream = zip.getInputStream(entry)

                        if (stream != null) {
                            val reader = BufferedReader(InputStreamReader(stream))
                            var line: String?
                            do {
                                line = reader.readLine()
                                // Lines are added in file order without their line terminators.
                                if (line != null) propertyFiles.add(line)
                            } while (line != null)
                        }
                    }
                    // This step comes after the payload check so that payloadOffset marks the
                    // start of the data, not its end.
                    offset += zipEntrySize
                }
            }
            if (!foundPayloadBin) throw IOException("Failed to find payload entry in the given package.")

            spec = FirmwarePayloadSpec(
                url = "file://${packageFile.absolutePath}",
                offset = payloadOffset,
                size = payloadSize,
                properties = propertyFiles
            )
        }
        // spec is assigned inside use, so reaching here means it was set; exceptions propagate
        // before this point.
        return spec!!
    }

}
