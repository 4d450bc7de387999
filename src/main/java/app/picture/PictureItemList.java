/*
 * Keeps a local list of ExtraModel records for one cell of a TrialDataController and serves it to
 * PictureEditor through PictureEditor.PictureSource. The static create method loads the cell's
 * extras and, when there are none, seeds one built fact, so a fresh list holds at least one entry.
 * Each edit swaps in a copy of the ExtraModel with one or two fields changed. It then forwards the
 * change to the host by cell index and item position, so the host's records follow the local list.
 */
package app.picture;

import kotlin.Lazy;

import org.koin.java.KoinJavaComponent;

import app.models.ExtraModel;
import app.trial.TrialDataController;

import analytics.AnalyticEvent;
import analytics.AnalyticsEventSink;

import com.belvania.fieldtrials.backend.db.models.GeoJSONPoint;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PictureItemList implements PictureEditor.PictureSource {
  private final Lazy eventBus = KoinJavaComponent.inject(AnalyticsEventSink.class);
  private final TrialDataController host;
  private final int index;
  /**
   * Local mirror of the cell's extras; positions here are the item indexes passed to the host.
   */
  private final List items = new ArrayList();

  /**
   * Package-private; create builds and fills the list before wrapping it in a PictureEditor.
   */
  PictureItemList(TrialDataController trialDataController, int i) {
    this.host = trialDataController;
    this.index = i;
  }

  public static PictureEditor create(TrialDataController trialDataController, int i) {
    PictureItemList pictureItemList = new PictureItemList(trialDataController, i);
    pictureItemList.items.addAll(trialDataController.getExtrasForCell(i));
    if (pictureItemList.items.isEmpty()) {
      pictureItemList.items.add(trialDataController.buildCellFact(i, null));
    }
    return new PictureEditor(trialDataController, i, pictureItemList);
  }

  @Override // app.picture.PictureEditor.PictureSource
  public String getCommentAt(int i) {
    String comment = ((ExtraModel) this.items.get(i)).getComment();
    return comment == null ? "" : comment;
  }

  @Override // app.picture.PictureEditor.PictureSource
  public void setFileAt(int i, File file, GeoJSONPoint geoJSONPoint) {
    Integer targetIndex;
    ExtraModel extraModel = null;
    // A negative index means the file goes into the first entry without a filename, or else into a
    // new appended entry.
    if (i < 0) {
      int slot = 0;
      // Example: filenames [a.jpg, null, c.jpg] stop at slot 1, while [a.jpg, c.jpg] finish with
      // no match and fall through to append.
      while (true) {
        if (slot >= this.items.size()) {
          extraModel = null;
          targetIndex = null;
          break;
        } else if (((ExtraModel) this.items.get(slot)).getFilename() == null) {
          extraModel = (ExtraModel) this.items.get(slot);
          targetIndex = Integer.valueOf(slot);
          break;
        } else {
          slot++;
        }
      }
      // With no free slot, the target is the next position and a new fact is built, carrying the
      // location when one is given.
      if (extraModel == null) {
        targetIndex = Integer.valueOf(this.items.size());
        extraModel = this.host.buildCellFact(this.index, geoJSONPoint == null ? null : geoJSONPoint.toFactLocationModel());
      }
    } else {
      extraModel = (ExtraModel) this.items.get(i);
      targetIndex = Integer.valueOf(i);
    }
    // The copy takes the file's name and a null url; every other field is kept.
    ExtraModel copy = extraModel.copy(extraModel.getId(), extraModel.getTimestamp(), extraModel.getCreatedTimestamp(), extraModel.getLatitude(), extraModel.getLongitude(), extraModel.getAltitude(), extraModel.getHorizontalAccuracy(), extraModel.getVerticalAccuracy(), extraModel.getLocationValidUntil(), extraModel.getUpdatedAttributes(), file.getName(), null, extraModel.getComment(), extraModel.getState(), extraModel.isCreatedLocally(), extraModel.isDeleted(), extraModel.isUploaded(), extraModel.getHistoryId(), extraModel.getReferenceDimensionId(), extraModel.getVisitId(), extraModel.getDatasetId(), extraModel.getBrameTorId(), extraModel.getFactId(), extraModel.getDimensions());
    // Replaces an existing position, or appends when the target equals the list size.
    if (targetIndex.intValue() < this.items.size()) {
      this.items.set(targetIndex.intValue(), copy);
    } else {
      this.items.add(copy);
    }
    // The host is given the same position, so its extras stay aligned with the local list.
    this.host.addFileExtra(this.index, targetIndex.intValue(), file.getName(), geoJSONPoint != null ? geoJSONPoint.toFactLocationModel() : null);
  }

  @Override // app.picture.PictureEditor.PictureSource
  public void setCommentAt(int i, String comment, GeoJSONPoint geoJSONPoint) {
    ExtraModel extraModel = (ExtraModel) this.items.get(i);
    // Only the comment changes; filename and url are kept.
    ExtraModel copy = extraModel.copy(extraModel.getId(), extraModel.getTimestamp(), extraModel.getCreatedTimestamp(), extraModel.getLatitude(), extraModel.getLongitude(), extraModel.getAltitude(), extraModel.getHorizontalAccuracy(), extraModel.getVerticalAccuracy(), extraModel.getLocationValidUntil(), extraModel.getUpdatedAttributes(), extraModel.getFilename(), extraModel.getUrl(), comment, extraModel.getState(), extraModel.isCreatedLocally(), extraModel.isDeleted(), extraModel.isUploaded(), extraModel.getHistoryId(), extraModel.getReferenceDimensionId(), extraModel.getVisitId(), extraModel.getDatasetId(), extraModel.getBrameTorId(), extraModel.getFactId(), extraModel.getDimensions());
    this.items.set(i, copy);
    this.host.setCellComment(this.index, i, comment, geoJSONPoint == null ? null : geoJSONPoint.toFactLocationModel());
  }

  @Override // app.picture.PictureEditor.PictureSource
  public int count() {
    return this.items.size();
  }

  @Override // app.picture.PictureEditor.PictureSource
  public void removeAt(final int i, GeoJSONPoint geoJSONPoint) {
    ExtraModel extraModel = (ExtraModel) this.items.get(i);
    // Position 0 is never removed; its filename and url are cleared instead, so the list keeps a
    // first entry after removal.
    if (i > 0) {
      this.items.remove(i);
    } else {
      ExtraModel copy = extraModel.copy(extraModel.getId(), extraModel.getTimestamp(), extraModel.getCreatedTimestamp(), extraModel.getLatitude(), extraModel.getLongitude(), extraModel.getAltitude(), extraModel.getHorizontalAccuracy(), extraModel.getVerticalAccuracy(), extraModel.getLocationValidUntil(), extraModel.getUpdatedAttributes(), null, null, extraModel.getComment(), extraModel.getState(), extraModel.isCreatedLocally(), extraModel.isDeleted(), extraModel.isUploaded(), extraModel.getHistoryId(), extraModel.getReferenceDimensionId(), extraModel.getVisitId(), extraModel.getDatasetId(), extraModel.getBrameTorId(), extraModel.getFactId(), extraModel.getDimensions());
      this.items.set(0, copy);
    }
    // While the host is submitting, only the local list changes; no event is tracked and
    // applyExtra is not called.
    if (!this.host.isSubmitting()) {
      ((analytics.AnalyticsEventSink) this.eventBus.getValue()).trackEvent(new AnalyticEvent.TaskEvent("extra_remove_picture", new HashMap() {
        {
          put("idx", Integer.valueOf(i));
        }
      }));
      this.host.applyExtra(this.index, i, geoJSONPoint == null ? null : geoJSONPoint.toFactLocationModel());
    }
  }

  @Override // app.picture.PictureEditor.PictureSource
  public boolean hasFileAt(int i) {
    // True for every index, so each entry is treated as holding both a file and a picture.
    return true;
  }

  @Override // app.picture.PictureEditor.PictureSource
  public String getFileNameAt(int i) {
    return ((ExtraModel) this.items.get(i)).getFilename();
  }

  @Override // app.picture.PictureEditor.PictureSource
  public boolean hasPictureAt(int i) {
    return true;
  }
}
