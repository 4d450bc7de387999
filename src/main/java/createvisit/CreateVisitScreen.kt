/*
 * Renders the create-visit form as a stateless composable. All data (dates, sites, counts and
 * flags) comes in as parameters, and every user action goes back out through callbacks, so the
 * caller owns the selected date and site and decides when saving is allowed. Only the dialog flags
 * and the date picker's own state live here. The system back gesture and the app bar back button
 * follow one rule: leave at once when nothing is chosen, otherwise ask for confirmation first. The
 * site area switches between an inline list and a section that opens search, depending on how many
 * sites there are. Each tap and each shown error is sent to the analytics sink taken from a
 * composition local.
 */
package createvisit

import kotlinx.datetime.LocalDate
import analytics.AnalyticEvent
import analytics.ScreenName
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import app.chart.DataState
import com.belvania.fieldtrials.R
import app.core.millis
import app.messages.android.DateConverter
import app.messages.android.DateFormats
import app.trial4.DateViewType
import app.trial4.CountState
import app.trial4.IdValuePair
import app.visitlist.views.ScheduledVisitListItemView
import fieldtrials.ui.components.LoadingIndicator
import fieldtrials.ui.components.LocalAnalyticsEventSink
import fieldtrials.ui.components.EvriVelAppBar
import fieldtrials.ui.components.SaveButton

