package app.valdalor

import android.widget.ImageButton
import androidx.core.util.Consumer
import app.picture.MeasurementEditor
import com.belvania.fieldtrials.appbar.AppBarView
import com.belvania.fieldtrials.backend.db.models.GeoJSONPoint

/**
 * One input widget of the observation editor (ObservationEditView): it shows a MeasurementEditor
 * and hands the user's input to the ObservationEditPresenter.
 */
interface FieldView {

    fun setCallback(listener: ObservationEditPresenter)

    fun bind(item: MeasurementEditor)

    /**
     * The button shown for optional observations; null when the widget has none.
     */
    val actionButton: ImageButton?

    /**
     * The confirm button; null when the widget has none.
     */
    val secondaryButton: ImageButton?

    /**
     * Called with the map views the widget holds; the default holds none.
     */
    fun useMap(m: Consumer<*>) {
    }

    /**
     * The current location, given when the widget is shown; the default ignores it.
     */
    fun showPoint(position: GeoJSONPoint?) {
    }

    /**
     * The widget's own app bar, null when it uses the screen's.
     */
    val appBar: AppBarView?
        get() = null

    /**
     * Called when the widget is taken off the screen; the default keeps no state to clear.
     */
    fun reset() {
    }
}
