/*
 * Holds the back icon and the select label as composable lambdas stored once in an object, so
 * every use refers to the same instance.
 */
package com.belvania.fieldtrials.overview.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.belvania.fieldtrials.R

/**
 * Composable lambdas shared by [ChoiceImageFullscreenView]: the back icon and the select button label.
 */
internal object ComposableSingletonsChoiceImageFullscreenView {
  /**
   * The back string also serves as the icon's accessibility description.
   */
  internal val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back))
  }

  /**
   * The RowScope receiver lets it fill a Material button's content slot, and the label is
   * uppercased at runtime.
   */
  internal val selectLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.select).uppercase())
  }
}