/**
 * CreateVisitScreen - shows the visit-list item context (trial name, schedule, measurement count)
 * together with date and site selection.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CreateVisitScreen(
    title: String,
    visitDate: LocalDate?,
    visitName: String,
    trialName: String,
    availableSites: List<IdValuePair>,
    countState: CountState,
    measurementCount: DataState<*>,
    selectedDate: LocalDate?,
    selectedSite: String?,
    isSaveEnabled: Boolean,
    onSiteSelected: (String) -> Unit,
    onDateSelected: (LocalDate) -> Unit,
    openSiteSearch: () -> Unit,
    onGoBack: () -> Unit,
    onSave: () -> Unit,
    isLoading: Boolean,
    errorMessage: String?,
    onDismissErrorMessage: () -> Unit,
    onCreateSiteClicked: () -> Unit,
    showSiteSearch: Boolean,
    onViewResumed: () -> Unit,
    isDateSectionVisible: Boolean
) {
    // The sink comes from a composition local, so every event tracked here and in the helpers
    // below goes to whatever provider sits above this screen.
    val analytics = LocalAnalyticsEventSink.current
    // These flags are kept with remember, so they survive recomposition but are not saved across
    // configuration changes. The chosen date and site themselves stay with the caller.
    var showDatePicker by remember { mutableStateOf(false) }
    var showBackConfirm by remember { mutableStateOf(false) }

    // Takes over the system back gesture while this screen is composed, so onGoBack is reached
    // only through the rule below or through the confirmation dialog.
    BackHandler {
        analytics.trackEvent(
            AnalyticEvent.TapEvent(
                ScreenName.CREATE_VISIT_SCREEN,
                "system_back_navigation"
            )
        )
        // Nothing has been picked yet, so nothing can be lost and the screen closes without
        // asking. Once either value is set, the confirm dialog opens instead. Example: a
        // selectedDate with a null selectedSite takes the else branch.
        if (selectedDate == null && selectedSite == null) {
            onGoBack()
        } else {
            showBackConfirm = true
        }
    }

    // Runs onViewResumed each time the lifecycle owner reaches ON_RESUME, including on return from
    // any screen opened on top of this one. This lets the caller refresh its data.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        onViewResumed()
    }

    // Applies the same leave rule as the BackHandler, but as a separate lambda so the app bar
    // reports its own analytics label.
    val onAppBarBackNavigation: () -> Unit = {
        analytics.trackEvent(
            AnalyticEvent.TapEvent(
                ScreenName.CREATE_VISIT_SCREEN,
                "app_bar_back_navigation"
            )
        )
        if (selectedDate == null && selectedSite == null) {
            onGoBack()
        } else {
            showBackConfirm = true
        }
    }

    // The dialog closes only when onDismiss sets the flag back to false. Confirming a date also
    // goes through onDismiss before onDateSelected runs.
    if (showDatePicker) {
        DatePickerDialog(
            onDateSelected = onDateSelected,
            selectedDate = selectedDate,
            onDismiss = { showDatePicker = false })
    }

    // Confirming clears the flag and then calls onGoBack. Cancelling or tapping outside only
    // clears the flag and leaves the user on the form. Each of the three exits logs its own event
    // name.
    if (showBackConfirm) {
        AlertDialog(
            onDismissRequest = {
                analytics.trackEvent(
                    AnalyticEvent.TapEvent(
                        ScreenName.CREATE_VISIT_SCREEN,
                        "dismiss_back_navigation_confirmation"
                    )
                )
                showBackConfirm = false
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        analytics.trackEvent(
                            AnalyticEvent.TapEvent(
                                ScreenName.CREATE_VISIT_SCREEN,
                                "confirm_button_back_navigation_confirmation"
                            )
                        )
                        showBackConfirm = false
                        onGoBack()
                    }) { Text(stringResource(R.string.warning_leaving_screen)) }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        analytics.trackEvent(
                            AnalyticEvent.TapEvent(
                                ScreenName.CREATE_VISIT_SCREEN,
                                "dismiss_button_back_navigation_confirmation"
                            )
                        )
                        showBackConfirm = false
                    }) { Text(stringResource(R.string.cancel)) }
            },
            title = { Text(stringResource(R.string.empty)) },
            text = { Text(stringResource(R.string.cancel_visit_creation)) }
        )
    }

    // The dialog stays up as long as the caller keeps errorMessage non-null. Nothing here hides
    // it, so onDismissErrorMessage has to clear the message.
    if (errorMessage != null) {
        // Keyed on the message text, so the event is logged once per distinct message, not on
        // every recomposition. If a message is cleared to null and then set again, it is logged
        // again, because the effect leaves composition and re-enters it.
        LaunchedEffect(errorMessage) {
            analytics.trackEvent(
                AnalyticEvent.MessageEvent(
                    "create_visit_error_message",
                    mutableMapOf<String, Any?>("message" to errorMessage)
                )
            )
        }
        ErrorDialog(
            message = errorMessage,
            onDismiss = onDismissErrorMessage
        )
    }

    Scaffold(topBar = {
        EvriVelAppBar(title, onNavigateBack = { onAppBarBackNavigation() })
    }) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.surfaceContainer)
        ) {
            // The column takes the scaffold padding so that its content starts below the app bar,
            // and it scrolls when the sections are taller than the screen.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState())
            ) {
                // Header: visit-list item preview for context
                Spacer(modifier = Modifier.height(16.dp))
                // Reuses the visit-list item as a header. The site count and a comma-joined string
                // of site names are both derived from availableSites; for example, sites A and B
                // give 2 and "A, B". The trailing click lambda is empty, so tapping the header
                // does nothing.
                ScheduledVisitListItemView(
                    true,
                    DateViewType.SINGLE,
                    null,
                    true,
                    visitDate,
                    visitName,
                    trialName,
                    availableSites.size,
                    availableSites.joinToString(", ") { it.value },
                    countState,
                    measurementCount,
                    false,
                    false,
                    emptyList()
                ) {}
                Text(
                    stringResource(id = R.string.create_visit_screen_top_prompt),
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 16.dp)
                )

                // When the caller passes false, the date picker can never open, because this
                // section is the only place that sets showDatePicker.
                if (isDateSectionVisible) {
                    DateSelectionSection(selectedDate = selectedDate, onClick = {
                        analytics.trackEvent(
                            AnalyticEvent.TapEvent(
                                ScreenName.CREATE_VISIT_SCREEN,
                                "date_selection_section"
                            )
                        )
                        showDatePicker = true
                    })
                }

                // Site selection: list mode or modal mode depending on size
                val siteCount = availableSites.size
                // More than ten sites switch to the search-driven section, and ten or fewer render
                // inline. Example: 11 sites makes useModal true, while 10 keeps it false.
                val useModal = siteCount > 10
                if (useModal) {
                    // modal mode: tapping the section opens the site search
                    SiteSelectionSection(
                        list = availableSites,
                        selectedSite = selectedSite,
                        showSearch = showSiteSearch,
                        openSearch = openSiteSearch,
                        onCreateSite = onCreateSiteClicked
                    )
                } else {
                    // list mode: render options inline and call onSiteSelected when tapped
                    SiteSelectionList(
                        list = availableSites,
                        selectedSite = selectedSite,
                        showSearch = showSiteSearch,
                        onSiteSelected = onSiteSelected,
                        onCreateSite = onCreateSiteClicked
                    )
                }

                Spacer(modifier = Modifier.weight(1f))

                // The button is clickable only while the caller's isSaveEnabled is true. The tap
                // is tracked before onSave runs.
                SaveButton(label = stringResource(R.string.save), onClick = {
                    analytics.trackEvent(
                        AnalyticEvent.TapEvent(
                            ScreenName.CREATE_VISIT_SCREEN,
                            "on_save_button"
                        )
                    )
                    onSave()
                }, isEnabled = isSaveEnabled)
            }
            // The indicator is drawn after the column inside the same Box, so it sits on top of
            // the form.
            if (isLoading) {
                LoadingIndicator()
            }
        }
    }
}

/**
 * Wraps the Material3 date picker dialog under the same name. The inner call with onDismissRequest
 * resolves to the imported Material3 function, because those named arguments fit only that one.
 * The selected date is reported to the caller only when OK is tapped.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DatePickerDialog(
    onDateSelected: (LocalDate) -> Unit,
    selectedDate: LocalDate?,
    onDismiss: () -> Unit
) {
    val analytics = LocalAnalyticsEventSink.current
    // The picker state starts empty and is then filled by the effect below, so an existing
    // selection shows as highlighted when the dialog opens.
    val datePickerState = rememberDatePickerState()
    // Sync the picker with the externally selected date
    LaunchedEffect(selectedDate) {
        // A null selectedDate clears the picker, which also disables OK through isDateSelected.
        datePickerState.selectedDateMillis = selectedDate?.millis
    }

    val isDateSelected by remember {
        // Because of derivedStateOf, the flag changes only when the picker's selection changes, so
        // the OK button's enabled state follows the user's taps without extra recompositions.
        derivedStateOf { datePickerState.selectedDateMillis != null }
    }
    // OK is enabled only while a date is picked, and the non-null assertion on selectedDateMillis
    // depends on that. The tap converts the millis to a LocalDate, logs it, closes the dialog and
    // then hands the date to the caller.
    DatePickerDialog(onDismissRequest = {
        onDismiss()
    }, confirmButton = {
        TextButton(onClick = {
            val millis = datePickerState.selectedDateMillis!!
            val date = DateConverter.toLocalDate(millis)
            analytics.trackEvent(
                AnalyticEvent.TapEvent(
                    ScreenName.CREATE_VISIT_SCREEN,
                    "date_dialog_confirm",
                    mutableMapOf<String, Any?>("date" to date.toString())
                )
            )
            onDismiss()
            onDateSelected(date)
        }, enabled = isDateSelected) { Text(stringResource(R.string.ok)) }
    }, dismissButton = {
        TextButton(onClick = {
            analytics.trackEvent(
                AnalyticEvent.TapEvent(
                    ScreenName.CREATE_VISIT_SCREEN,
                    "date_dialog_dismiss"
                )
            )
            onDismiss()
        }) { Text(stringResource(R.string.cancel)) }
    }) {
        // The picker shares its state with the confirm button, which reads the selection only when
        // OK is tapped. Tapping a day by itself does not call onDateSelected.
        DatePicker(
            state = datePickerState
        )
    }
}

/**
 * A tappable date row. The Selected badge and the formatted date appear only when selectedDate is
 * non-null; otherwise the row shows just the label and the calendar icon.
 */
