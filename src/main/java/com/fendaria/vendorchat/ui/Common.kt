/*
 * Reports whether the system dark theme is active, for composables.
 */
package com.fendaria.vendorchat.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable

@Composable
fun isDarkBackground(): Boolean = isSystemInDarkTheme()
