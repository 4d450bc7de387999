/*
 * Builds a request that names a Fact by its id string and a slot by mm_internal_order, optionally
 * with a picture id. It is added on top of what BaseSyncRequest sets up from the Context.
 */
package com.belvania.fieldtrials.sync.api.data;

import android.content.Context;

import com.belvania.fieldtrials.backend.db.models.Fact;

public class SyncMeasurementUploadConfirmationRequest extends BaseSyncRequest {
    public String fact_id;
    public int mm_internal_order;
    public String picture_id;

    public SyncMeasurementUploadConfirmationRequest(Context context,
                                                    Fact fact,
                                                    int mmInternalOrder) {
        // The three-argument form sends picture_id as null.
        this(context, fact, mmInternalOrder, null);
    }

    public SyncMeasurementUploadConfirmationRequest(Context context,
                                                    Fact fact,
                                                    int mmInternalOrder,
                                                    String pictureId) {
        super(context);
        // fact and its id must be non-null, or this line throws NullPointerException.
        this.fact_id = fact.getId().toString();
        this.mm_internal_order = mmInternalOrder;
        this.picture_id = pictureId;
    }
}