@Composable
private fun DateSelectionSection(selectedDate: LocalDate?, onClick: () -> Unit) {
    // Padding comes before background and clickable, so the 16dp bottom gap stays outside both the
    // surface colour and the tap area.
    Box(
        modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp)
            .background(MaterialTheme.colorScheme.surface).clickable { onClick() }) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = stringResource(id = R.string.date).uppercase(),
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(end = 8.dp)
                    )
                    if (selectedDate != null) {
                        Text(
                            text = stringResource(R.string.selected),
                            modifier = Modifier
                                .background(MaterialTheme.colorScheme.primary, RoundedCornerShape(2.dp))
                                .padding(horizontal = 4.dp, vertical = 1.dp),
                            color = MaterialTheme.colorScheme.onPrimary
                        )
                    }
                }
                // The date is turned into a Date and formatted through the app's DateConverter and
                // DateFormats, not shown as the raw LocalDate string.
                if (selectedDate != null) {
                    Text(
                        text = DateFormats.formatDate(DateConverter.toDate(selectedDate)),
                        modifier = Modifier.padding(top = 12.dp)
                    )
                }
            }
            // With a null content description, screen readers rely on the DATE label text.
            Icon(Icons.Default.DateRange, contentDescription = null)
        }
    }
}

/**
 * Compact site section for long lists. The whole box is one click target that logs the tap and
 * calls openSearch, and the chosen site's name is found by its id in list.
 */
