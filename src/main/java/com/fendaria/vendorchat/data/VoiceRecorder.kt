package com.fendaria.vendorchat.data

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File

/**
 * Wraps [MediaRecorder] for capturing a short voice note.
 * Outputs an AAC encoded .m4a file to the cache dir.
 */
class VoiceRecorder(private val context: Context) {

    private var recorder: MediaRecorder? = null
    private var outputFile: File? = null

    val isRecording: Boolean get() = recorder != null

    /** Returns true if recording started. */
    fun start(): Boolean {
        // Already recording: report success without creating a second recorder.
        if (recorder != null) return true
        try {
            // The millisecond timestamp keeps each note's file name distinct.
            val file = File(context.cacheDir, "voice_${System.currentTimeMillis()}.m4a")
            // The no-argument constructor is deprecated from API 31 (S), which takes a Context
            // instead.
            @Suppress("DEPRECATION")
            val rec: MediaRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorder(context)
            } else {
                MediaRecorder()
            }
            // Kept before prepare(), so a failure below is cleaned up.
            recorder = rec
            outputFile = file
            // MediaRecorder needs source, format, encoder and output file set before prepare();
            // another order throws IllegalStateException.
            rec.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                // 64 kbps is about 8 KB per second, so a 30-second note is roughly 240 KB.
                setAudioEncodingBitRate(64_000)
                setAudioSamplingRate(44_100)
                setOutputFile(file.absolutePath)
                prepare()
                start()
            }
            return true
        } catch (e: Exception) {
            // A recorder that failed to prepare or start is released, and its partial file deleted.
            outputFile?.delete()
            cleanup()
            return false
        }
    }

    /** Stops recording, returns the recorded file or null on failure. */
    fun stop(): File? {
        if (recorder == null) return null
        // Kept before cleanup(), which nulls outputFile.
        val file = outputFile
        try {
            // stop() throws a RuntimeException when no valid audio was captured, such as right
            // after start.
            recorder?.stop()
        } catch (e: Exception) {
            // Stop failed — discard the file.
            file?.delete()
            cleanup()
            return null
        }
        cleanup()
        return file
    }

    /** Aborts and deletes the file. */
    fun cancel() {
        if (recorder != null) {
            // A failed stop is ignored because the file is deleted anyway.
            try { recorder?.stop() } catch (_: Exception) {}
        }
        outputFile?.delete()
        cleanup()
    }

    private fun cleanup() {
        try { recorder?.release() } catch (_: Exception) {}
        // Nulling recorder makes isRecording false and lets start() begin a new note.
        recorder = null
        outputFile = null
    }
}
