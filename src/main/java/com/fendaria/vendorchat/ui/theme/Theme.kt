/*
 * Defines a fixed teal and green palette and maps part of it into Material 3 light and dark color
 * schemes. VendorChatTheme picks one of the two and wraps content in MaterialTheme. Roles not
 * passed to lightColorScheme or darkColorScheme keep the library defaults. The bubble, header,
 * chat-background and composer colors are public so screens can use them directly, and only some
 * of them feed the schemes.
 */
package com.fendaria.vendorchat.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// WhatsApp-style palette
val WhatsAppTeal = Color(0xFF008069)
/**
 * The light scheme uses this accent as secondary; the dark scheme swaps it with the teal so the
 * brighter color is primary.
 */
val WhatsAppAccentLight = Color(0xFF00A884)
val WhatsAppBadge = Color(0xFF25D366)
/**
 * Same value as the light primary, so headers match primary-colored controls.
 */
val HeaderLight = WhatsAppTeal
val HeaderDark = Color(0xFF202C33)
val BubbleOutgoingLight = Color(0xFFD9FDD3)
val BubbleIncomingLight = Color(0xFFFFFFFF)
val ChatBackgroundLight = Color(0xFFEFEAE2)
val ListBackgroundLight = Color(0xFFFFFFFF)
val BubbleOutgoingDark = Color(0xFF005C4B)
val BubbleIncomingDark = Color(0xFF202C33)
val ChatBackgroundDark = Color(0xFF0B141A)
val ListBackgroundDark = Color(0xFF111B21)
val ComposerLight = Color(0xFFF0F2F5)
val ComposerDark = Color(0xFF202C33)
val ComposerFieldLight = Color(0xFFFFFFFF)
val ComposerFieldDark = Color(0xFF2A3942)
val TextPrimaryLight = Color(0xFF111B21)
val TextSecondaryLight = Color(0xFF667781)
val TextPrimaryDark = Color(0xFFE9EDEF)
val TextSecondaryDark = Color(0xFF8696A0)

private val LightColors: ColorScheme = lightColorScheme(
    primary = WhatsAppTeal,
    onPrimary = Color.White,
    secondary = WhatsAppAccentLight,
    background = ListBackgroundLight,
    onBackground = TextPrimaryLight,
    surface = Color.White,
    onSurface = TextPrimaryLight,
    surfaceVariant = ComposerLight,
    onSurfaceVariant = TextSecondaryLight
)

/**
 * onPrimary is the darkest chat background, so content on the bright primary accent is drawn dark.
 */
private val DarkColors: ColorScheme = darkColorScheme(
    primary = WhatsAppAccentLight,
    onPrimary = ChatBackgroundDark,
    secondary = WhatsAppTeal,
    background = ListBackgroundDark,
    onBackground = TextPrimaryDark,
    surface = ListBackgroundDark,
    onSurface = TextPrimaryDark,
    surfaceVariant = ComposerDark,
    onSurfaceVariant = TextSecondaryDark
)

@Composable
fun VendorChatTheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        content = content
    )
}
