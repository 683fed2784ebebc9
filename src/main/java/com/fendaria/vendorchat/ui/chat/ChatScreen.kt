package com.fendaria.vendorchat.ui.chat

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.SystemClock
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.fendaria.vendorchat.VendorChatApp
import com.fendaria.vendorchat.data.ApiClient
import com.fendaria.vendorchat.data.MessageDto
import com.fendaria.vendorchat.data.VoiceRecorder
import com.fendaria.vendorchat.ui.TimeFormat
import com.fendaria.vendorchat.ui.theme.BubbleIncomingDark
import com.fendaria.vendorchat.ui.theme.BubbleIncomingLight
import com.fendaria.vendorchat.ui.theme.BubbleOutgoingDark
import com.fendaria.vendorchat.ui.theme.BubbleOutgoingLight
import com.fendaria.vendorchat.ui.theme.ChatBackgroundDark
import com.fendaria.vendorchat.ui.theme.ChatBackgroundLight
import com.fendaria.vendorchat.ui.theme.ComposerDark
import com.fendaria.vendorchat.ui.theme.ComposerFieldDark
import com.fendaria.vendorchat.ui.theme.ComposerFieldLight
import com.fendaria.vendorchat.ui.theme.ComposerLight
import com.fendaria.vendorchat.ui.theme.HeaderDark
import com.fendaria.vendorchat.ui.theme.HeaderLight
import com.fendaria.vendorchat.ui.theme.WhatsAppAccentLight

/** Own messages can be edited within this many minutes of being sent. */
private const val EDIT_WINDOW_MINUTES = 15

/** One group's conversation, driven by a [ChatViewModel] made for [groupId]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(groupId: Long, onBack: () -> Unit) {
    val application = LocalContext.current.applicationContext as Application
    val vm: ChatViewModel = viewModel(key = "chat-$groupId") { ChatViewModel(groupId, application) }
    val dark = isDarkBackground()
    var confirmLeave by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<MessageDto?>(null) }
    var deleting by remember { mutableStateOf<MessageDto?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(vm.groupName, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                },
                actions = {
                    IconButton(onClick = { confirmLeave = true }) {
                        Icon(Icons.AutoMirrored.Filled.ExitToApp, contentDescription = "Leave group")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = if (dark) HeaderDark else HeaderLight,
                    titleContentColor = Color.White,
                    navigationIconContentColor = Color.White,
                    actionIconContentColor = Color.White,
                ),
            )
        },
        bottomBar = {
            Column(Modifier.background(if (dark) ComposerDark else ComposerLight)) {
                vm.actionError?.let { message ->
                    Row(
                        Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.errorContainer).padding(start = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(message, Modifier.weight(1f), color = MaterialTheme.colorScheme.onErrorContainer)
                        IconButton(onClick = vm::clearActionError) { Icon(Icons.Filled.Close, contentDescription = "Dismiss") }
                    }
                }
                if (vm.canPost) Composer(vm)
                else Text(
                    "Posting is closed in this group.",
                    Modifier.fillMaxWidth().padding(16.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        },
        containerColor = if (dark) ChatBackgroundDark else ChatBackgroundLight,
    ) { padding ->
        if (vm.loading) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        } else {
            MessageList(vm, Modifier.padding(padding), onEdit = { editing = it }, onDelete = { deleting = it })
        }
    }

    if (confirmLeave) ConfirmDialog("Leave this group?", "Leave", onDismiss = { confirmLeave = false }) { vm.leave(onBack) }
    deleting?.let { message ->
        ConfirmDialog("Delete this message?", "Delete", onDismiss = { deleting = null }) { vm.delete(message.id) }
    }
    editing?.let { message ->
        var text by rememberSaveable { mutableStateOf(message.body.orEmpty()) }
        AlertDialog(
            onDismissRequest = { editing = null },
            title = { Text("Edit message") },
            text = { OutlinedTextField(text, { text = it }, label = { Text("Message") }) },
            confirmButton = { TextButton(onClick = { vm.edit(message.id, text); editing = null }) { Text("Save") } },
            dismissButton = { TextButton(onClick = { editing = null }) { Text("Cancel") } },
        )
    }
}

@Composable
private fun ConfirmDialog(title: String, action: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        confirmButton = { TextButton(onClick = { onDismiss(); onConfirm() }) { Text(action) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

@Composable
private fun MessageList(vm: ChatViewModel, modifier: Modifier, onEdit: (MessageDto) -> Unit, onDelete: (MessageDto) -> Unit) {
    val listState = rememberLazyListState()
    // Older pages are asked for only once the list has first been shown at its newest message.
    var settled by remember { mutableStateOf(false) }
    LaunchedEffect(vm.messages.lastOrNull()?.id) {
        if (vm.messages.isNotEmpty()) listState.scrollToItem(vm.messages.lastIndex)
        settled = true
    }
    LaunchedEffect(listState) {
        snapshotFlow { settled && listState.firstVisibleItemIndex == 0 }.collect { if (it) vm.loadOlder() }
    }
    LazyColumn(modifier.fillMaxSize(), state = listState, contentPadding = PaddingValues(8.dp)) {
        itemsIndexed(vm.messages, key = { _, message -> message.id }) { index, message ->
            val day = TimeFormat.daySeparator(message.createdAt)
            Column {
                if (index == 0 || day != TimeFormat.daySeparator(vm.messages[index - 1].createdAt)) {
                    Text(
                        day,
                        Modifier.align(Alignment.CenterHorizontally).padding(8.dp)
                            .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(8.dp)).padding(horizontal = 10.dp, vertical = 4.dp),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                MessageBubble(message, onEdit = { onEdit(message) }, onDelete = { onDelete(message) })
            }
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun MessageBubble(message: MessageDto, onEdit: () -> Unit, onDelete: () -> Unit) {
    val dark = isDarkBackground()
    val secondary = MaterialTheme.colorScheme.onSurfaceVariant
    var menu by remember { mutableStateOf(false) }
    val bubble = when {
        message.mine -> if (dark) BubbleOutgoingDark else BubbleOutgoingLight
        else -> if (dark) BubbleIncomingDark else BubbleIncomingLight
    }
    Box(
        Modifier.fillMaxWidth().padding(vertical = 2.dp),
        contentAlignment = if (message.mine) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        Column(
            Modifier.widthIn(max = 300.dp)
                .background(bubble, BubbleShape(message.mine))
                // Only one's own messages that still stand offer actions.
                .combinedClickable(enabled = message.mine && !message.deleted, onClick = {}, onLongClick = { menu = true })
                .padding(horizontal = 10.dp, vertical = 6.dp),
        ) {
            if (!message.mine) {
                Text(message.sender.name ?: "Unknown", style = MaterialTheme.typography.labelMedium, color = WhatsAppAccentLight, fontWeight = FontWeight.SemiBold)
            }
            if (message.deleted) {
                Text("This message was deleted", color = secondary, fontStyle = FontStyle.Italic)
            } else {
                message.image?.let { url ->
                    AsyncImage(
                        model = url,
                        imageLoader = (LocalContext.current.applicationContext as VendorChatApp).imageLoader,
                        contentDescription = "Photo",
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.size(220.dp).clip(RoundedCornerShape(8.dp)),
                    )
                }
                message.audio?.let { VoiceNote(it, message.audioDuration) }
                message.body?.takeIf { it.isNotBlank() }?.let { Text(formatMessage(it), color = MaterialTheme.colorScheme.onSurface) }
            }
            Text(
                (if (message.editedAt != null && !message.deleted) "edited  " else "") + TimeFormat.time(message.createdAt),
                Modifier.align(Alignment.End),
                style = MaterialTheme.typography.labelSmall,
                color = secondary,
            )
        }
        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
            if (TimeFormat.isWithinEditWindow(message.createdAt, EDIT_WINDOW_MINUTES)) {
                DropdownMenuItem(text = { Text("Edit") }, onClick = { menu = false; onEdit() })
            }
            DropdownMenuItem(text = { Text("Delete") }, onClick = { menu = false; onDelete() })
        }
    }
}

/** Plays a voice note from the backend, which needs the same bearer token as the API. */
@Composable
private fun VoiceNote(url: String, seconds: Int?) {
    val context = LocalContext.current
    var player by remember { mutableStateOf<MediaPlayer?>(null) }
    var playing by remember { mutableStateOf(false) }
    DisposableEffect(url) { onDispose { player?.release() } }
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = {
            val current = player
            when {
                current == null -> player = MediaPlayer().apply {
                    setDataSource(context, Uri.parse(url), mapOf("Authorization" to "Bearer ${ApiClient.tokenStore.apiToken}"))
                    setOnPreparedListener { it.start(); playing = true }
                    setOnCompletionListener { playing = false }
                    prepareAsync()
                }
                playing -> { current.pause(); playing = false }
                else -> { current.start(); playing = true }
            }
        }) {
            if (playing) {
                // Two bars: the pause sign.
                Row(Modifier.semantics { contentDescription = "Pause" }, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    repeat(2) { Box(Modifier.size(4.dp, 14.dp).background(LocalContentColor.current)) }
                }
            } else {
                Icon(Icons.Filled.PlayArrow, contentDescription = "Play")
            }
        }
        val total = seconds ?: 0
        Text("%d:%02d".format(total / 60, total % 60), style = MaterialTheme.typography.labelMedium)
    }
}

