package com.fendaria.vendorchat

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.media.AudioAttributes
import android.net.Uri
import coil.ImageLoader
import coil.disk.DiskCache
import coil.memory.MemoryCache
import com.fendaria.vendorchat.data.ApiClient

/**
 * Application entry point.
 *
 * Three jobs:
 *   1. Initialise [ApiClient] (which creates the TokenStore).
 *   2. Build and cache Coil's ImageLoader as a singleton.
 *   3. Create the notification channels.
 */
class VendorChatApp : Application() {

    /**
     * Singleton Coil ImageLoader, sized for chat use:
     *   - 25 % of available heap for the in-memory cache.
     *   - 64 MB on disk.
     * Built lazily on first access using the authenticated OkHttp client.
     */
    val imageLoader: ImageLoader by lazy {
        // Image requests share ApiClient.okHttp, so they carry the Authorization header and need
        // ApiClient.init to have run first.
        ImageLoader.Builder(this)
            .okHttpClient(ApiClient.okHttp)
            .memoryCache {
                MemoryCache.Builder(this)
                    .maxSizePercent(0.25)
                    .build()
            }
            .diskCache {
                DiskCache.Builder()
                    .directory(cacheDir.resolve("image_cache"))
                    .maxSizeBytes(64L * 1024 * 1024)
                    .build()
            }
            .build()
    }

    override fun onCreate() {
        super.onCreate()
        // Must run before any network call, since the auth interceptor reads tokenStore on every
        // request.
        ApiClient.init(this)
        createNotificationChannels()
    }

    private fun createNotificationChannels() {
        val manager = getSystemService(NotificationManager::class.java)

        // Regular chat channel with the default sound and vibration.
        val chatChannel = NotificationChannel(
            CHANNEL_CHAT,
            getString(R.string.notification_channel_name),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = getString(R.string.notification_channel_description)
            enableVibration(true)
        }

        // Alert channel: plays the bundled chat tune and vibrates in a pattern.
        val alertSound = Uri.parse("android.resource://$packageName/${R.raw.chat_alert_10s}")
        val alertAudioAttributes = AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
            .build()
        val alertChannel = NotificationChannel(
            CHANNEL_ALERTS,
            getString(R.string.notification_alert_channel_name),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = getString(R.string.notification_alert_channel_description)
            setSound(alertSound, alertAudioAttributes)
            enableVibration(true)
            // Starts at once, then three 500 ms buzzes with 250 ms gaps between them, 2000 ms in
            // all.
            vibrationPattern = longArrayOf(0, 500, 250, 500, 250, 500)
        }

        // Android keeps sound and vibration fixed once a channel exists, so changing them needs a
        // new channel ID. Calling this again on later launches leaves existing channels as they
        // are.
        manager.createNotificationChannels(listOf(chatChannel, alertChannel))
    }

    companion object {
        /** Regular chat message channel. */
        const val CHANNEL_CHAT = "chat_messages"

        /** Alert channel: custom tune + vibration pattern. */
        const val CHANNEL_ALERTS = "chat_alerts_v1"
    }
}
