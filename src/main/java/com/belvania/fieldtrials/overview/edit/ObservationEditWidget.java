package com.belvania.fieldtrials.overview.edit;

import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.core.util.Consumer;

import com.google.android.gms.maps.MapView;
import com.belvania.fieldtrials.appbar.AppBarView;
import com.belvania.fieldtrials.backend.db.models.GeoJSONPoint;
import com.belvania.fieldtrials.overview.edit.data.ObservationEdit;

public interface ObservationEditWidget {
  /**
   * Attaches the presenter that receives the widget's input
   */
  void attach(@NonNull ObservationEditPresenter presenter);

  /**
   * Update the data fields of the widget
   */
  void update(ObservationEdit edit);

  /**
   * Called with a location when the widget receives focus; the default ignores both.
   */
  default void focus(GeoJSONPoint location) {

  }

  /**
   * The default does nothing; the text widgets hide the keyboard here.
   */
  default void onRemove() {

  }

  /**
   * Returns a reference to the toggle help button
   */
  ImageButton showHelp();

  /**
   * Returns a reference to the confirm edit button
   */
  ImageButton confirmButton();

  /**
   * The default does nothing, for widgets that hold no map views.
   */
  default void dispatchToMapViews(Consumer<MapView> cb) {

  }

  /**
   * Returns null unless a widget overrides it.
   */
  default AppBarView customAppBar() {
    return null;
  }
}
