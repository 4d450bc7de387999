/*
 * Builds a request for an upload URL for one slot of a Fact. It carries the Fact's id string, the
 * slot index and the MIME type worked out from the file name, optionally with a picture id, on top
 * of what BaseSyncRequest sets up from the Context.
 */
package com.belvania.fieldtrials.sync.api.data;

import android.content.Context;

import com.belvania.fieldtrials.backend.db.models.Fact;

import app.media.FileManager;

public class SyncMeasurementUploadURLRequest extends BaseSyncRequest {
    public String fact_id;
    public int mm_internal_order;
    public String content_type;
    public String picture_id;

    public SyncMeasurementUploadURLRequest(Context context,
                                           Fact fact,
                                           int mmInternalOrder,
                                           String fileName) {
        // Without a picture id, the request sends picture_id as null.
        this(context, fact, mmInternalOrder, fileName, null);
    }

    public SyncMeasurementUploadURLRequest(Context context,
                                           Fact fact,
                                           int mmInternalOrder,
                                           String fileName,
                                           String pictureId) {
        super(context);
        // fact and its id must be non-null, or this throws NullPointerException.
        this.fact_id = fact.getId().toString();
        this.mm_internal_order = mmInternalOrder;
        // Only the MIME type that FileManager derives from the name is sent, not the file name
        // itself.
        this.content_type = FileManager.getMimeType(fileName);
        this.picture_id = pictureId;
    }
}
