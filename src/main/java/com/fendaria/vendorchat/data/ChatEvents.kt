package com.fendaria.vendorchat.data

import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Process-scoped bus for "this group's data changed, reload it now" events.
 */
object ChatEvents {
    /** Group ID that needs its messages reloaded. */
    val refreshGroup = MutableSharedFlow<Long>(extraBufferCapacity = 8)
}
