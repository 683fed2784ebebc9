/*
 * Keeps the Compose-observable state of one group chat in step with the server through
 * asynchronous Retrofit callbacks. Construction starts the group lookup and the first page load.
 * Two coroutines in viewModelScope then keep calling refresh, which merges each fetched page into
 * messages, while loadOlder inserts earlier pages at the front, using the oldest held id as its
 * cursor. The send, voice, edit, delete and leave calls patch messages or the flags on success and
 * put user-facing text into actionError on failure. The refreshing, loadingOlder and sending flags
 * stop refresh, loadOlder and the two send paths from starting a second request while one is
 * pending.
 */
package com.fendaria.vendorchat.ui.chat

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fendaria.vendorchat.data.ApiClient
import com.fendaria.vendorchat.data.ChatEvents
import com.fendaria.vendorchat.data.EditRequest
import com.fendaria.vendorchat.data.GroupsResponse
import com.fendaria.vendorchat.data.MessageDto
import com.fendaria.vendorchat.data.MessageResponse
import com.fendaria.vendorchat.data.MessagesResponse
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.filter
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Drives one conversation. Loads the group meta + backlog, polls every 5 seconds,
 * refreshes instantly when ChatEvents signals this group, and sends / edits / deletes / leaves.
 */
class ChatViewModel(
    private val groupId: Long,
    application: Application
) : AndroidViewModel(application) {

    /**
     * Held oldest first: loadOlder inserts at index 0 and sends append at the end, while refresh
     * either patches entries in place or replaces the whole list.
     */
    val messages = mutableStateListOf<MessageDto>()

    var groupName by mutableStateOf("")
    /**
     * Starts true and is overwritten both by the group lookup and by every successful page load,
     * so whichever answer arrives last wins.
     */
    var canPost by mutableStateOf(true)
    var hasMore by mutableStateOf(false)

    /**
     * Only the initial refresh clears this, whether it succeeds, gets an error response or fails
     * on the network; later polls never touch it.
     */
    var loading by mutableStateOf(true)
    var loadingOlder by mutableStateOf(false)
    var sending by mutableStateOf(false)
    /**
     * Cleared at the start of send and sendVoice and by clearActionError; every failing action
     * overwrites it.
     */
    var actionError by mutableStateOf<String?>(null)
    var leftGroup by mutableStateOf(false)

    /**
     * Plain field, not Compose state, because nothing renders it. It only blocks a second messages
     * request while one is pending, and both callbacks reset it.
     */
    private var refreshing = false

    init {
        loadGroupMeta()
        // Passing initial = true is what lets a failure of this first load end the spinner and
        // show an error; later polls fail silently.
        refresh(initial = true)

        // 5-second polling backstop.
        viewModelScope.launch {
            while (isActive) {
                // The delay comes first, so the first poll runs five seconds after the init
                // refresh. If a request is still pending, refresh returns at once.
                delay(5_000)
                refresh()
            }
        }
        // Instant refresh when a refresh event for this group is emitted.
        viewModelScope.launch {
            // The collection runs until viewModelScope is cancelled, and events for other group
            // ids are dropped by the filter.
            ChatEvents.refreshGroup.filter { it == groupId }.collect { refresh() }
        }
    }

    private fun loadGroupMeta() {
        ApiClient.api.groups().enqueue(object : Callback<GroupsResponse> {
            override fun onResponse(call: Call<GroupsResponse>, response: Response<GroupsResponse>) {
                // Fetches every group and picks this one by id. If it is absent, or the request
                // fails, groupName stays empty and canPost keeps its value.
                val group = response.body()?.groups?.firstOrNull { it.id == groupId }
                if (group != null) {
                    groupName = group.name
                    canPost = group.allowMemberPosting
                }
            }
            override fun onFailure(call: Call<GroupsResponse>, t: Throwable) {}
        })
    }

    /** Pull the latest page and merge it into the visible list. */
    fun refresh(initial: Boolean = false) {
        if (refreshing) return
        refreshing = true
        ApiClient.api.messages(groupId).enqueue(object : Callback<MessagesResponse> {
            override fun onResponse(call: Call<MessagesResponse>, response: Response<MessagesResponse>) {
                refreshing = false
                // A 401 ends the callback without changing any state or setting error text, even
                // on the initial load.
                if (response.code() == 401) return
                val body = response.body()
                if (response.isSuccessful && body != null) {
                    canPost = body.canPost
                    hasMore = body.hasMore
                    merge(body.messages)
                    if (initial) loading = false
                    // Runs after every successful refresh, polls included, not only the first
                    // load.
                    markRead()
                } else if (initial) {
                    loading = false
                    actionError = ApiClient.errorBodyMessage(response.errorBody()?.string())
                        ?: "Could not load messages."
                }
            }

            override fun onFailure(call: Call<MessagesResponse>, t: Throwable) {
                refreshing = false
                if (initial) {
                    loading = false
                    actionError = "Network error. Please check your connection."
                }
            }
        })
    }

    /**
     * Update the visible list in place. If the fetched page holds any id not
     * seen before, the list is replaced wholesale. Otherwise only previously-seen
     * messages that changed are updated.
     */
    private fun merge(fetched: List<MessageDto>) {
        // An empty page changes nothing, so a response with no messages never clears what is
        // shown.
        if (fetched.isEmpty()) return
        if (messages.isEmpty()) {
            messages.addAll(fetched)
            return
        }
        val knownIds = messages.map { it.id }.toSet()
        // Example: the list holds ids 10, 11, 12 and the page brings 11, 12, 13. Id 13 is new, so
        // the list becomes exactly 11, 12, 13. If the page brings 11 and an edited 12, nothing is
        // new, so only the entry for 12 is swapped and 10 stays.
        val backlogScrolled = fetched.any { it.id !in knownIds }
        if (backlogScrolled) {
            messages.clear()
            messages.addAll(fetched)
            return
        }
        for (index in messages.indices) {
            val replacement = fetched.firstOrNull { it.id == messages[index].id } ?: continue
            // Assigns only when the fetched entry differs by ==, so unchanged rows are not
            // reassigned.
            if (replacement != messages[index]) messages[index] = replacement
        }
    }

    /** Scroll-up pagination: load the page older than the oldest message held. */
    fun loadOlder() {
        // No request is made while one is pending, when the server reported no older page, or when
        // there is no oldest message to use as the cursor.
        if (loadingOlder || !hasMore || messages.isEmpty()) return
        loadingOlder = true
        // The first element is the oldest, so with the list starting at id 40 the request asks for
        // messages before 40, and the result is inserted in front in its received order.
        val beforeId = messages.first().id
        ApiClient.api.messages(groupId, beforeId).enqueue(object : Callback<MessagesResponse> {
            override fun onResponse(call: Call<MessagesResponse>, response: Response<MessagesResponse>) {
                loadingOlder = false
                // Retrofit gives a null body for error responses, so a failed page leaves hasMore
                // and messages unchanged.
                val body = response.body() ?: return
                hasMore = body.hasMore
                messages.addAll(0, body.messages)
            }
            override fun onFailure(call: Call<MessagesResponse>, t: Throwable) {
                loadingOlder = false
            }
        })
    }

    /** Posts text and/or a photo. */
    fun send(body: String, photoUri: Uri?) {
        if (sending) return
        sending = true
        actionError = null

        val resolver = getApplication<Application>().contentResolver
        val photoPart = photoUri?.let { uri ->
            val mime = resolver.getType(uri) ?: "image/*"
            val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: ByteArray(0)
            MultipartBody.Part.createFormData(
                name = "photo",
                filename = "photo_${System.currentTimeMillis()}.jpg",
                body = bytes.toRequestBody(mime.toMediaType())
            )
        }
        // Whitespace-only text counts as no text, so "   " with no photo takes the error branch
        // below.
        val textPart = body.trim().ifEmpty { null }?.toRequestBody("text/plain".toMediaType())
        if (textPart == null && photoPart == null) {
            // No request was queued, so the flag must be reset here or every later send would be
            // blocked.
            sending = false
            actionError = "Type a message or pick a photo."
            return
        }

        ApiClient.api.sendMessage(groupId, textPart, photoPart)
            .enqueue(object : Callback<MessageResponse> {
                override fun onResponse(call: Call<MessageResponse>, response: Response<MessageResponse>) {
                    sending = false
                    val message = response.body()?.message
                    if (response.isSuccessful && message != null) {
                        // Append only if the poller has not already added it.
                        if (messages.none { it.id == message.id }) {
                            messages.add(message)
                        }
                    } else {
                        actionError = ApiClient.errorBodyMessage(response.errorBody()?.string())
                            ?: "The message could not be sent."
                    }
                }

                override fun onFailure(call: Call<MessageResponse>, t: Throwable) {
                    sending = false
                    actionError = "Network error. Please check your connection."
                }
            })
    }

    /** Sends the recorded voice note held in [file]; the file is removed afterwards. */
    fun sendVoice(file: File, durationSeconds: Int) {
        if (sending) return
        sending = true
        actionError = null

        // The file is read when the request body is written, not here, so it must stay on disk
        // until a callback runs; both callbacks delete it.
        val audioPart = MultipartBody.Part.createFormData(
            name = "audio",
            filename = file.name,
            body = file.asRequestBody("audio/mp4".toMediaType())
        )
        // Clamped to the range 1 to 600: 0 becomes 1, 900 becomes 600, and 45 stays 45.
        val durationPart = durationSeconds.coerceIn(1, 600)
            .toString()
            .toRequestBody("text/plain".toMediaType())

        // Text and photo parts are null, so this posts only the audio and its duration.
        ApiClient.api.sendMessage(groupId, null, null, audioPart, durationPart)
            .enqueue(object : Callback<MessageResponse> {
                override fun onResponse(call: Call<MessageResponse>, response: Response<MessageResponse>) {
                    sending = false
                    // Deleted whatever the outcome, so a failed voice note cannot be resent from
                    // the same file.
                    file.delete()
                    val message = response.body()?.message
                    if (response.isSuccessful && message != null) {
                        if (messages.none { it.id == message.id }) {
                            messages.add(message)
                        }
                    } else {
                        actionError = ApiClient.errorBodyMessage(response.errorBody()?.string())
                            ?: "The voice message could not be sent."
                    }
                }

                override fun onFailure(call: Call<MessageResponse>, t: Throwable) {
                    sending = false
                    file.delete()
                    actionError = "Network error. Please check your connection."
                }
            })
    }

    fun edit(messageId: Long, newText: String) {
        // The text is trimmed before sending. This is not gated by sending, and nothing changes
        // locally until the server returns the edited message.
        ApiClient.api.editMessage(messageId, EditRequest(newText.trim()))
            .enqueue(object : Callback<MessageResponse> {
                override fun onResponse(call: Call<MessageResponse>, response: Response<MessageResponse>) {
                    val message = response.body()?.message
                    if (response.isSuccessful && message != null) {
                        // Does nothing if the message has left the list meanwhile, for example
                        // after a wholesale merge.
                        replace(message)
                    } else {
                        actionError = ApiClient.errorBodyMessage(response.errorBody()?.string())
                            ?: "The message could not be edited."
                    }
                }

                override fun onFailure(call: Call<MessageResponse>, t: Throwable) {
                    actionError = "Network error. Please check your connection."
                }
            })
    }

    fun delete(messageId: Long) {
        ApiClient.api.deleteMessage(messageId).enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                if (response.isSuccessful) {
                    // The index is looked up after the response, because the list may have changed
                    // while the request was pending.
                    val index = messages.indexOfFirst { it.id == messageId }
                    // Mark as deleted and drop its content locally.
                    if (index >= 0) messages[index] = messages[index].copy(
                        body = null,
                        image = null,
                        audio = null,
                        audioDuration = null,
                        deleted = true
                    )
                } else {
                    actionError = ApiClient.errorBodyMessage(response.errorBody()?.string())
                        ?: "The message could not be deleted."
                }
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                actionError = "Network error. Please check your connection."
            }
        })
    }

    /**
     * onLeft runs only on success, after leftGroup is set, so observers of either see the same
     * outcome.
     */
    fun leave(onLeft: () -> Unit) {
        ApiClient.api.leaveGroup(groupId).enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                if (response.isSuccessful) {
                    leftGroup = true
                    onLeft()
                } else {
                    // Unlike the other actions, this ignores the error body and always shows the
                    // fixed text.
                    actionError = "You could not leave this group."
                }
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                actionError = "Network error. Please check your connection."
            }
        })
    }

    /**
     * Lets the UI dismiss a shown error without starting any request.
     */
    fun clearActionError() { actionError = null }

    private fun replace(updated: MessageDto) {
        // Matches by id rather than by position, since polls or pagination may have shifted
        // indices.
        val index = messages.indexOfFirst { it.id == updated.id }
        if (index >= 0) messages[index] = updated
    }

    /**
     * Called from each successful refresh, so the group is marked read on every poll that returns
     * a page.
     */
    private fun markRead() {
        // Fire-and-forget; the result is ignored.
        ApiClient.api.markRead(groupId).enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {}
            override fun onFailure(call: Call<Void>, t: Throwable) {}
        })
    }

}