@Composable
private fun Composer(vm: ChatViewModel) {
    val context = LocalContext.current
    val dark = isDarkBackground()
    var text by rememberSaveable { mutableStateOf("") }
    val recorder = remember { VoiceRecorder(context) }
    var recordingSince by remember { mutableStateOf<Long?>(null) }
    DisposableEffect(Unit) { onDispose { recorder.cancel() } }

    fun startRecording() {
        if (recorder.start()) recordingSince = SystemClock.elapsedRealtime()
    }
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startRecording()
    }
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            vm.send(text, uri)
            text = ""
        }
    }

    Row(Modifier.fillMaxWidth().padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
        val since = recordingSince
        if (since != null) {
            IconButton(onClick = { recorder.cancel(); recordingSince = null }) {
                Icon(Icons.Filled.Close, contentDescription = "Cancel recording")
            }
            Text("Recording…", Modifier.weight(1f), color = MaterialTheme.colorScheme.error)
            IconButton(onClick = {
                recordingSince = null
                val file = recorder.stop() ?: return@IconButton
                vm.sendVoice(file, ((SystemClock.elapsedRealtime() - since) / 1000).toInt())
            }) { Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send voice note") }
        } else {
            IconButton(onClick = { pickPhoto.launch("image/*") }) { Icon(Icons.Filled.Add, contentDescription = "Pick a photo") }
            TextField(
                text,
                { text = it },
                Modifier.weight(1f),
                placeholder = { Text("Message") },
                shape = RoundedCornerShape(24.dp),
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = if (dark) ComposerFieldDark else ComposerFieldLight,
                    unfocusedContainerColor = if (dark) ComposerFieldDark else ComposerFieldLight,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                ),
            )
            TextButton(onClick = {
                val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                if (granted) startRecording() else micPermission.launch(Manifest.permission.RECORD_AUDIO)
            }) { Text("Voice") }
        }
        if (vm.sending) {
            CircularProgressIndicator(Modifier.size(24.dp))
        } else if (since == null) {
            IconButton(onClick = { vm.send(text, null); text = "" }) { Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send") }
        }
    }
}
