/*
 * Renders one trial row in Jetpack Compose, with the trial's details on the left and a sync
 * timestamp plus either a sync checkbox or a progress badge on the right. Measurement counts and
 * expected totals arrive as DataState values. combineResults merges them into one "count/expected"
 * text state, and missingMeasurementsBadgeFromCounts compares them to decide completion before
 * handing both to missingMeasurementsBadge. Badges keep their layout space while invisible. An
 * inactive row gets inactiveStyle and a translucent black overlay.
 */
package app.triallist

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.chart.DataState
import com.belvania.fieldtrials.R
import fieldtrials.ui.components.conditional
import fieldtrials.ui.effects.inactiveStyle
import ui.theme.BadgeCompleteColor
import ui.theme.BadgeIncompleteColor

/**
 * Loading takes priority over everything, so one side loading and the other failed still yields
 * Loading. Then the top error is reported before the right one. Success needs both sides to
 * succeed, and any other mix, including a null side, gives null.
 */
private fun combineResults(topResult: DataState<*>?, rightResult: DataState<*>?): DataState<*>? {
    return when {
        topResult is DataState.DataStateLoading || rightResult is DataState.DataStateLoading -> DataState.DataStateLoading
        topResult is DataState.DataStateError -> DataState.DataStateError(topResult.exception)
        rightResult is DataState.DataStateError -> DataState.DataStateError(rightResult.exception)
        // Both values go through string templates, so counts 3 and 5 give "3/5"; a null data value
        // would print as "null".
        topResult is DataState.DataStateSuccess && rightResult is DataState.DataStateSuccess -> DataState.DataStateSuccess("${topResult.data}/${rightResult.data}")
        else -> null
    }
}

/**
 * Neither Text has a weight, so a long label is measured first and can leave little width for the
 * value.
 */
@Composable
private fun labelValue(modifier: Modifier = Modifier, label: String, value: String) {
    Row(modifier = modifier) {
        Text(text = label, fontSize = 14.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
        Text(text = value, fontSize = 14.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
    }
}

/**
 * The color is chosen in order. isLoading forces surfaceDim, an error or null measurement gives
 * the incomplete color, and only an isDone whose dataOrNull is true gives the complete color.
 */
@Composable
fun missingMeasurementsBadge(
    modifier: Modifier = Modifier,
    measurement: DataState<*>?,
    isDone: DataState<*>,
    isLoading: Boolean
) {
    val isMeasurementLoading = measurement is DataState.DataStateLoading
    val isError = measurement is DataState.DataStateError
    // Success data must be a String or null; any other type makes this cast throw.
    val missingdata = (measurement as? DataState.DataStateSuccess)?.data as String?

    val badgeColor: Color = if (isLoading) MaterialTheme.colorScheme.surfaceDim else if (isError || measurement == null) BadgeIncompleteColor else if (isDone.dataOrNull == true) BadgeCompleteColor else BadgeIncompleteColor
    // Keep the badge's space but hide it when there is nothing to show
    val smallMargins = isError || (!isMeasurementLoading && missingdata == null)
    // The alpha comes before the background in the chain, so the colored box is hidden too. For
    // example, a null measurement leaves missingdata null while not loading, so the badge turns
    // fully transparent.
    Box(
        modifier = modifier
            .conditional(smallMargins) { Modifier.alpha(0f) }
            .background(color = badgeColor, shape = RoundedCornerShape(4.dp))
            .padding(horizontal = 4.dp, vertical = 2.dp),
        contentAlignment = Alignment.Center
    ) {
        // While loading, a 14dp spinner replaces the text, so the badge's size comes from the
        // spinner.
        if (isMeasurementLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(14.dp),
                strokeWidth = 2.dp
            )
        } else {
            // Text uses onPrimary so it reads against the badge's fill color.
            Text(text = missingdata ?: "", color = MaterialTheme.colorScheme.onPrimary, fontSize = 14.sp)
        }
    }
}

/**
 * Applies the same visibility and spinner rules as missingMeasurementsBadge, but the caller picks
 * the fill color and the text keeps the default content color.
 */
@Composable
fun missingMeasurementsBadgeColored(
    modifier: Modifier = Modifier,
    measurement: DataState<*>?,
    color: Color
) {
    val isMeasurementLoading = measurement is DataState.DataStateLoading
    val isError = measurement is DataState.DataStateError
    val missingdata = (measurement as? DataState.DataStateSuccess)?.data as String?

    // Keep the badge's space but hide it when there is nothing to show
    val smallMargins = isError || (!isMeasurementLoading && missingdata == null)
    Box(
        modifier = modifier
            .conditional(smallMargins) { Modifier.alpha(0f) }
            .background(color = color, shape = RoundedCornerShape(4.dp))
            .padding(horizontal = 4.dp, vertical = 2.dp),
        contentAlignment = Alignment.Center
    ) {
        if (isMeasurementLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(14.dp),
                strokeWidth = 2.dp
            )
        } else {
            Text(text = missingdata ?: "", fontSize = 14.sp)
        }
    }
}

