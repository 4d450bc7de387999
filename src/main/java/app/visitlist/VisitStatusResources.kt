package app.visitlist

import app.trial4.VisitListItem.VisitAction
import com.belvania.fieldtrials.R

object VisitStatusResources {
  /**
   * The when has no else branch, so a new VisitAction subtype will not compile until it is given a
   * label here.
   */
  fun VisitAction.getStatusLabelResId() =
    when (this) {
      is VisitAction.DeleteAction -> R.string.active_trial_screen_item_context_menu_delete
      is VisitAction.MarkCompletedAction -> R.string.visit_history_context_menu_mark_as_completed
      is VisitAction.MarkNotCompletedAction -> R.string.visit_history_context_menu_mark_as_not_completed
      is VisitAction.HighlightTrialAction -> R.string.map_filter_label_for_trial
      is VisitAction.HighlightSiteAction -> R.string.map_filter_label_for_site
      is VisitAction.HighlightVisitTypeAndTrialAction -> R.string.map_filter_label_for_plan
      is VisitAction.NavigateToSiteAction -> R.string.map_navigate_to_site
    }
}