@Composable
private fun SiteSelectionSection(
    list: List<IdValuePair>,
    selectedSite: String?,
    showSearch: Boolean,
    openSearch: () -> Unit,
    onCreateSite: () -> Unit
) {
    val analytics = LocalAnalyticsEventSink.current
    Box(
        modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface).clickable {
            analytics.trackEvent(
                AnalyticEvent.TapEvent(
                    ScreenName.CREATE_VISIT_SCREEN,
                    "select_site_section"
                )
            )
            openSearch()
        }) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = stringResource(id = R.string.site).uppercase(),
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(end = 8.dp)
                    )
                    // The badge only checks that selectedSite is non-null, not that it matches an
                    // entry in list.
                    if (selectedSite != null) {
                        Box(
                            modifier = Modifier.background(
                                MaterialTheme.colorScheme.primary,
                                RoundedCornerShape(2.dp)
                            )
                        ) {
                            Text(
                                text = stringResource(R.string.selected),
                                modifier = Modifier.padding(2.dp),
                                color = MaterialTheme.colorScheme.onPrimary
                            )
                        }
                    }
                }
                // When showSearch is true, an add-sites button appears in the header and calls
                // onCreateSite. Because it is a Button inside the clickable box, it handles its
                // own taps.
                if (showSearch) {
                    Button(
                        onClick = { onCreateSite() }
                    ) { Text(stringResource(R.string.add_sites)) }
                }
            }
            if (selectedSite != null) {
                // If no entry has an id equal to selectedSite, nothing is shown under the header,
                // even though the Selected badge is still drawn.
                list.firstOrNull { site -> site.id == selectedSite }?.let { site ->
                    Text(
                        text = site.value,
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Bold
                    )
                }

            } else {
                // Shown as the prompt whenever no site is chosen yet.
                Text(text = stringResource(R.string.select_a_site))
            }
        }
    }
}

/**
 * Inline site list for ten sites or fewer. Each site is its own clickable row that sends the
 * site's id to onSiteSelected. The current choice is drawn in the primary colour, in bold, with a
 * check mark.
 */
@Composable
private fun SiteSelectionList(
    list: List<IdValuePair>,
    selectedSite: String?,
    showSearch: Boolean,
    onSiteSelected: (String) -> Unit,
    onCreateSite: () -> Unit
) {
    val analytics = LocalAnalyticsEventSink.current
    Box(modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface)) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = stringResource(R.string.site).uppercase(),
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(end = 8.dp)
                    )
                    if (selectedSite != null) {
                        Box(
                            modifier = Modifier.background(
                                MaterialTheme.colorScheme.primary,
                                RoundedCornerShape(2.dp)
                            )
                        ) {
                            Text(
                                text = stringResource(R.string.selected),
                                modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp),
                                color = MaterialTheme.colorScheme.onPrimary
                            )
                        }
                    }
                }
                if (showSearch) {
                    // Uses the button_public_submit label, unlike the add_sites label in the
                    // search section, but calls the same onCreateSite.
                    Button(onClick = onCreateSite) { Text(stringResource(R.string.button_public_submit)) }
                }
            }

            // The border uses the screen's background colour, which outlines the rows against the
            // surface-coloured box.
            Column(modifier = Modifier.border(1.dp, MaterialTheme.colorScheme.surfaceContainer)) {
                // An empty list renders only the bordered column, with no rows and no dividers.
                list.forEachIndexed { index, site ->
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable {
                            // The tapped site's id is added to the analytics payload before the
                            // callback runs, so the event records which row was chosen.
                            analytics.trackEvent(
                                AnalyticEvent.TapEvent(
                                    ScreenName.CREATE_VISIT_SCREEN,
                                    "site_list_item",
                                    mutableMapOf<String, Any?>("site_id" to site.id)
                                )
                            )
                            onSiteSelected(site.id)
                        }.padding(8.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Selection is matched by id, so any entries sharing an id would all be
                        // highlighted together.
                        Text(
                            text = site.value,
                            color = if (site.id == selectedSite) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                            fontWeight = if (site.id == selectedSite) FontWeight.Bold else FontWeight.Normal
                        )
                        if (site.id == selectedSite) {
                            Icon(
                                Icons.Default.Check,
                                contentDescription = null,
                                tint = MaterialTheme.colorScheme.primary
                            )
                        }
                    }
                    // Dividers go only between rows. With three sites, indexes 0 and 1 get one,
                    // and index 2, the lastIndex, does not.
                    if (index != list.lastIndex) {
                        HorizontalDivider()
                    }
                }
            }
        }
    }
}

/**
 * Error dialog with a single OK button. Both that button and dismissal from outside log their own
 * events and then call onDismiss. The dialog stays visible until the caller clears the message.
 */
@Composable
private fun ErrorDialog(message: String, onDismiss: () -> Unit) {
    val analytics = LocalAnalyticsEventSink.current
    // The title is the warning string in upper case, and the caller's message is shown as the
    // body.
    AlertDialog(onDismissRequest = {
        analytics.trackEvent(
            AnalyticEvent.TapEvent(
                ScreenName.CREATE_VISIT_SCREEN,
                "error_message_dismiss"
            )
        )
        onDismiss()
    }, confirmButton = {
        TextButton(onClick = {
            analytics.trackEvent(
                AnalyticEvent.TapEvent(
                    ScreenName.CREATE_VISIT_SCREEN,
                    "error_message_button_dismiss"
                )
            )
            onDismiss()
        }) { Text(stringResource(R.string.ok)) }
    },
        title = { Text(stringResource(R.string.warning).uppercase()) },
        text = { Text(message) })
}