@Composable
fun missingMeasurementsBadgeFromCounts(
    modifier: Modifier = Modifier,
    count: DataState<*>?,
    expected: DataState<*>?,
    isLoading: Boolean
) {
    // Completion is known only when both states are successes holding Int values. For example, 5
    // and 5 give true, and 3 and 5 give false. Otherwise the value stays Loading.
    val isDone: DataState<*> = if (count is DataState.DataStateSuccess && expected is DataState.DataStateSuccess) DataState.DataStateSuccess(count.data as Int == expected.data as Int) else DataState.DataStateLoading
    // The badge text comes from combineResults, for example "3/5".
    missingMeasurementsBadge(modifier, combineResults(count, expected), isDone, isLoading)
}

@Composable
private fun syncEnabledCheckbox(
    modifier: Modifier = Modifier,
    checked: Boolean,
    onSyncEnabledChange: (Boolean) -> Unit,
    enabled: Boolean
) {
    // The whole row is toggleable, so tapping the label also toggles. This path ignores the value
    // it receives and reports !checked instead.
    Row(
        modifier = modifier.toggleable(value = checked, enabled = enabled, role = Role.Checkbox, onValueChange = { onSyncEnabledChange(!checked) }),
        horizontalArrangement = Arrangement.SpaceAround,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The label is cut to one line so the checkbox stays visible on narrow rows.
        Text(text = stringResource(R.string.synchronize), fontSize = 14.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
        Spacer(modifier = Modifier.size(8.dp))
        
        // Drop the minimum touch target so the checkbox keeps its compact size
        CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides Dp.Unspecified) {
            // The Checkbox reports its own clicks straight to the same callback.
            Checkbox(checked = checked, onCheckedChange = onSyncEnabledChange, enabled = enabled)
        }
    }
}

@Composable
fun trialListItem(
    modifier: Modifier = Modifier,
    trialName: String,
    crop: String,
    objective: String,
    position: String? = null,
    count: DataState<*>?,
    expected: DataState<*>?,
    synced: String? = null,
    needUpload: Boolean,
    showSyncCheckbox: Boolean,
    syncEnabled: Boolean,
    isLoading: Boolean,
    onSyncEnabledChange: (Boolean) -> Unit,
    isActive: Boolean
) {
    // An outer Box is used so the inactive overlay below can match the row's full size.
    Box(contentAlignment = Alignment.TopStart) {
        Row(
            modifier = modifier.padding(8.dp).conditional(!isActive) { Modifier.inactiveStyle() }
        ) {
            Column(
                modifier = Modifier.weight(1f)
            ) {
                Text(text = trialName, fontSize = 18.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                labelValue(label = stringResource(R.string.crop), value = crop)
                // The objective row is shown only for non-empty text. Position likewise needs a
                // non-null, non-empty value.
                if (objective.isNotEmpty()) labelValue(label = stringResource(R.string.trialobjective), value = objective)
                
                if (!position.isNullOrEmpty()) {
                    Text(
                        text = position,
                        fontSize = 14.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            }
            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.End
            ) {
                // A null synced value still draws an empty Text, which keeps the right column's
                // layout steady.
                Text(text = synced ?: "", style = MaterialTheme.typography.bodySmall)
                if (showSyncCheckbox) {
                    // The checkbox is disabled while isLoading is true so the sync flag cannot
                    // change mid-load.
                    syncEnabledCheckbox(enabled = !isLoading, checked = syncEnabled, onSyncEnabledChange = onSyncEnabledChange)
                } else {
                    missingMeasurementsBadgeFromCounts(count = count, expected = expected, isLoading = isLoading)
                }
                // The upload icon is shown only in badge mode. Its drawable depends on
                // syncEnabled, picking ic_synchronize or synchronize_off_error.
                if (needUpload && !showSyncCheckbox) {
                    val drawableRes = if (syncEnabled) R.drawable.ic_synchronize else R.drawable.synchronize_off_error
                    // A null contentDescription makes accessibility services treat the icon as
                    // decorative.
                    Icon(imageVector = ImageVector.vectorResource(drawableRes), contentDescription = null)
                }
            }
        }
        // Dim the whole item while it is inactive
        if (!isActive) Box(modifier = Modifier.matchParentSize().background(Color(0x80000000)))
    }
}
