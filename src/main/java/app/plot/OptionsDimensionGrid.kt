/*
 * Gives one dimension cell per non-site dataset dimension meta, in list order. Each cell's label
 * is the meta name, and its options are sorted by sort key. An index outside the list is logged as
 * an error and treated as a cell with no label, no options and no editing.
 */
package app.plot

import app.dataset.dimension.DatasetDimensionMeta2
import app.dataset.dimension.FieldDescriptor
import co.touchlab.kermit.Logger
import co.touchlab.kermit.Severity

class OptionsDimensionGrid(
    private val editable: Boolean,
    private val dimensionOptionsPerDatasetDimensionMetaId: Map<Int, List<FieldDescriptor>>,
    datasetDimensionMetas: List<DatasetDimensionMeta2>,
    siteId: String
) : DimensionGridModel(datasetDimensionMetas, siteId) {

    private fun getDimensionMetaAt(index: Int): DatasetDimensionMeta2? {
        if (index in 0..<nonSiteMetas.size) {
            return nonSiteMetas[index]
        }
        val logger = Logger
        val exception = IndexOutOfBoundsException("index: $index, size: ${nonSiteMetas.size}")
        val tag = logger.tag
        val severity = Severity.Error
        // Only logged when the configured minimum severity allows errors
        if (logger.config.minSeverity <= severity) {
            logger.processLog(severity, tag, exception, "index out of bound")
        }
        return null
    }

    override fun getCellCount(): Int = nonSiteMetas.size

    override fun isEditable(index: Int): Boolean {
        // True only when the grid is editable and the meta is known and not a replication. An
        // unknown index compares null to false and so gives false.
        return getDimensionMetaAt(index)?.dimensionMetaValue?.isReplication == false && editable
    }

    override fun getOptions(index: Int): List<FieldDescriptor> {
        // The meta id string is parsed to the map key; a non-numeric id or a missing entry gives
        // no options.
        return dimensionOptionsPerDatasetDimensionMetaId[getDimensionMetaAt(index)?.idValue?.toIntOrNull()]
            ?.sortedWith(OptionComparator()) ?: emptyList()
    }

    override fun getLabel(index: Int): String {
        return getDimensionMetaAt(index)?.dimensionMetaValue?.name ?: ""
    }

    class OptionComparator : Comparator<FieldDescriptor> {
        /**
         * compareValues orders null sort keys first.
         */
        override fun compare(a: FieldDescriptor, b: FieldDescriptor) =
            compareValues(a.sortKey, b.sortKey)
    }
}
