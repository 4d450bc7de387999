/*
 * Loads the stored extras of one overview cell, each with a comment and a picture filename, and
 * lets a PictureEdit change them by index. open reads the extras and guarantees at least one, and
 * fetch wraps the result in a PictureEdit. Changes apply to the in-memory extra first. Unless the
 * data is in preview, they then update the cell's has-extras flag, log an analytics event and
 * write through Dao.extra.runThrowing.
 */
package com.belvania.fieldtrials.overview.edit.data;

import android.text.TextUtils;

import androidx.core.util.Consumer;

import com.belvania.fieldtrials.analytics.AnalyticEvents;
import com.belvania.fieldtrials.analytics.EvriVelAnalyticsInterface;
import com.belvania.fieldtrials.backend.db.models.Extra;
import com.belvania.fieldtrials.backend.db.models.GeoJSONPoint;
import com.belvania.fieldtrials.overview.data.OverviewData;
import com.belvania.fieldtrials.overview.data.SharedStoreExtras;
import com.belvania.fieldtrials.utils.Dao;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import kotlin.Lazy;

import org.koin.java.KoinJavaComponent;

public class ExtraEdit implements PictureEdit.PictureEditData {

    /**
     * Never empty: open adds one extra when the store has none, and removePicture only clears
     * index 0 instead of removing it, so comment(0) and filenameAt(0) in hasExtras stay valid.
     */
    private final List<Extra> extras = new ArrayList<>();
    private final OverviewData data;
    private final int cellIdx;
    private final Lazy<EvriVelAnalyticsInterface> analytics = KoinJavaComponent.inject(EvriVelAnalyticsInterface.class);

    ExtraEdit(OverviewData data, int cellIdx) {
        this.data = data;
        this.cellIdx = cellIdx;
    }

    /**
     * Wraps a newly opened edit for the same cell, and a store failure in open surfaces as
     * SQLException.
     */
    public static PictureEdit fetch(OverviewData data, int cellIdx) throws SQLException {
        return new PictureEdit(data, cellIdx, open(data, cellIdx));
    }

    /**
     * The cell's extras, oldest first; a cell without any gets one new extra.
     */
    public static ExtraEdit open(OverviewData data, int cellIdx) throws SQLException {
        String factId = data.ensureFactId(cellIdx);
        ExtraEdit edit = new ExtraEdit(data, cellIdx);
        for (Extra e : SharedStoreExtras.extras(factId, data.mm(cellIdx).dbId(), data.dataset(cellIdx))) {
            // Each loaded extra gets the cell's dataset, because saveUpdate reloads the stored
            // copy by id and e.dataset.
            e.dataset = data.dataset(cellIdx);
            edit.extras.add(e);
        }
        if (edit.extras.size() == 0)
            edit.extras.add(data.makeExtra(cellIdx, null));
        return edit;
    }

    public List<Extra> extras() {
        return extras;
    }

    @Override
    public boolean canEditComment(int idx) {
        return true;
    }

    @Override
    public boolean canEditPicture(int idx) {
        return true;
    }

    public String comment(int idx) {
        Extra e = extras.get(idx);
        return e.comment == null ? "" : e.comment;
    }

    public String filenameAt(int idx) {
        return extras.get(idx).filename;
    }

    @Override
    public void setComment(int idx, String comment, final GeoJSONPoint location) {
        String factId = data.ensureFactId(cellIdx);
        final Extra e = extras.get(idx);
        analytics.getValue().logEvent(new AnalyticEvents.TaskEvent("extra_set_comment", new HashMap<String, Object>() {{
            put("extra_id", e.id.toString());
        }}));
        saveUpdate(factId, e, location, extra -> extra.setComment(comment));
    }

    @Override
    public void setPicture(int idx, File file, final GeoJSONPoint location) {
        String factId = data.ensureFactId(cellIdx);
        Extra ptr = null;
        // A negative index means add. When there is exactly one extra and it has no file, that
        // extra takes the picture; otherwise a new extra is made with the location and appended.
        // So one extra with only a comment is reused, while one extra with a file gives two, and
        // two extras give three.
        if (idx < 0) {
            if (extras.size() == 1)
                ptr = extras.get(0);
            if (ptr == null || ptr.getFile() != null) {
                ptr = data.makeExtra(cellIdx, location);
                extras.add(ptr);
            }
        } else {
            ptr = extras.get(idx);
        }
        // final copy for use inside the anonymous map initializer
        final Extra e = ptr;
        analytics.getValue().logEvent(new AnalyticEvents.TaskEvent("extra_set_picture", new HashMap<String, Object>() {{
            put("extra_id", e.id.toString());
            put("file_name", file.getName());
        }}));
        saveUpdate(factId, ptr, location, extra -> extra.setFileName(file.getName()));
    }

    @Override
    public void removePicture(int idx, GeoJSONPoint location) {
        Extra e = extras.get(idx);
        // Index 0 is only cleared, and that cleared state is later saved; any other index is
        // dropped from the list and later deleted as a draft.
        if (idx > 0)
            extras.remove(idx);
        else
            e.setFileName(null);
        // In preview the change stays in memory only, with no flag update, event or store write.
        if (data.isPreview())
            return;
        data.setHasExtras(cellIdx, hasExtras());
        analytics.getValue().logEvent(new AnalyticEvents.TaskEvent("extra_remove_picture", new HashMap<String, Object>() {{
            put("idx", idx);
        }}));
        Dao.extra.runThrowing(() -> {
            if (idx == 0)
                SharedStoreExtras.save(e, location);
            else
                SharedStoreExtras.deleteDraft(e);
            return null;
        });
    }

    @Override
    public int count() {
        return extras.size();
    }

    private void saveUpdate(String factId, final Extra e, final GeoJSONPoint location, final Consumer<Extra> update) {
        // The update reaches the list's own extra before the preview check, so callers see it even
        // when nothing is stored.
        update.accept(e);
        if (data.isPreview())
            return;
        analytics.getValue().logEvent(new AnalyticEvents.TaskEvent("extra_save_update", new HashMap<String, Object>() {{
            put("extra_id", e.id.toString());
        }}));
        data.setHasExtras(cellIdx, hasExtras());
        // The stored copy, looked up by id and dataset, gets the update again and is saved instead
        // of the in-memory one; an extra not yet stored is saved as it is. ensureFact runs first
        // so the fact exists for the save.
        Dao.extra.runThrowing(() -> {
            Extra ptr = e;
            Extra updated = SharedStoreExtras.extra(ptr.id, ptr.dataset);
            if (updated != null) {
                updated.dataset = ptr.dataset;
                ptr = updated;
                update.accept(ptr);
            }
            data.ensureFact(cellIdx, factId, location);
            SharedStoreExtras.save(ptr, location);
            return null;
        });
    }

    private boolean hasExtras() {
        // A single extra with an empty comment and no filename gives false, and adding a comment
        // or a second extra gives true.
        return count() > 1 || !TextUtils.isEmpty(comment(0)) || !TextUtils.isEmpty(filenameAt(0));
    }
}
