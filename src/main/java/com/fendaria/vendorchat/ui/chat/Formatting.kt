/*
 * Turns raw message text into an AnnotatedString in two passes. formatMessage finds links with
 * urlRegex, and each stretch of text between links goes through appendFormatted, which adds bold,
 * italic or strikethrough spans found by markerRegex. Markup is therefore never applied inside
 * link text, and a marker pair cannot span across a link. Link highlight colours depend on
 * isDarkBackground.
 */
package com.fendaria.vendorchat.ui.chat

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration

/**
 * Renders in-message markup into a styled, tappable string:
 *  - *bold*, _italic_, ~strikethrough~ (WhatsApp-style delimited text)
 *  - http(s)://… and bare www./domain.tld… links → tappable (opens browser)
 */
@Composable
fun formatMessage(raw: String): AnnotatedString {
    val textColor = MaterialTheme.colorScheme.onSurface
    val isDark = isDarkBackground()
    val linkBg = if (isDark) Color.White.copy(alpha = 0.18f) else Color.Black.copy(alpha = 0.10f)
    val linkStyles = TextLinkStyles(
        style = SpanStyle(color = LinkBlue, textDecoration = TextDecoration.Underline),
        hoveredStyle = SpanStyle(color = LinkBlue, background = linkBg, textDecoration = TextDecoration.Underline),
        pressedStyle = SpanStyle(color = LinkBlue, background = linkBg, textDecoration = TextDecoration.Underline),
    )

    return buildAnnotatedString {
        var last = 0
        for (match in urlRegex.findAll(raw)) {
            // styled text before this URL
            appendFormatted(raw.substring(last, match.range.first), textColor)
            // clean trailing punctuation out of the link target
            var target = match.value
            // endIdx marks where raw resumes, so trimmed punctuation is kept as plain text: for
            // "see example.com." the match loses its final ".", endIdx drops by 1, and the next
            // appendFormatted call emits that ".".
            var endIdx = match.range.last + 1
            val stripped = target.trimEnd(*trailingPunctuation)
            if (stripped.length != target.length) {
                endIdx -= (target.length - stripped.length)
                target = stripped
            }
            val href = if (target.startsWith("http://", ignoreCase = true) || target.startsWith("https://", ignoreCase = true)) target else "https://$target"
            val start = length
            append(target)
            addLink(LinkAnnotation.Url(href, linkStyles), start, length)
            last = endIdx
        }
        appendFormatted(raw.substring(last), textColor)
    }
}

private fun AnnotatedString.Builder.appendFormatted(text: String, textColor: Color) {
    var last = 0
    for (m in markerRegex.findAll(text)) {
        append(text.substring(last, m.range.first))
        val delim = m.groupValues[1]
        val inner = m.groupValues[2]
        // The regex allows only three delimiters, so the else branch is "~".
        val style = when (delim) {
            "*" -> SpanStyle(fontWeight = FontWeight.Bold)
            "_" -> SpanStyle(fontStyle = FontStyle.Italic)
            else -> SpanStyle(color = textColor, textDecoration = TextDecoration.LineThrough)
        }
        withStyle(style) { append(inner) }
        last = m.range.last + 1
    }
    append(text.substring(last))
}

@Composable
fun isDarkBackground(): Boolean {
    val bg = MaterialTheme.colorScheme.background
    return luminanceSafe(bg) < 0.5f
}

/**
 * Weighted sum of the raw channel values with no gamma correction, so white gives 1.0 and black
 * gives 0.
 */
private fun luminanceSafe(c: Color): Float = c.red * 0.299f + c.green * 0.587f + c.blue * 0.114f

/**
 * A delimiter must not touch a word character outside the pair, and the inner text must start and
 * end with non-space. The closing delimiter must repeat the opening one, and the lazy match pairs
 * it with the nearest closer, so "snake_case_name" stays plain.
 */
private val markerRegex = Regex("(?<!\\w)([*_~])(?=\\S)(.+?)(?<=\\S)\\1(?!\\w)")
/**
 * Bare domains count only with one of the listed endings, and the lookahead rejects longer labels
 * such as "example.community".
 */
private val urlRegex = Regex(
    "(?i)((?:https?://|www\\.)[^\\s<>\"']+|(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+(?:com|net|org|io|bd|gov|edu|co|info|xyz|me|app|in|pk|uk|us|ca|au)(?![a-z0-9-])(?:/[^\\s<>\"']*)?)"
)
private val trailingPunctuation = charArrayOf('.', ',', ';', ':', '!', '?', ')', ']', '}')
private val LinkBlue = Color(0xFF53BDEB)
