package com.fendaria.vendorchat.push

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.fendaria.vendorchat.MainActivity
import com.fendaria.vendorchat.R
import com.fendaria.vendorchat.VendorChatApp
import com.fendaria.vendorchat.data.ApiClient
import com.fendaria.vendorchat.data.ChatEvents
import com.fendaria.vendorchat.data.PushTokenRequest
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Firebase Cloud Messaging: registers this device's push token with the backend, and turns each
 * push (data keys group_id, title, body, channel) into a chat refresh and a notification.
 */
class VendorMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        prefs(this).edit().putString(KEY_TOKEN, token).apply()
        registerToken(this)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        val groupId = data["group_id"]?.toLongOrNull() ?: return
        // An open ChatViewModel of this group reloads at once.
        ChatEvents.refreshGroup.tryEmit(groupId)

        val channel = if (data["channel"] == VendorChatApp.CHANNEL_ALERTS) VendorChatApp.CHANNEL_ALERTS else VendorChatApp.CHANNEL_CHAT
        // MainActivity still checks the session first, then opens this group's chat.
        val open = Intent(this, MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_GROUP_ID, groupId)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        val notification = NotificationCompat.Builder(this, channel)
            .setSmallIcon(R.drawable.ic_stat_chat)
            .setContentTitle(data["title"] ?: message.notification?.title)
            .setContentText(data["body"] ?: message.notification?.body)
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(this, groupId.toInt(), open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            .build()
        getSystemService(NotificationManager::class.java).notify(groupId.toInt(), notification)
    }

    companion object {
        private const val KEY_TOKEN = "push_token"

        /** Kept apart from the session, which logging out wipes, so the token outlives it. */
        private fun prefs(context: Context) = context.getSharedPreferences("vendor_chat_push", Context.MODE_PRIVATE)

        fun savedToken(context: Context): String? = prefs(context).getString(KEY_TOKEN, null)

        /** Sends the device's push token to the backend; only a signed-in worker can have one. */
        fun registerToken(context: Context) {
            val token = savedToken(context) ?: return
            if (!ApiClient.tokenStore.isLoggedIn) return
            ApiClient.api.registerPush(PushTokenRequest(token)).enqueue(object : Callback<Void> {
                override fun onResponse(call: Call<Void>, response: Response<Void>) {}
                override fun onFailure(call: Call<Void>, t: Throwable) {}
            })
        }
    }
}
