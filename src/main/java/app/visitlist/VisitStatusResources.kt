/*
 * Maps each visit action to the string resource that is shown for it.
 */
package app.visitlist

import app.trial4.VisitListItem.VisitAction
import com.belvania.fieldtrials.R

object VisitStatusResources {
  /**
   * The when is an expression over the VisitAction subtypes with no else branch, so a new subtype
   * fails to compile until it is given a label here.
   */
  fun VisitAction.getStatusLabelResId() =
    when (this) {
      is VisitAction.Delete -> R.string.active_trial_screen_item_context_menu_delete
      is VisitAction.MarkCompleted -> R.string.visit_history_context_menu_mark_as_completed
      is VisitAction.MarkNotCompleted -> R.string.visit_history_context_menu_mark_as_not_completed
      is VisitAction.HighlightTrial -> R.string.map_filter_label_for_trial
      is VisitAction.HighlightSite -> R.string.map_filter_label_for_site
      is VisitAction.HighlightVisitTypeAndTrial -> R.string.map_filter_label_for_plan
      is VisitAction.NavigateToSite -> R.string.map_navigate_to_site
    }
}
