/*
 * Builds the navigation graph for three routes: login, the groups list, and a chat for one group.
 * The start route is chosen once, from the token store's login state and an optional group id.
 * Logging in or out navigates with an inclusive popUpTo of the current screen, so Back cannot
 * return to it.
 */
package com.fendaria.vendorchat.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.fendaria.vendorchat.data.ApiClient
import com.fendaria.vendorchat.ui.chat.ChatScreen
import com.fendaria.vendorchat.ui.groups.GroupsScreen
import com.fendaria.vendorchat.ui.login.LoginScreen

@Composable
fun AppNavHost(startGroupId: Long = -1L) {
    val nav = rememberNavController()
    // Login comes first: a positive startGroupId opens that chat only when a user is logged in, so
    // 42 gives "chat/42", while the default -1 gives "groups".
    val startDestination = when {
        !ApiClient.tokenStore.isLoggedIn -> "login"
        startGroupId > 0L -> "chat/$startGroupId"
        else -> "groups"
    }

    NavHost(navController = nav, startDestination = startDestination) {
        composable("login") {
            LoginScreen(onLoggedIn = {
                nav.navigate("groups") { popUpTo("login") { inclusive = true } }
            })
        }
        composable("groups") {
            GroupsScreen(
                onOpenChat = { gid -> nav.navigate("chat/$gid") },
                onLogout = {
                    nav.navigate("login") { popUpTo("groups") { inclusive = true } }
                },
            )
        }
        composable(
            route = "chat/{groupId}",
            arguments = listOf(navArgument("groupId") { type = NavType.LongType }),
        ) { entry ->
            val gid = entry.arguments?.getLong("groupId") ?: -1L
            ChatScreen(groupId = gid, onBack = { nav.popBackStack() })
        }
    }
}
