/*
 * Tracks picture editing for one cell: which picture is shown (visibleIndex) and which one the
 * next action applies to (targetIndex). The pictures themselves live behind the PictureSource
 * passed in. Reads and writes go to that source, edits also send analytics events through a sink
 * resolved lazily, and the two indices can be saved to and restored from a Bundle.
 */
package app.picture;

import kotlin.Lazy;

import android.os.Bundle;
import android.text.TextUtils;

import analytics.AnalyticEvent;
import analytics.AnalyticsEventSink;

import org.koin.java.KoinJavaComponent;

import app.media.FileManager;

import com.belvania.fieldtrials.backend.db.models.GeoJSONPoint;

import java.io.File;
import java.util.HashMap;

import app.trial.TrialDataController;

public class PictureEditor {

  private final TrialDataController editorService;
  private final int valueIndex;
  public int visibleIndex = 0;
  /**
   * -2 means no target. isTargetSet treats -1 and above as set, while removePicture skips any
   * negative target and setPicture reports true for one.
   */
  private int targetIndex = -2;
  private final Lazy<AnalyticsEventSink> eventBus;
  private final PictureSource pictureSource;

  public PictureEditor(TrialDataController editorService, int valueIndex, PictureSource pictureSource) {
    this.eventBus = KoinJavaComponent.inject(AnalyticsEventSink.class);
    this.editorService = editorService;
    this.valueIndex = valueIndex;
    this.pictureSource = pictureSource;
  }

  /**
   * A positive target counts as a picture, target 0 counts only when slot 0 has a file name, and
   * negative targets never count.
   */
  public boolean hasPicture() {
    return targetIndex > 0 || (targetIndex == 0 && !TextUtils.isEmpty(pictureSource.getFileNameAt(0)));
  }

  public boolean hasFileAt(int index) {
    return pictureSource.hasFileAt(index);
  }

  public boolean hasTargetFile() {
    return pictureSource.hasPictureAt(targetIndex);
  }

  public String getComment(int targetIndex) {
    return pictureSource.getCommentAt(targetIndex);
  }

  public int countPictures() { // includes empty ones
    return pictureSource.count();
  }

  /**
   * Counts the slots that have a file name: three slots with one empty give 2.
   */
  public int countNonEmpty() {
    int total = countPictures();
    int count = total;
    for (int i = 0; i < total; i++) {
      if (TextUtils.isEmpty(pictureSource.getFileNameAt(i))) {
        count--;
      }
    }
    return count;
  }

  public boolean isTargetSet() {
    return targetIndex > -2;
  }

  public File getFileAt(int index) {
    String fileName = pictureSource.getFileNameAt(index);
    if (TextUtils.isEmpty(fileName)) return null;
    return FileManager.getInstance().pictureFile(fileName);
  }

  public int getMinIndex() {
    return editorService.getCellFlagCount(valueIndex);
  }

  public int getMaxIndex() {
    return editorService.getCellWidth(valueIndex);
  }

  /**
   * True when the source holds exactly one slot, with no comment and no file name.
   */
  public boolean isEmptyPicture() {
    return pictureSource.count() == 1
        && TextUtils.isEmpty(pictureSource.getCommentAt(0))
        && TextUtils.isEmpty(pictureSource.getFileNameAt(0));
  }

  /**
   * index counts only non-empty slots. With names "a", "", "b", index 1 passes "a" and the empty
   * slot, then returns the file of slot 2; an index past the end gives null.
   */
  public File getFileByIndex(int index) {
    int count = countPictures();
    for (int i = 0; i < count; i++) {
      if (TextUtils.isEmpty(pictureSource.getFileNameAt(i))) continue;
      if (index == 0) return getFileAt(i);
      index--;
    }
    return null;
  }

  public void removePicture(GeoJSONPoint dp) {
    if (targetIndex < 0) return;
    eventBus.getValue().trackEvent(new AnalyticEvent.TaskEvent("picture_edit_remove_picture", new HashMap<String, Object>() {{
      put("idx", targetIndex);
    }}));
    pictureSource.removeAt(targetIndex, dp);
  }

  /**
   * The defaults match the fields' initial values, so a bundle without these keys gives visible
   * index 0 and no target.
   */
  public void restoreState(Bundle savedInstanceState) {
    visibleIndex = savedInstanceState.getInt("PictureEdit.visibleIdx", 0);
    targetIndex = savedInstanceState.getInt("PictureEdit.actionsTargetIdx", -2);
  }

  public void saveState(Bundle outState) {
    outState.putInt("PictureEdit.visibleIdx", visibleIndex);
    outState.putInt("PictureEdit.actionsTargetIdx", targetIndex);
  }

  /**
   * An unchanged comment sends no event and makes no write.
   */
  public void setComment(int index, String comment, GeoJSONPoint dp) {
    if (getComment(index).equals(comment)) return;
    eventBus.getValue().trackEvent(new AnalyticEvent.TaskEvent("picture_edit_set_comment", new HashMap<String, Object>() {{
      put("idx", index);
    }}));
    pictureSource.setCommentAt(index, comment, dp);
  }

  /**
   * Returns true when the target passed to the source was negative.
   */
  public boolean setPicture(File file, GeoJSONPoint dp) {
    eventBus.getValue().trackEvent(new AnalyticEvent.TaskEvent("picture_edit_set_picture", new HashMap<String, Object>() {{
      put("file_name", file.getName());
    }}));
    pictureSource.setFileAt(targetIndex, file, dp);
    return targetIndex < 0;
  }

  public void setTargetIndex(int index) {
    this.targetIndex = index;
  }

  public boolean isEditable() {
    return editorService.isNotLocked();
  }

  public void clearTarget() {
    targetIndex = -2;
  }

  public interface PictureSource {
    boolean hasFileAt(int index);
    String getCommentAt(int index);
    int count();
    String getFileNameAt(int index);
    boolean hasPictureAt(int targetIndex);
    void removeAt(int targetIndex, GeoJSONPoint dp);
    void setCommentAt(int targetIndex, String comment, GeoJSONPoint dp);
    void setFileAt(int targetIndex, File file, GeoJSONPoint dp);
  }

}
