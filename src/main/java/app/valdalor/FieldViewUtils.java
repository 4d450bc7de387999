package app.valdalor;

import androidx.core.util.Consumer;

import com.belvania.fieldtrials.appbar.AppBarView;
import com.belvania.fieldtrials.backend.db.models.GeoJSONPoint;

/**
 * FieldView's default bodies, for the Java widgets that spell them out: no map views, the location
 * ignored, no app bar of their own, no state to clear.
 */
public final class FieldViewUtils {

    private FieldViewUtils() {
    }

    public static void subscribe(FieldView view, Consumer m) {
    }

    public static void showPoint(FieldView view, GeoJSONPoint position) {
    }

    public static AppBarView appBarOf(FieldView view) {
        return null;
    }

    public static void reset(FieldView view) {
    }
}
