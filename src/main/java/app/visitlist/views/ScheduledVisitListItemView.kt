/*
 * Renders one scheduled-visit row in Compose. ScheduledVisitListItemView turns a nullable
 * LocalDate into day, month and year strings and passes them to DateView, which picks a layout
 * from DateViewType and uses DateContainer for the date box. Beside the date it lays out the
 * trial, visit and site lines, a measurement count and an optional options button. The button and
 * its dropdown share one remembered MutableState<Boolean>: invokeOrToggle either runs
 * onSelectedClick for a selected row or opens the menu, and VisitDropdown closes the menu before
 * it forwards the chosen VisitAction. A due-date banner follows when dueDate is set, and inactive
 * rows go through conditional with inactiveStyle and get a translucent overlay.
 */
package app.visitlist.views

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belvania.fieldtrials.R
import fieldtrials.ui.components.conditional
import fieldtrials.ui.effects.inactiveStyle
import java.text.DateFormat
import java.text.DateFormatSymbols
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import app.trial4.CountState
import app.trial4.DateViewType
import app.trial4.VisitListItem
import app.visitlist.VisitStatusResources
import app.chart.DataState
import kotlinx.datetime.LocalDate

// Menu button click: runs the selected-state action, otherwise opens the options dropdown.
private fun invokeOrToggle(flag: Boolean, onTrue: (() -> Unit)?, state: MutableState<Boolean>) {
    // flag is the row's isSelected; onTrue must then be non-null, because the !! throws
    // NullPointerException otherwise, and the parameter's default of {} meets this.
    if (flag) {
        onTrue!!.invoke()
    } else {
        // Only this path sets the menu state to true; the dropdown is closed through hideDropdown,
        // on dismiss or after an item is picked.
        setMenuExpanded(state, true)
    }
}

/**
 * Selected rows show the check drawable and unselected rows the menu drawable, at 24dp with no
 * content description, tinted by the caller.
 */
@Composable
private fun drawCheckIcon(flag: Boolean, tint: Color) {
    Icon(
        painterResource(if (flag) R.drawable.ic_visit_action_check else R.drawable.ic_visit_action_menu),
        null,
        Modifier.size(24.dp),
        tint
    )
}

/**
 * Serves as the dropdown's onDismissRequest and also runs before each item's action, so the menu
 * closes whether the user taps outside it or picks an entry.
 */
private fun hideDropdown(state: MutableState<Boolean>) {
    setMenuExpanded(state, false)
}

@Composable
private fun VisitDropdown(
    expanded: Boolean,
    onDismiss: () -> Unit,
    actions: List<VisitListItem.VisitAction>,
    onAction: ((VisitListItem.VisitAction) -> Unit)?
) {
    // The menu is shown only while expanded is true, and expanded is read from the shared state on
    // every recomposition.
    DropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
        // Items appear in list order, one per action; an empty list gives a menu with no items.
        for (action in actions) {
            // onClick closes the menu before it forwards the action, so the state is already false
            // when the callback runs; onAction must be non-null or selectAction throws.
            DropdownMenuItem(
                text = { dropdownItemText(action) },
                onClick = { onDismiss(); selectAction(onAction, action) },
                trailingIcon = { dropdownItemTrailingIcon(action) }
            )
        }
    }
}

@Composable
private fun dropdownItemText(action: VisitListItem.VisitAction) {
    // The label resource comes from the getStatusLabelResId extension, which is reached through
    // the with(VisitStatusResources) scope.
    Text(stringResource(with(VisitStatusResources) { action.getStatusLabelResId() }))
}

private fun selectAction(onAction: ((VisitListItem.VisitAction) -> Unit)?, action: VisitListItem.VisitAction) {
    // Precondition: onAction is non-null whenever a dropdown item can be clicked.
    onAction!!.invoke(action)
}

@Composable
private fun dropdownItemTrailingIcon(action: VisitListItem.VisitAction) {
    // The check mark, at size 18, appears only when isSelected is true.
    if (action.isSelected) {
        Icon(painterResource(R.drawable.ic_dropdown_checked), null, Modifier.size(18.dp))
    }
}

/**
 * Draws a fixed 44dp-wide box with 2dp rounded corners; month is always drawn, and day and year
 * can be dropped.
 */
