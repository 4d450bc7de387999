/*
 * Draws one list row: the visit name, a line naming its trial, a small check button at the end,
 * and a divider below. Tapping the row calls onClick, and tapping the button calls
 * onListItemActionClick. Every row except the last gets inactiveStyle and a dark overlay stacked
 * on top inside the Box.
 */
package app.visitlist.views

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.belvania.fieldtrials.R
import androidx.compose.ui.res.colorResource
import fieldtrials.ui.effects.inactiveStyle
import fieldtrials.ui.components.conditional

@Composable
fun UnscheduledVisitItemView(
    isLast: Boolean,
    visitName: String,
    trialName: String,
    isEnabled: Boolean,
    onClick: () -> Unit,
    onListItemActionClick: () -> Unit
) {
    // The accent colour shows only when the row is enabled; otherwise the dimmed surface colour
    // matches the disabled state passed to IconButton below.
    val actionBackground = if (isEnabled) colorResource(R.color.accent) else MaterialTheme.colorScheme.surfaceDim
    Box {
        // Modifier order matters here. clickable comes before padding, so the tap area includes
        // the 8dp inset. background comes after padding, so the inset stays unpainted.
        Column(
            modifier = Modifier
                .clickable { onClick() }
                .fillMaxWidth()
                .padding(start = 8.dp, top = 8.dp, end = 8.dp)
                .conditional(!isLast) {
                    Modifier.inactiveStyle()
                }
                .background(MaterialTheme.colorScheme.surface)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives this column all the width the button leaves free, so long text
                // wraps instead of pushing the button off the row.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(end = 16.dp)
                ) {
                    Text(
                        text = visitName,
                        fontSize = MaterialTheme.typography.titleMedium.fontSize
                    )
                    Row {
                        Text(
                            text = stringResource(R.string.visits_measurements_from_trial_name, trialName),
                            fontSize = MaterialTheme.typography.bodySmall.fontSize
                        )
                    }
                }
                // clip comes before background so the fill gets the 4dp rounded corners.
                IconButton(
                    onClick = onListItemActionClick,
                    modifier = Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .background(actionBackground)
                        .size(24.dp),
                    enabled = isEnabled
                ) {
                    Icon(
                        imageVector = Icons.Filled.Check,
                        contentDescription = "Save"
                    )
                }
            }
            HorizontalDivider(modifier = Modifier.padding(top = 8.dp))
        }
        // Semi-transparent overlay covering the whole item
        if (!isLast) {
            // matchParentSize sizes the overlay to the Box after the Column has been measured, so
            // the overlay never changes the row's size.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(Color(0x80000000))
            )
        }
    }
}
