/*
 * Adapts one MultiPicture, taken from a MeasurementEditor host at construction, to the
 * PictureEditor.PictureSource contract. Reads go straight to the MultiPicture's existing items.
 * Each write (append a file, set a comment, remove an item) changes the MultiPicture, reports a
 * task event to the injected analytics sink, and then hands the whole picture back to the host as
 * a fact measurement value with the given location.
 */
package app.picture;

import kotlin.Lazy;

import org.koin.java.KoinJavaComponent;

import analytics.AnalyticEvent;
import analytics.AnalyticsEventSink;

import com.belvania.fieldtrials.backend.db.models.GeoJSONPoint;
import com.belvania.fieldtrials.backend.db.models.MultiPicture;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class MultiPictureItemList implements PictureEditor.PictureSource {
  /**
   * Koin-injected sink, resolved on the first getValue call and reused afterwards.
   */
  private final Lazy eventBus = KoinJavaComponent.inject(AnalyticsEventSink.class);
  private final MeasurementEditor host;
  private final MultiPicture multiPicture;

  public MultiPictureItemList(MeasurementEditor multiPictureHost) {
    this.host = multiPictureHost;
    this.multiPicture = multiPictureHost.getMultiPicture();
  }

  @Override // app.picture.PictureEditor.PictureSource
  public String getCommentAt(int i) {
    List existingItems = this.multiPicture.existingItems();
    // An index past the end yields null, which the next line turns into an empty string.
    String comment = i >= existingItems.size() ? null : ((MultiPicture.MultiPictureItem) existingItems.get(i)).comment;
    return comment == null ? "" : comment;
  }

  @Override // app.picture.PictureEditor.PictureSource
  public void setFileAt(final int i, final File file, GeoJSONPoint geoJSONPoint) {
    // Only a negative index appends a new item named after the file; a non-negative index changes
    // nothing and sends no event or save.
    if (i < 0) {
      this.multiPicture.add(file.getName());
      ((analytics.AnalyticsEventSink) this.eventBus.getValue()).trackEvent(new AnalyticEvent.TaskEvent("multi_picture_set_picture", new HashMap() {
        {
          put("idx", Integer.valueOf(i));
          put("file_name", file.getName());
        }
      }));
      // The full MultiPicture is saved after every change, not just the new item.
      this.host.saveValue(this.multiPicture.asFactMeasurementValue(), geoJSONPoint);
    }
  }

  @Override // app.picture.PictureEditor.PictureSource
  public void setCommentAt(final int i, String comment, GeoJSONPoint geoJSONPoint) {
    this.multiPicture.setComment(i, comment);
    ((analytics.AnalyticsEventSink) this.eventBus.getValue()).trackEvent(new AnalyticEvent.TaskEvent("multi_picture_set_comment", new HashMap() {
      {
        put("idx", Integer.valueOf(i));
      }
    }));
    this.host.saveValue(this.multiPicture.asFactMeasurementValue(), geoJSONPoint);
  }

  @Override // app.picture.PictureEditor.PictureSource
  public int count() {
    // Never below 1, so an empty picture still reports one slot: 0 items gives 1, and 3 items
    // gives 3.
    return Math.max(1, this.multiPicture.existingItems().size());
  }

  @Override // app.picture.PictureEditor.PictureSource
  public void removeAt(final int i, GeoJSONPoint geoJSONPoint) {
    this.multiPicture.remove(i);
    ((analytics.AnalyticsEventSink) this.eventBus.getValue()).trackEvent(new AnalyticEvent.TaskEvent("multi_picture_remove_picture", new HashMap() {
      {
        put("idx", Integer.valueOf(i));
      }
    }));
    this.host.saveValue(this.multiPicture.asFactMeasurementValue(), geoJSONPoint);
  }

  @Override // app.picture.PictureEditor.PictureSource
  public boolean hasFileAt(int i) {
    List existingItems = this.multiPicture.existingItems();
    // True only for an in-range index whose item name is neither null nor empty.
    return i >= 0 && i < existingItems.size() && !android.text.TextUtils.isEmpty(((MultiPicture.MultiPictureItem) existingItems.get(i)).name);
  }

  @Override // app.picture.PictureEditor.PictureSource
  public String getFileNameAt(int i) {
    List existingItems = this.multiPicture.existingItems();
    if (i >= existingItems.size()) {
      return null;
    }
    return ((MultiPicture.MultiPictureItem) existingItems.get(i)).name;
  }

  @Override // app.picture.PictureEditor.PictureSource
  public boolean hasPictureAt(int i) {
    // True for any negative index, the same value that setFileAt treats as append.
    return i < 0;
  }
}
