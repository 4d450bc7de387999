/*
 * Adapts one observation's multi-picture value to the picture-edit interface. The constructor
 * takes the value from the ObservationEdit once. Each mutator changes that value, logs an
 * analytics event and then passes the value and location to saveIfValid. Indices address the
 * value's existing items, and new pictures can only be appended, never put in place of an existing
 * one.
 */
package com.belvania.fieldtrials.overview.edit.data;

import android.text.TextUtils;

import com.belvania.fieldtrials.analytics.AnalyticEvents;
import com.belvania.fieldtrials.analytics.EvriVelAnalyticsInterface;
import com.belvania.fieldtrials.backend.db.models.GeoJSONPoint;
import com.belvania.fieldtrials.backend.db.models.MultiPicture;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import kotlin.Lazy;

import org.koin.java.KoinJavaComponent;

public class MultiPictureEdit implements PictureEdit.PictureEditData {

    private final ObservationEdit edit;
    /**
     * The same object is changed and handed to saveIfValid on every edit.
     */
    private final MultiPicture value;
    private final Lazy<EvriVelAnalyticsInterface> analytics = KoinJavaComponent.inject(EvriVelAnalyticsInterface.class);

    public MultiPictureEdit(ObservationEdit edit) {
        this.edit = edit;
        value = edit.mpValue();
    }

    @Override
    public boolean canEditComment(int idx) {
        List<MultiPicture.MultiPictureItem> items = value.existingItems();
        // Only an existing item with a non-empty name takes a comment, and out-of-range indices
        // give false.
        return idx >= 0 && idx < items.size() && !TextUtils.isEmpty(items.get(idx).name);
    }

    @Override
    public boolean canEditPicture(int idx) {
        // Only the add slot, a negative index, accepts a picture.
        return (idx < 0);
    }

    @Override
    public int count() {
        // Never below one, so an empty value still shows one slot: with no items count is 1,
        // comment(0) gives "" and filenameAt(0) gives null.
        return Math.max(1, value.existingItems().size());
    }

    @Override
    public String comment(int idx) {
        List<MultiPicture.MultiPictureItem> items = value.existingItems();
        String res = idx >= items.size() ? null : items.get(idx).comment;
        return res == null ? "" : res;
    }

    @Override
    public String filenameAt(int idx) {
        List<MultiPicture.MultiPictureItem> items = value.existingItems();
        return idx >= items.size() ? null : items.get(idx).name;
    }

    @Override
    public void setComment(int idx, String comment, GeoJSONPoint location) {
        value.setComment(idx, comment);
        analytics.getValue().logEvent(new AnalyticEvents.TaskEvent("multi_picture_set_comment", new HashMap<String, Object>() {{
            put("idx", idx);
        }}));
        edit.saveIfValid(value, location);
    }

    @Override
    public void setPicture(int idx, File file, GeoJSONPoint location) {
        // A non-negative index does nothing: no change, event or save.
        if (idx < 0) {
            value.add(file.getName());
            analytics.getValue().logEvent(new AnalyticEvents.TaskEvent("multi_picture_set_picture", new HashMap<String, Object>() {{
                put("idx", idx);
                put("file_name", file.getName());
            }}));
            edit.saveIfValid(value, location);
        }
    }

    @Override
    public void removePicture(int idx, GeoJSONPoint location) {
        value.remove(idx);
        analytics.getValue().logEvent(new AnalyticEvents.TaskEvent("multi_picture_remove_picture", new HashMap<String, Object>() {{
            put("idx", idx);
        }}));
        edit.saveIfValid(value, location);
    }
}
