package com.fendaria.vendorchat.ui.groups

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.fendaria.vendorchat.R
import com.fendaria.vendorchat.data.ApiClient
import com.fendaria.vendorchat.data.GroupDto
import com.fendaria.vendorchat.data.GroupsResponse
import com.fendaria.vendorchat.data.PushTokenRequest
import com.fendaria.vendorchat.push.VendorMessagingService
import com.fendaria.vendorchat.ui.TimeFormat
import com.fendaria.vendorchat.ui.isDarkBackground
import com.fendaria.vendorchat.ui.theme.HeaderDark
import com.fendaria.vendorchat.ui.theme.HeaderLight
import com.fendaria.vendorchat.ui.theme.WhatsAppBadge
import com.fendaria.vendorchat.ui.theme.WhatsAppTeal
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** The worker's groups, loaded each time the screen is shown. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupsScreen(onOpenChat: (Long) -> Unit, onLogout: () -> Unit) {
    var groups by remember { mutableStateOf<List<GroupDto>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current

    LaunchedEffect(Unit) {
        ApiClient.api.groups().enqueue(object : Callback<GroupsResponse> {
            override fun onResponse(call: Call<GroupsResponse>, response: Response<GroupsResponse>) {
                val body = response.body()
                if (response.isSuccessful && body != null) groups = body.groups
                else error = ApiClient.errorBodyMessage(response.errorBody()?.string()) ?: "Could not load your groups."
            }
            override fun onFailure(call: Call<GroupsResponse>, t: Throwable) {
                error = "Network error. Please check your connection."
            }
        })
    }

    // The push token is removed while the session still authorises it; the local session is
    // cleared whatever the server answers.
    fun logout() {
        val signOut = { ApiClient.api.logout().enqueue(then { ApiClient.tokenStore.clear(); onLogout() }) }
        val pushToken = VendorMessagingService.savedToken(context)
        if (pushToken == null) signOut() else ApiClient.api.removePush(PushTokenRequest(pushToken)).enqueue(then(signOut))
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.app_name)) },
                actions = {
                    IconButton(onClick = { logout() }) {
                        Icon(Icons.AutoMirrored.Filled.ExitToApp, contentDescription = "Log out")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = if (isDarkBackground()) HeaderDark else HeaderLight,
                    titleContentColor = Color.White,
                    actionIconContentColor = Color.White,
                ),
            )
        },
    ) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding).background(MaterialTheme.colorScheme.background)) {
            error?.let { item { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp)) } }
            items(groups, key = { it.id }) { group ->
                GroupRow(group, onClick = { onOpenChat(group.id) })
                HorizontalDivider()
            }
        }
    }
}

/** Runs [next] once the call is answered or has failed. */
private fun then(next: () -> Unit) = object : Callback<Void> {
    override fun onResponse(call: Call<Void>, response: Response<Void>) = next()
    override fun onFailure(call: Call<Void>, t: Throwable) = next()
}

@Composable
private fun GroupRow(group: GroupDto, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(Modifier.size(48.dp).background(WhatsAppTeal, CircleShape), contentAlignment = Alignment.Center) {
            Text(group.initials ?: group.name.take(2).uppercase(), color = Color.White, fontWeight = FontWeight.Bold)
        }
        Column(Modifier.weight(1f)) {
            Text(group.name, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                group.preview.orEmpty(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            Text(
                TimeFormat.short(group.lastMessageAt),
                style = MaterialTheme.typography.labelSmall,
                color = if (group.unread > 0) WhatsAppBadge else MaterialTheme.colorScheme.onSurfaceVariant,
            )
            if (group.unread > 0) {
                Box(Modifier.padding(top = 4.dp).size(22.dp).background(WhatsAppBadge, CircleShape), contentAlignment = Alignment.Center) {
                    Text(group.unread.toString(), color = Color.White, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}
