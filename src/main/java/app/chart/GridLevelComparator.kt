/*
 * Orders grid keys so that keys of the same kind compare by their own fields in sequence, while
 * keys of different kinds fall back to a fixed rank: visit, dataset, measurement, dimension.
 */
package app.chart

import app.chart.Key.Dataset as DatasetKey
import app.chart.Key.Dimension as DimensionKey
import app.chart.Key.Measurement as MeasurementKey
import app.chart.Key.Visit as VisitKey

/**
 * Comparator that orders grid keys by hierarchy level.
 *
 * Supported types:
 * - [Key.VisitKey]
 * - [Key.DatasetKey]
 * - [Key.MeasurementKey]
 * - [Key.DimensionKey]
 */
fun Key.compareLevels(other: Key): Int =
    when {
        this is VisitKey && other is VisitKey -> index.compareTo(other.index)

        this is DatasetKey && other is DatasetKey -> {
            // Fields are tried in order until one differs; the casts hold because both sides were
            // already checked as DatasetKey.
            compareValuesBy(
                this,
                other,
                { (it as DatasetKey).hierarchyLevel },
                { (it as DatasetKey).additionalDimensions },
                { (it as DatasetKey).order },
                { (it as DatasetKey).index },
            )
        }

        this is MeasurementKey && other is MeasurementKey -> {
            // Measurements compare first by their dataset's level, extra dimensions and order,
            // then by their own order and index, so measurements of the same dataset sort
            // together.
            compareValuesBy(
                this,
                other,
                { (it as MeasurementKey).datasetHierarchyLevel },
                { (it as MeasurementKey).datasetAdditionalDimensions },
                { (it as MeasurementKey).datasetOrder },
                { (it as MeasurementKey).order },
                { (it as MeasurementKey).index },
            )
        }

        this is DimensionKey && other is DimensionKey -> {
            compareValuesBy(
                this,
                other,
                { (it as DimensionKey).dimensionMetaId },
                { (it as DimensionKey).index },
            )
        }

        else -> {
            // Mixed kinds compare by rank, so a visit (0) against a measurement (2) gives a
            // negative result and the visit comes first.
            levelRank(this).compareTo(levelRank(other))
        }
    }

private fun levelRank(key: Key): Int =
    when (key) {
        is VisitKey -> 0
        is DatasetKey -> 1
        is MeasurementKey -> 2
        is DimensionKey -> 3
    }
