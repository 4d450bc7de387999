/*
 * Builds a draft plot at a given range and column of a trial layout from user inputs, saves it and
 * places it in the layout. The plot getter assembles the record, and create persists it, reloads
 * layout dimensions, adds it to the grid and reports through onChange. Dimension values come
 * either from a treatment plus that treatment's fixed dimensions, or from one input per visible
 * meta.
 */
package com.belvania.fieldtrials.createplot

import androidx.core.util.Consumer
import com.elberix.evrivel.quicktrialscore.plot.PlotCreationDataProvider
import com.elberix.evrivel.quicktrialscore.plot.TreatmentPlotCreationDataProvider
import com.elberix.evrivel.quicktrialscore.plot.TrialPlotDetailsProvider
import com.belvania.fieldtrials.backend.db.models.DatasetDimensionMeta
import com.belvania.fieldtrials.backend.db.models.Plot
import com.belvania.fieldtrials.backend.db.models.Treatment
import com.belvania.fieldtrials.backend.db.models.Trial
import com.belvania.fieldtrials.overview.plotslayout.PlotsLayoutModel
import com.belvania.fieldtrials.utils.Dao
import com.belvania.fieldtrials.utils.StringUtils
import java.util.Date
import java.util.UUID

internal class PlotCreator(private val layout: PlotsLayoutModel,
                           private val plotCreationDataProvider: PlotCreationDataProvider,
                           private val trialPlotDetailsProvider: TrialPlotDetailsProvider,
                           private val range: Int,
                           private val column: Int,
                           private val siteDatasetDimensionMeta: DatasetDimensionMeta) {
    /**
     * Set to true when create starts. It goes back to false only if the layout is not loading when
     * the add callback runs, and otherwise it stays true and onChange is not called.
     */
    var saving: Boolean = false
        private set

    fun create(onChange: Consumer<Boolean?>) {
        saving = true

        // The getter builds a new Plot with fresh ids on every read, so it is read once and the
        // same object is both saved and added.
        val plot = plot

        // The first lambda saves the plot and refreshes the layout's dimensions, and the second
        // places the plot in its grid cell.
        Dao.plot.runThrowing({
                                      Dao.plot.create(plot)
                                      layout.reloadDimensions()
                                  },
                                  {
                                      layout.add(plot, range, column) {
                                          if (!layout.isLoading) {
                                              saving = false
                                              onChange.accept(true)
                                          }
                                      }
                                  })
    }

    private val plot: Plot
        get() {
            val plot = Plot()
            plot.id = StringUtils.uuid()
            plot.dataset = null

            // A Trial holding only the layout's trial id is enough to reference it.
            val trial = Trial()
            trial.id = layout.trial.id
            plot.trial = trial

            plot.referenceDimId = StringUtils.uuid()
            // The name is trimmed of spaces and control characters, number stays 0 and state is
            // draft.
            plot.name = plotCreationDataProvider.name.trim { it <= ' ' }
            plot.customName = true
            plot.number = 0
            plot.rangePosition = range
            plot.columnPosition = column
            plot.customerPlot = true
            plot.state = "draft"
            plot.deleted = false
            plot.historyId = UUID.randomUUID()
            plot.timestamp = Date()

            // The site dimension is set only when the layout has a site.
            if (layout.siteId != null) {
                plot.setDimension(siteDatasetDimensionMeta, layout.siteId)
            }
            if(plotCreationDataProvider is TreatmentPlotCreationDataProvider) {
                val treatment = Treatment()
                // Input 0 supplies the treatment's id and name, and a missing name becomes an
                // empty string.
                treatment.id = plotCreationDataProvider.getInputValue(0).value?.idValue
                treatment.name = plotCreationDataProvider.getInputValue(0).value?.nameValue ?: ""

                plot.treatment = treatment

                // input 0 holds the treatment, the remaining inputs follow the visible metas
                var i = 0
                // With visible metas [A, B], A takes input 1 and B takes input 2.
                for(descriptor in plotCreationDataProvider.getVisibleNonTreatmentDatasetDimensionMetas()) {
                    i++
                    plot.setDimension(descriptor as DatasetDimensionMeta, plotCreationDataProvider.getInputValue(i).value?.idValue)
                }
                // The chosen treatment's fixed dimensions are applied after the inputs, and
                // entries for other treatments are skipped. A meta id absent from
                // idToDatasetDimensionMeta makes the cast fail.
                add@ for (treatmentDimensionModel in trialPlotDetailsProvider.getTreatmentDimensions()) {
                    if (treatmentDimensionModel.treatmentId != plot.treatment.id) continue@add
                    plot.setDimension(
                        trialPlotDetailsProvider.idToDatasetDimensionMeta[treatmentDimensionModel.datasetDimensionMetaId] as DatasetDimensionMeta,
                        treatmentDimensionModel.dimensionId)
                }
            } else {
                val ignoredDimensionsIds = plotCreationDataProvider.getVisibleDatasetDimensionMetas().map { (it as DatasetDimensionMeta).dimensions }.flatMap { it.map { it.id } }.toSet()
                var i = 0
                // Without a treatment, input i maps to visible meta i starting at 0, and a missing
                // value becomes an empty string rather than null.
                plotCreationDataProvider.getVisibleDatasetDimensionMetas().forEach {
                    plot.setDimension(it as DatasetDimensionMeta, plotCreationDataProvider.getInputValue(i).value?.idValue ?: "")
                    i++
                }
            }

            return plot
        }
}
