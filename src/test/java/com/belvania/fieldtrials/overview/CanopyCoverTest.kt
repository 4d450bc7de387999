package com.belvania.fieldtrials.overview

import android.app.Application
import android.os.Environment
import androidx.test.core.app.ApplicationProvider
import app.canopy.fact.LocalCanopyFactSource
import app.models.EntryDimensionModel
import app.models.FactMeasurementModel
import app.models.FactMeasurementValue
import app.models.SinglePictureMeasurementValueItem
import app.trait.action.CanopyType
import app.trait.action.LocalCanopyTraitActionModel
import app.trait.action.TraitActionType
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import overview.models.ColumnKey
import overview.models.TrialPlotKey

/**
 * Issue 8, canopy cover: a plot picture's standard canopy cover (a "calculate_canopy_standard" trait action) is
 * the share of its clearly green pixels, computed by the app's LocalCanopyFactSource from the Koin graph.
 */
@RunWith(RobolectricTestRunner::class)
class CanopyCoverTest {

    private val source: LocalCanopyFactSource get() = KoinJavaComponent.get(LocalCanopyFactSource::class.java)
    private val action = LocalCanopyTraitActionModel(1, TraitActionType.STANDARD_CANOPY, "on_change", 403, 406, 101)

    private fun job(pictureName: String) = source.createFact(
        101, "f-1", ColumnKey("v-1", 201, 0, 403, emptySet()),
        TrialPlotKey(listOf(EntryDimensionModel(1, 1, "d-site-1")), "p-101"),
        FactMeasurementModel(null, 403, 0, FactMeasurementValue.PictureValueModel(SinglePictureMeasurementValueItem(pictureName, null), false)),
        406, 0, action,
    )

    @Test
    fun `the canopy cover of a picture is its share of green pixels, into the target trait`() {
        // 4 x 2 pixels: three leaf green, the rest soil brown, sky blue and grey.
        val picture = BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB)
        val colours = intArrayOf(0x2E8B22, 0x228B22, 0x32CD32, 0x8B5A2B, 0x87CEEB, 0x808080, 0x7A5230, 0x6B4226)
        colours.forEachIndexed { i, rgb -> picture.setRGB(i % 4, i / 4, rgb) }
        val documents = ApplicationProvider.getApplicationContext<Application>().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)!!
        ImageIO.write(picture, "png", File(documents.apply { mkdirs() }, "plot-101.png"))

        val job = job("plot-101.png")
        assertEquals(CanopyType.LOCAL_CANOPY, job.analysisType)
        assertEquals(406, job.columnKey.brameTorId)
        assertEquals(3.0 / 8, runBlocking { source.calculate(job) }.ratio, 1e-9)
    }
}
