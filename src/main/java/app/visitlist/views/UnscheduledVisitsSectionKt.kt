/*
 * A collapsible Compose section for unscheduled visits, where the caller owns the expanded flag
 * and this code only reports taps. The header row shows a count and the joined visit names, and
 * tapping it logs an analytics event before calling onHeaderClicked. When expanded, a
 * height-capped lazy list draws one row per visit, and each row logs a tap event with that visit's
 * ids before passing the item to the matching callback.
 */
package app.visitlist.views

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import analytics.AnalyticEvent
import analytics.ScreenName
import com.belvania.fieldtrials.R
import app.visitlist.VisitListItem
import fieldtrials.ui.components.LocalAnalyticsEventSink

@Composable
internal fun UnscheduledVisitsSection(
  expanded: Boolean,
  visitsList: List<VisitListItem>,
  onHeaderClicked: () -> Unit,
  onClick: (VisitListItem) -> Unit,
  onListItemActionClick: (VisitListItem) -> Unit,
) {
  // The sink is read once per composition from the composition local, and every click lambda below
  // captures it, so all events go to the sink provided by the enclosing tree.
  val analyticsEventSink = LocalAnalyticsEventSink.current
  Column(modifier = Modifier.fillMaxWidth()) {
    Row(
      modifier =
        Modifier.fillMaxWidth()
          .clickable {
            // isExpanded records the state before the toggle: tapping a closed section logs false
            // even though the parent is about to open it.
            analyticsEventSink.trackEvent(
              AnalyticEvent.TapEvent(
                screenName = ScreenName.MAIN_VISIT_LIST,
                elementName = "unscheduled_section_header",
                parameters = mutableMapOf<String, Any?>("isExpanded" to expanded)
              )
            )
            // The section keeps no state of its own, so it only redraws open or closed when the
            // caller passes a new expanded value.
            onHeaderClicked()
          }
          .padding(horizontal = 16.dp, vertical = 8.dp),
      verticalAlignment = Alignment.CenterVertically
    ) {
      // Weight 1 gives the text column all the width left after the icon, so a long name line is
      // ellipsized rather than pushing the arrow off the row.
      Column(modifier = Modifier.weight(1f)) {
        Text(
          text = stringResource(R.string.visit_list_unscheduled_item, visitsList.size),
          fontSize = MaterialTheme.typography.titleMedium.fontSize
        )
        // Names are joined into one line, so visits A and B show as "A, B", and an empty list
        // shows an empty line.
        Text(
          text = visitsList.joinToString(", ") { it.visitName },
          fontSize = MaterialTheme.typography.bodySmall.fontSize,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis
        )
      }
      // The arrow is rotated 180 degrees while expanded and drawn unrotated while collapsed.
      Icon(
        painter = painterResource(R.drawable.ic_dropdown_arrow),
        contentDescription = null,
        modifier = if (expanded) Modifier.rotate(180f) else Modifier
      )
    }
    HorizontalDivider()
    if (expanded) {
      // The list grows with its rows up to 200dp, and past that height it scrolls inside itself.
      LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 200.dp)) {
        // params is built once per item and shared by both handlers below, so both tap events
        // carry the same ids, with allVisitIds joined by commas and no spaces.
        items(visitsList) { item ->
          val params =
            mutableMapOf<String, Any?>(
              "trial_id" to item.statusColor,
              "scheduled_visit_id" to item.firstVisitId,
              "visit_ids" to item.allVisitIds.joinToString(",")
            )

          UnscheduledVisitItemView(
            isLast = item.isHighlighted,
            visitName = item.visitName,
            trialName = item.statusText,
            isEnabled = item.isEditable,
            onClick = {
              analyticsEventSink.trackEvent(
                AnalyticEvent.TapEvent(
                  screenName = ScreenName.MAIN_VISIT_LIST,
                  elementName = "unscheduled_visit_list_item",
                  parameters = params
                )
              )

              onClick(item)
            },
            onListItemActionClick = {
              analyticsEventSink.trackEvent(
                AnalyticEvent.TapEvent(
                  screenName = ScreenName.MAIN_VISIT_LIST,
                  elementName = "unscheduled_visit_list_item_action",
                  parameters = params
                )
              )

              onListItemActionClick(item)
            }
          )
        }
      }
      // The closing divider is drawn only while the list is shown.
      HorizontalDivider(modifier = Modifier.padding(top = 8.dp))
    }
  }
}
