/*
 * A HolderArrayAdapter whose items must extend AbstractModelWithId; both constructors pass
 * straight through, so row creation, holder reuse and item replacement behave as in
 * HolderArrayAdapter.
 */
package com.belvania.fieldtrials.views.adapters;

import android.content.Context;

import com.belvania.fieldtrials.backend.db.models.AbstractModelWithId;

import java.util.List;

public abstract class ModelAdapter<ItemType extends AbstractModelWithId, HolderType extends HolderArrayAdapter.ViewHolder> extends HolderArrayAdapter<ItemType, HolderType> {

    public ModelAdapter(Context context, List<ItemType> items, int viewLayoutRes) {
        super(context, items, viewLayoutRes);
    }

    public ModelAdapter(Context context, int viewLayoutRes) {
        super(context, viewLayoutRes);
    }

}
