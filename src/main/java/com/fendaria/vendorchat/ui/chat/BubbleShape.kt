/*
 * Builds a chat-bubble outline as one path: a rounded rectangle whose top corner on the tail side
 * is square, plus a small triangle traced along that corner's two edges. The outgoing flag puts
 * the tail at the top right, and otherwise at the top left. Corner and tail sizes are converted
 * from dp to pixels with the given density on every call.
 */
package com.fendaria.vendorchat.ui.chat

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/** Rounded bubble with a small pointed tail at the top corner. */
class BubbleShape(
    private val outgoing: Boolean,
    private val corner: Dp = 10.dp,
    private val tail: Dp = 8.dp,
) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val rad = with(density) { corner.toPx() }
        val t = with(density) { tail.toPx() }
        val path = Path()
        val rect = Rect(0f, 0f, size.width, size.height)
        // Only the top corner on the tail side gets zero radius; both bottom corners always use
        // the full corner radius.
        path.addRoundRect(
            RoundRect(
                rect = rect,
                topLeft = CornerRadius(if (outgoing) rad else 0f, if (outgoing) rad else 0f),
                topRight = CornerRadius(if (outgoing) 0f else rad, if (outgoing) 0f else rad),
                bottomRight = CornerRadius(rad, rad),
                bottomLeft = CornerRadius(rad, rad),
            )
        )
        // The triangle runs from rad px down the side edge, up to the top corner, then t px along
        // the top edge; the else branch mirrors this on the left.
        if (outgoing) {
            path.moveTo(size.width, rad)
            path.lineTo(size.width, 0f)
            path.lineTo(size.width - t, 0f)
            path.close()
        } else {
            path.moveTo(0f, rad)
            path.lineTo(0f, 0f)
            path.lineTo(t, 0f)
            path.close()
        }
        return Outline.Generic(path)
    }
}
