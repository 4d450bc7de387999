/*
 * Display wrapper around a domain visit item, holding precomputed state: highlight, date position,
 * banner time, a live measurement count, a count state and the allowed actions. Every derived
 * property is a getter that reads data again on each access, so nothing is cached. Equality and
 * hashing cover only the seven constructor values; the derived getters follow from data and are
 * left out.
 */
package app.visitlist

import app.chart.DataState
import app.trial4.CountState
import app.trial4.DateViewType
import app.trial4.IdValuePair
import com.google.android.gms.maps.model.LatLng
import java.util.Date
import kotlinx.coroutines.flow.StateFlow

class VisitListItem(
  val data: app.trial4.VisitListItem,
  val isHighlighted: Boolean,
  val dateViewType: DateViewType,
  val dateBanner: Long?,
  val measurementCount: StateFlow<DataState<String?>>,
  val countState: CountState,
  val visitOptions: List<app.trial4.VisitListItem.VisitAction>,
) {
  val source get() = data.date
  val visitPriority get() = data.scheduledVisit.order
  val visitName get() = data.scheduledVisit.name
  val visitCount get() = data.sites.size
  val firstVisitId get() = data.sites.firstOrNull()?.id
  /**
   * Gives a map point only when the first site has both a latitude and a longitude; with no sites
   * or a missing coordinate it yields null.
   */
  val firstLocation get() = run {
    val now = Date().time

    data.sites.firstOrNull()?.latitude?.let { lat ->
      data.sites.firstOrNull()?.longitude?.let { lng ->
        LatLng(lat, lng)
      }
    }
  }
  val visitLabels get() = data.sites.joinToString(", ") { it.name }
  val statusColor get() = data.trialModel.id
  val statusText get() = data.trialModel.name
  /**
   * Throws NoSuchElementException when actualVisits is empty, and mainVisit does the same.
   */
  val mainVisitId get() = data.actualVisits.first().id
  val allVisitIds get() = data.actualVisits.map { it.id }
  val mainVisit get() = data.actualVisits.first()
  /**
   * Appends the maximum visit count for scheduled visits only: name "Soil" with maxVisitsCount 3
   * gives "Soil (3x)", while a null count leaves the name bare.
   */
  val titleText get() = run {
    val repeatedName = data.scheduledVisit.name
    val repeatedLabel = data.scheduledVisit.maxVisitsCount

    repeatedName + if (data.isScheduledVisit && repeatedLabel != null) " (${repeatedLabel}x)" else ""
  }
  val visitOptionItems get() = data.sites.map { site ->
    IdValuePair(site.id, site.name)
  }
  val isEditable get() = data.isActionable
  /**
   * True only when the scheduled visit has no minimum, meaning minVisitsCount is exactly zero.
   */
  val isSkippable get() = data.scheduledVisit.minVisitsCount == 0
  val isRepeated get() = data.isScheduledVisit

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is VisitListItem) return false

    if (data != other.data) return false
    if (isHighlighted != other.isHighlighted) return false
    if (dateViewType != other.dateViewType) return false
    if (dateBanner != other.dateBanner) return false
    // Compares the flow objects themselves, not their current values.
    if (measurementCount != other.measurementCount) return false
    if (countState != other.countState) return false
    if (visitOptions != other.visitOptions) return false

    return true
  }

  override fun hashCode(): Int {
    var result = data.hashCode()
    result = 31 * result + isHighlighted.hashCode()
    result = 31 * result + dateViewType.hashCode()
    result = 31 * result + (dateBanner?.hashCode() ?: 0)
    result = 31 * result + measurementCount.hashCode()
    result = 31 * result + countState.hashCode()
    result = 31 * result + visitOptions.hashCode()
    return result
  }

  override fun toString(): String {
    return "VisitListItem(data=$data, isHighlighted=$isHighlighted, dateViewType=$dateViewType, dateBanner=$dateBanner, measurementCount=$measurementCount, countState=$countState, visitOptions=$visitOptions)"
  }
}