@Composable
fun DateContainer(
    backgroundColor: Color,
    day: String,
    month: String,
    year: String?
) {
    Column(
        modifier = Modifier
            .width(44.dp)
            .clip(RoundedCornerShape(2.dp))
            .background(backgroundColor)
            .padding(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        val textColor = MaterialTheme.colorScheme.onSurface
        // A blank day is skipped, so a row without a date shows neither day nor year, only the
        // fallback month.
        if (day.isNotBlank()) {
            Text(day, color = textColor, style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold))
        }
        Text(month, color = textColor, fontSize = 16.sp, textAlign = TextAlign.Center)
        // isNullOrBlank covers both a null year (no date) and an empty one.
        if (!year.isNullOrBlank()) {
            Text(year, color = textColor, fontSize = 12.sp)
        }
    }
}

/**
 * Draws the date column in a fixed 44 by 88dp area; the weights split whatever height the
 * fixed-size children leave over.
 */
@Composable
fun DateView(
    dateViewType: DateViewType,
    isSelected: Boolean,
    day: String,
    month: String,
    year: String?
) {
    // The selected background is the accent color at half alpha; the same color fills
    // DateContainer and the connector strips, so a run of rows reads as one band.
    val backgroundColor = if (isSelected) {
        colorResource(R.color.accent).copy(alpha = 0.5f)
    } else {
        MaterialTheme.colorScheme.surfaceContainerHigh
    }
    // Used as the width of the vertical connector strips, not as a height.
    val minimalDateHeight = 16.dp
    Column(
        modifier = Modifier
            .padding(start = 8.dp)
            .width(44.dp)
            .height(88.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        when (dateViewType) {
            // Equal 0.15 weights above and below centre the date box in the 88dp column.
            DateViewType.SINGLE -> {
                Spacer(Modifier.weight(0.15f))
                DateContainer(backgroundColor, day, month, year)
                Spacer(Modifier.weight(0.15f))
            }

            // A connector strip replaces the lower spacer and runs from the box to the bottom
            // edge, reaching down toward the next row.
            DateViewType.START -> {
                Spacer(Modifier.weight(0.15f))
                DateContainer(backgroundColor, day, month, year)
                Box(Modifier.weight(0.15f).width(minimalDateHeight).background(backgroundColor))
            }

            // A middle row draws only a full-height strip: weight 1.0 as the sole child takes all
            // 88dp, and day, month and year are not shown.
            DateViewType.MIDDLE -> {
                Box(Modifier.weight(1.0f).width(minimalDateHeight).background(backgroundColor))
            }

            // Two 0.3 weights share what the 22dp square leaves: (88 - 22) / 2 gives 33dp of strip
            // above the square and 33dp of space below it.
            DateViewType.END -> {
                Box(Modifier.weight(0.3f).width(minimalDateHeight).background(backgroundColor))
                Box(
                    Modifier
                        .height(22.dp)
                        .width(22.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(backgroundColor)
                )
                Spacer(Modifier.weight(0.3f))
            }
        }
    }
}

/**
 * One visit row holds a date column, trial, visit and site lines, and the measurement count. It
 * also has an optional options button with dropdown, an optional due-date banner, and an overlay
 * when inactive. By default onClick is null and the other two callbacks are no-op lambdas.
 */
@Composable
fun ScheduledVisitListItemView(
    isActive: Boolean,
    dateViewType: DateViewType,
    dueDate: Long?,
    isSelected: Boolean,
    date: LocalDate?,
    visitName: String,
    trialName: String,
    siteCount: Int,
    siteNames: String,
    countState: CountState,
    measurementCount: DataState<*>,
    showMenu: Boolean,
    isMenuEnabled: Boolean,
    visitOptions: List<VisitListItem.VisitAction>,
    onClick: (() -> Unit)? = null,
    onSelectedClick: (() -> Unit)? = {},
    onOptionSelected: ((VisitListItem.VisitAction) -> Unit)? = {}
) {
    // Each row remembers its own menu state, which starts closed; invokeOrToggle, hideDropdown and
    // isMenuExpanded all read or write this one object.
    val menuExpanded = remember { mutableStateOf(false) }
    // One "dd MMM" formatter per row, built with the default locale when first remembered and
    // reused after that.
    val format: DateFormat = remember { SimpleDateFormat("dd MMM", Locale.getDefault()) }
    // An empty string without a date, which DateContainer then hides.
    val day = dayText(date)
    // Month index comes from monthNumber - 1, so monthNumber 3 reads shortMonths[2] and take(3)
    // keeps at most three characters.
    val formattedMonth = if (date != null) monthText(date, 3) else null
    // month falls back to a string resource when date is null or monthText returns null, so
    // DateContainer always gets a non-null month.
    val month = formattedMonth ?: LocalContext.current.getString(R.string.visit_month_unknown)
    // Null without a date, so the year line is hidden.
    val year = yearText(date)

    // The outer Box lets the inactive overlay be sized to the column through matchParentSize.
    Box {
        // The row click is enabled only when onClick is non-null; invokeItemClick checks for null
        // again.
        Column(
            modifier = Modifier
                .clickable(enabled = onClick != null) { invokeItemClick(onClick) }
                .conditional(!isActive) { inactiveModifier(this) }
                .background(MaterialTheme.colorScheme.surface)
        ) {
            val labelColor = MaterialTheme.colorScheme.onSurfaceVariant
            val valueColor = MaterialTheme.colorScheme.onSurface
            val bodyFontSize = MaterialTheme.typography.bodyMedium.fontSize
            // All four CountState values get a background. Only FUTURE uses the onSurface text
            // color; every other state uses onPrimary.
            val countBackground = when (countState) {
                CountState.UNKNOWN -> MaterialTheme.colorScheme.surfaceDim
                CountState.FUTURE -> colorResource(R.color.future)
                CountState.DONE -> colorResource(R.color.done)
                CountState.LATE -> colorResource(R.color.late)
            }
            val countTextColor = when (countState) {
                CountState.FUTURE -> MaterialTheme.colorScheme.onSurface
                else -> MaterialTheme.colorScheme.onPrimary
            }
            val spacing = 8.dp
            val smallSpacing = 4.dp

            // Date row
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // isSelected is passed through so the date tint follows the row's selection.
                DateView(dateViewType, isSelected, day, month, year)

                // Content row
                Row(modifier = Modifier.padding(spacing), verticalAlignment = Alignment.CenterVertically) {
                    // Text column
                    Column(modifier = Modifier.weight(1.0f).padding(start = spacing)) {
                        // Trial row
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(stringResource(R.string.visit_trial_label), color = labelColor, fontSize = bodyFontSize)
                            Spacer(Modifier.width(smallSpacing))
                            Text(
                                trialName, color = valueColor, fontSize = bodyFontSize,
                                overflow = TextOverflow.Ellipsis, maxLines = 1
                            )
                        }
                        // Visit row
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(stringResource(R.string.visit_visit_label), color = labelColor, fontSize = bodyFontSize)
                            Spacer(Modifier.width(smallSpacing))
                            Text(
                                visitName, color = valueColor, fontSize = bodyFontSize,
                                overflow = TextOverflow.Ellipsis, maxLines = 1
                            )
                        }
                        // Sites row
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // 0 and 1 use their own strings; any other value, negatives included,
                            // goes to the formatted string, e.g. 5 fills visit_sites_count with 5.
                            val sitesLabel = when (siteCount) {
                                0 -> stringResource(R.string.visit_sites_none)
                                1 -> stringResource(R.string.visit_sites_one)
                                else -> stringResource(R.string.visit_sites_count, siteCount)
                            }
                            Text(sitesLabel, color = labelColor, fontSize = bodyFontSize)
                            Spacer(Modifier.width(smallSpacing))
                            Text(
                                siteNames, color = valueColor, fontSize = bodyFontSize,
                                overflow = TextOverflow.Ellipsis, maxLines = 1
                            )
                        }
                    }

                    // Measurement count: progress while loading, the value once loaded
                    if (measurementCount.isLoading) {
                        // The loading check comes first; a state that is neither loading nor
                        // DataStateSuccess draws nothing in this slot.
                        CircularProgressIndicator(
                            Modifier.clip(RoundedCornerShape(smallSpacing)).background(countBackground)
                        )
                    } else if (measurementCount is DataState.DataStateSuccess<*>) {
                        // data must hold a String or null here; any other type throws
                        // ClassCastException. Null is shown as empty text.
                        val count = measurementCount.data as String?
                        Text(
                            count ?: "",
                            Modifier
                                .clip(RoundedCornerShape(smallSpacing))
                                .background(countBackground)
                                .widthIn(min = 48.dp),
                            color = countTextColor,
                            fontSize = MaterialTheme.typography.bodyLarge.fontSize,
                            fontWeight = MaterialTheme.typography.labelLarge.fontWeight,
                            textAlign = TextAlign.Center
                        )
                    }

                    // Options menu button with its dropdown
                    if (showMenu) {
                        // The 12dp padding around the 24dp button widens the space the button
                        // takes up in the row.
                        Box(modifier = Modifier.padding(12.dp)) {
                            // Selected and enabled uses the accent, and selected but disabled uses
                            // surfaceDim. Unselected rows use a transparent background.
                            val buttonBackground = if (isSelected) {
                                if (isMenuEnabled) colorResource(R.color.accent) else MaterialTheme.colorScheme.surfaceDim
                            } else {
                                Color.Transparent
                            }
                            // Selected rows tint the icon onPrimary to go with the accent or
                            // surfaceDim background; unselected rows use onSurface on transparent.
                            val iconTint = if (isSelected) {
                                MaterialTheme.colorScheme.onPrimary
                            } else {
                                MaterialTheme.colorScheme.onSurface
                            }
                            // With isMenuEnabled false the button is disabled, so neither
                            // onSelectedClick nor the dropdown can be triggered from it.
                            IconButton(
                                onClick = { invokeOrToggle(isSelected, onSelectedClick, menuExpanded) },
                                modifier = Modifier
                                    .clip(RoundedCornerShape(smallSpacing))
                                    .background(buttonBackground)
                                    .size(24.dp),
                                enabled = isMenuEnabled
                            ) {
                                drawCheckIcon(isSelected, iconTint)
                            }
                            // The dropdown can only be opened from an unselected row, since a
                            // selected row's click runs onSelectedClick.
                            VisitDropdown(
                                isMenuExpanded(menuExpanded),
                                { hideDropdown(menuExpanded) },
                                visitOptions,
                                onOptionSelected
                            )
                        }
                    }
                }
            }
            // This divider always closes the row; a second one follows only when the banner is
            // drawn.
            HorizontalDivider(Modifier.padding(horizontal = spacing))
            // dueDate is taken as epoch milliseconds for java.util.Date and formatted with the
            // remembered "dd MMM" formatter.
            if (dueDate != null) {
                val formattedDate = format.format(Date(dueDate))
                // The whole banner string, the resource text included, is uppercased with
                // Locale.ROOT, so "07 Mar" appears as "07 MAR" regardless of the device locale.
                val banner = stringResource(R.string.visit_due_date_banner, formattedDate).uppercase(Locale.ROOT)
                Text(
                    banner,
                    Modifier
                        .fillMaxWidth()
                        .background(colorResource(R.color.in_progress))
                        .padding(smallSpacing),
                    color = MaterialTheme.colorScheme.onPrimary,
                    fontWeight = MaterialTheme.typography.labelLarge.fontWeight,
                    textAlign = TextAlign.Center
                )
                HorizontalDivider(Modifier.padding(horizontal = spacing))
            }
        }
        // Translucent overlay over inactive items, drawn last so it lies on top of the row.
        if (!isActive) {
            // In ARGB, 0x80 alpha on black gives about 50% opacity.
            Box(Modifier.matchParentSize().background(Color(0x80000000)))
        }
    }
}

/**
 * Reads the shared menu state for VisitDropdown.
 */
private fun isMenuExpanded(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * The single write point for the menu state, used both to open and to close it.
 */
private fun setMenuExpanded(state: MutableState<Boolean>, expanded: Boolean) {
    state.value = expanded
}

/**
 * A no-op when onClick is null, which matches the clickable being disabled in that case.
 */
private fun invokeItemClick(onClick: (() -> Unit)?) {
    if (onClick != null) {
        onClick.invoke()
    }
}

/**
 * Called from the conditional block so inactive rows get inactiveStyle on top of the modifier
 * chain so far.
 */
private fun inactiveModifier(modifier: Modifier): Modifier {
    return modifier.inactiveStyle()
}

/** The day of the month, or "" without a date. */
private fun dayText(date: LocalDate?): String = date?.dayOfMonth?.toString() ?: ""

/** The month's short name cut to [length] letters, e.g. "Mar"; null when the locale has none. */
private fun monthText(date: LocalDate, length: Int): String? =
    DateFormatSymbols.getInstance().shortMonths[date.monthNumber - 1].take(length).ifBlank { null }

/**
 * The full year number as text, or null without a date.
 */
private fun yearText(date: LocalDate?): String? = date?.year?.toString()
