/*
 * Downloads the firmware to a fixed file in the downloads directory and emits integer percent
 * progress. Nothing happens until the flow is collected, and each collection repeats the request,
 * reading the URL again. The work runs on the IO dispatcher, so the blocking network and file
 * calls stay off the collector's thread. Repeated percentages are dropped before they reach the
 * collector.
 */
package tv.evtaro.android.ab_firmware_updater

import android.util.Log
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.isActive
import okhttp3.OkHttpClient
import okhttp3.Request

internal class FirmwareUpdateDownloaderImpl(
    private val getUrl: () -> String,
    private val userAgentHeader: String,
    private val httpClient: OkHttpClient,
    private val downloadsDirectoryPath: String,
    private val firmwareUpdateFilename: String,
) : FirmwareUpdateDownloader {

    override fun download(): Flow<Int> = flow {
        val response = httpClient.newCall(makeRequest()).execute()
        if (!response.isSuccessful) {
            response.close()
            throw Exception("Bad HTTP response: ${response.code}")
        }

        // Any earlier file is removed before writing, and missing parent directories are created
        // so FileOutputStream can open the path.
        val localFile = File(downloadsDirectoryPath, firmwareUpdateFilename).apply {
            delete()
            parentFile!!.mkdirs()
        }

        val freeSpace = localFile.parentFile!!.freeSpace
        Log.i(TAG, "Free space: ${freeSpace / 1024 / 1024} MB. $localFile")

        response.body!!.byteStream()
            .use { inputStream ->
                val buffer = ByteArray(8192)
                val fileSize = response.body!!.contentLength()
                Log.i(TAG, "Firmware size: ${fileSize / 1024 / 1024} MB")
                // Free space is compared with the declared body length before any byte is written,
                // so a payload that is too large fails early.
                if (freeSpace < fileSize) {
                    throw IllegalStateException("Not enough space left on the thumb drive.")
                }
                FileOutputStream(localFile).use { outputStream ->
                    var downloaded = 0L
                    // Checking isActive lets cancellation stop the copy between 8 KiB reads; a
                    // cancelled download leaves the partial file on disk.
                    while (currentCoroutineContext().isActive) {
                        val readBytes = inputStream.read(buffer)
                        if (readBytes == -1) {
                            // End of stream always emits 100, even if float truncation left the
                            // last chunk's value at 99.
                            emit(100)
                            break
                        }
                        outputStream.write(buffer, 0, readBytes)
                        downloaded += readBytes
                        // For example, 3,000,000 of 12,000,000 bytes gives 300,000,000 /
                        // 12,000,000 = 25; distinctUntilChanged drops the equal values from later
                        // chunks.
                        emit(downloaded.times(100F).div(fileSize).toInt())
                    }
                }
            }
    }.flowOn(Dispatchers.IO).distinctUntilChanged()

    private fun makeRequest(): Request =
        Request.Builder()
            .get()
            .url(getUrl())
            .addHeader("User-Agent", userAgentHeader)
            .build()

    companion object {
        const val TAG = "FirmwareDownloader"
    }
}
