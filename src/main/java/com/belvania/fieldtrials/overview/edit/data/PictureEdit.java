/*
 * Wraps a PictureEditData source of indexed comment and picture entries for one overview cell, and
 * adds image counting, lookup of picture files, a single action target and analytics logging on
 * edits. Reads and writes go to the data source by absolute entry index, while nthImage counts
 * only entries that have a filename. setTarget must pick an entry before the target-based calls
 * act on it: canDeleteTarget, canEditTargetPicture, setPicture and removePicture. save and restore
 * carry visibleIdx and the target across a Bundle.
 */
package com.belvania.fieldtrials.overview.edit.data;

import android.os.Bundle;
import android.text.TextUtils;

import com.belvania.fieldtrials.analytics.AnalyticEvents;
import com.belvania.fieldtrials.analytics.EvriVelAnalyticsInterface;
import com.belvania.fieldtrials.backend.db.models.GeoJSONPoint;
import app.media.FileManager;
import com.belvania.fieldtrials.overview.data.OverviewData;

import java.io.File;
import java.util.HashMap;

import kotlin.Lazy;

import org.koin.java.KoinJavaComponent;

public class PictureEdit {
    /**
     * Saved and restored with the target; restore falls back to 0, its initial value.
     */
    public int visibleIdx = 0;
    private int actionsTargetIdx = -2;

    private final OverviewData overviewData;
    private final int cellIdx;
    private final PictureEditData data;


    /**
     * Resolved from Koin on the first getValue call, so no analytics lookup happens until an edit
     * is logged.
     */
    private final Lazy<EvriVelAnalyticsInterface> analytics = KoinJavaComponent.inject(EvriVelAnalyticsInterface.class);

    public interface PictureEditData {
        int count();

        String comment(int idx);

        boolean canEditComment(int idx);

        boolean canEditPicture(int idx);

        void setComment(int idx, String comment, GeoJSONPoint location);

        String filenameAt(int idx);

        void setPicture(int idx, File image, GeoJSONPoint location);

        void removePicture(int idx, GeoJSONPoint location);
    }

    public PictureEdit(OverviewData overviewData, int cellIdx, PictureEditData data) {
        this.overviewData = overviewData;
        this.cellIdx = cellIdx;
        this.data = data;
    }


    public void save(Bundle state) {
        state.putInt("PictureEdit.visibleIdx", visibleIdx);
        state.putInt("PictureEdit.actionsTargetIdx", actionsTargetIdx);
    }

    public void restore(Bundle state) {
        // The fallback values match the field initialisers, so a Bundle without these keys gives a
        // fresh state with no target.
        visibleIdx = state.getInt("PictureEdit.visibleIdx", 0);
        actionsTargetIdx = state.getInt("PictureEdit.actionsTargetIdx", -2);
    }

    public boolean showPicturesFromGallery() {
        return overviewData.showPicturesFromGallery();
    }

    public int count() {
        return data.count();
    }

    /**
     * Starts from the total entry count and subtracts each entry whose filename is null or empty;
     * for example, filenames "a", "", "b" give 3 - 1 = 2.
     */
    public int countImages() {
        int total = count();
        int count = total;

        for (int idx = 0; idx < total; idx++) {
            if (TextUtils.isEmpty(data.filenameAt(idx))) {
                count--;
            }
        }

        return count;
    }


    public String comment(int idx) {
        return data.comment(idx);
    }

    /**
     * n counts only entries with a filename, so with filenames "a", "", "b" an n of 1 skips the
     * empty entry and returns the file for "b". Returns null when n is negative or not below the
     * image count.
     */
    public File nthImage(int n) {
        int nth = n;
        int count = count();

        for (int idx = 0; idx < count; idx++) {
            String imgFilename = data.filenameAt(idx);

            if (TextUtils.isEmpty(imgFilename)) {
                continue;
            }

            if (nth == 0) {
                return imageAtAbsolutePosition(idx);
            }

            nth--;
        }

        return null;
    }
    public File imageAtAbsolutePosition(int idx) {
        String fileName = data.filenameAt(idx);

        if (TextUtils.isEmpty(fileName)) {
            return null;
        }

        return FileManager.getInstance().pictureFile(fileName);
    }

    /**
     * True only when there is exactly one entry and both its comment and filename are empty; zero
     * entries give false.
     */
    public boolean isEmpty() {
        return (data.count() == 1
                && TextUtils.isEmpty(data.comment(0))
                && TextUtils.isEmpty(data.filenameAt(0)));
    }

    public int imgHeight() {
        return overviewData.dataset(cellIdx).imageResolutionHeight;
    }
    public int imgWidth() {
        return overviewData.dataset(cellIdx).imageResolutionWidth;
    }

    // stores current target for comment/image actions; -2 means no target
    public void setTarget(int idx) { this.actionsTargetIdx = idx; }
    public void unsetTarget() { this.actionsTargetIdx = -2; }
    public boolean hasTarget() { return actionsTargetIdx > -2; }
    /**
     * A positive target can always be deleted, but entry 0 only when it holds a picture; negative
     * targets, including -1, give false.
     */
    public boolean canDeleteTarget() {
        return (actionsTargetIdx > 0 || (actionsTargetIdx == 0 && !TextUtils.isEmpty(data.filenameAt(0))));
    }

    public boolean canEditTargetPicture() { return data.canEditPicture(actionsTargetIdx); }

    public boolean canEditComment(int idx) { return data.canEditComment(idx); }

    /**
     * Does nothing when the text is unchanged, so no event is logged and the data source is not
     * written. Expects comment(commentIdx) to be non-null, since equals is called on it.
     */
    public void setComment(int commentIdx, String comment, GeoJSONPoint location) {
        if (comment(commentIdx).equals(comment)) {
            return;
        }

        analytics.getValue().logEvent(new AnalyticEvents.TaskEvent("picture_edit_set_comment", new HashMap<String, Object>() {{
            put("idx", commentIdx);
        }}));

        data.setComment(commentIdx, comment, location);
    }

    /**
     * Passes the current target index to the data source as it is, even when it is negative.
     * Returns true only when that index is below zero.
     */
    public boolean setPicture(File image, GeoJSONPoint location) {
        analytics.getValue().logEvent(new AnalyticEvents.TaskEvent("picture_edit_set_picture", new HashMap<String, Object>() {{
            put("file_name", image.getName());
        }}));

        data.setPicture(actionsTargetIdx, image, location);
        return actionsTargetIdx < 0;
    }

    public void removePicture(GeoJSONPoint location) {
        // Copied into a final local so the anonymous map initialiser below can capture it.
        // Negative targets are ignored, so neither an event nor a removal happens.
        final int idx = actionsTargetIdx;

        if (idx < 0) {
            return;
        }

        analytics.getValue().logEvent(new AnalyticEvents.TaskEvent("picture_edit_remove_picture", new HashMap<String, Object>() {{
            put("idx", idx);
        }}));

        data.removePicture(idx, location);
    }
}
