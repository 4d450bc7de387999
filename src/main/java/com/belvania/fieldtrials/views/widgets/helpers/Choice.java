/*
 * Describes one entry of a selection list: a display name, a value, an optional option code and
 * image, taken and total counts, and a stable id. Factory methods build the "all" entry, which has
 * a null value, and the "create" entry, which is marked by CREATE_VALUE. getCode picks what a
 * spinner reports.
 */
package com.belvania.fieldtrials.views.widgets.helpers;

import androidx.annotation.Nullable;

import com.belvania.fieldtrials.FieldTrialsApplication;
import com.belvania.fieldtrials.R;

import java.io.File;
import java.util.Objects;

public class Choice {
    public static final String CREATE_VALUE = "__create_value__";
    public static final String NO_VALUE = "__no_value_set__";
    @Nullable public String name;
    public String value;
    public long countTaken = 0;
    public long countTotal = 0;
    public File image;
    /**
     * The id of the measurement option this choice stands for; null for choices that are no
     * option (placeholder, "all", "create").
     */
    @Nullable public String code;
    /**
     * Set to 0 by the code-based constructor, to -1 for the create entry and to 0 for the all
     * entry.
     */
    private int stableId;

    public Choice(@Nullable String name, @Nullable String value, int stableId, File image){
        this.name = name;
        this.value = value;
        this.stableId = stableId;
        this.image = image;
    }

    public Choice(@Nullable String name, @Nullable String value, int stableId) {
        this(name, value, stableId, null);
    }

    public Choice(@Nullable String name, @Nullable String value, @Nullable String code, File image) {
        this(name, value, 0, image);
        this.code = code;
    }

    /**
     * What a spinner reports for this choice: the option's id, else the value (the dimension
     * selection's options carry the dimension id as value; the create entry its marker).
     */
    @Nullable
    public String getCode() {
        // Example: a choice with code "c1" and value "v" reports "c1"; with a null code it reports
        // "v".
        return code != null ? code : value;
    }

    public static Choice all() {
        // The label comes from the app's string resources and is upper-cased.
        String name = FieldTrialsApplication.getInstance().getString(R.string.all).toUpperCase();
        return new Choice(name, null, 0);
    }

    public static Choice create() {
        String name = FieldTrialsApplication.getInstance().getString(R.string.create);
        return new Choice(name, CREATE_VALUE, -1);
    }

    @Override
    public String toString() {
        // May return null, since name is nullable.
        return name;
    }

    public int getStableId(){
        return stableId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;

        if (getClass() != o.getClass()) return false;

        Choice choice = (Choice) o;

        // Every field takes part, counts included, so two choices for the same option with
        // different counts are not equal.
        return Objects.equals(this.name, choice.name) &&
                Objects.equals(this.value, choice.value) &&
                Objects.equals(this.code, choice.code) &&
                Objects.equals(this.image, choice.image) &&
                Objects.equals(this.countTaken, choice.countTaken) &&
                Objects.equals(this.countTotal, choice.countTotal) &&
                Objects.equals(this.stableId, choice.stableId);
    }
}
