/*
 * Holds the state of the form for naming a new dimension of one dimension meta in a trial: the
 * typed name, the current validation error and a saving flag. Each name change is validated at
 * once, and createDimension stores a draft dimension and hands it to a callback.
 */
package com.belvania.fieldtrials.overview.adddimension;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.core.util.Consumer;

import com.belvania.fieldtrials.FieldTrialsApplication;
import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.backend.db.models.Dimension;
import com.belvania.fieldtrials.backend.db.models.DimensionMeta;
import com.belvania.fieldtrials.overview.data.SharedStoreExtras;
import com.belvania.fieldtrials.utils.Dao;

import java.util.Locale;

public class AddDimension {
    private String trialId;
    private DimensionMeta dm;
    @Nullable
    private String error;
    /**
     * Starts empty, so validate reports the name-required error until text is entered.
     */
    private String dimensionName = "";
    private boolean saving;

    AddDimension(String trialId, DimensionMeta dm) {
        this.trialId = trialId;
        this.dm = dm;
    }

    String dmName() {
        return dm.name.toLowerCase(Locale.getDefault());
    }

    @Nullable
    String error() {
        return error;
    }

    String dimensionName() {
        return dimensionName;
    }

    void updateDimensionName(String text) {
        dimensionName = text;
        validate();
    }

    /**
     * Keeps the error for the view to show and returns true only when the trimmed name passes.
     */
    boolean validate() {
        error = validateName(
                dmName(),
                dimensionName.trim()
        );

        return error == null;
    }

    /**
     * An empty name gets the required message, whose first character is upper-cased; this matters
     * when the message starts with the lower-cased meta name. A name of 191 characters passes and
     * one of 192 fails.
     */
    public static String validateName(String dimensionName, String name) {
        Context ctx = FieldTrialsApplication.getInstance();
        if (name.isEmpty()) {
            String str = ctx.getString(R.string.s_name_is_required, dimensionName);
            return str.substring(0, 1).toUpperCase(Locale.getDefault()) + str.substring(1);
        } else if (name.length() > 191) {
            return ctx.getString(R.string.name_too_long);
        }
        return null;
    }

    void createDimension(Consumer<Dimension> consumer) {
        // The flag drops repeated save taps while a save runs; it is cleared in the completion
        // callback before the consumer runs.
        if (saving) return;
        saving = true;

        String name = dimensionName.trim();
        Dao.dimension.runThrowing(() -> {
            // The draft is built in memory; the shared store stores it and links it to the trial's
            // free dataset dimension metas and entity measurements.
            Dimension dimension = Dao.dimension.createDraft(name, dm.getId());
            SharedStoreExtras.createDimension(dimension, trialId);
            return dimension;
        }, dimension -> {
            saving = false;
            consumer.accept(dimension);
        });
    }
}
