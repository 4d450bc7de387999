/*
 * Base model that gives each subclass sixty-four nullable string columns, attr_0 through attr_63,
 * which ORMLite persists as ordinary fields, so one row stores at most sixty-four such values.
 * Values arriving from sync are not assigned by field name here. Instead, setAttrFromSync hands
 * the attribute metadata, this instance and the value to a shared DynamicValuesHelper. The
 * helper's handling of the metadata then determines which field changes.
 */
package com.belvania.fieldtrials.backend.db.models;

import com.j256.ormlite.field.DatabaseField;
import com.belvania.fieldtrials.backend.db.models.helpers.DynamicValuesHelper;

public abstract class AbstractDimension extends AbstractModelWithId {
    
    /**
     * The columns follow the attr_N naming, and the helper below is built with the matching
     * "attr_%d" format string, so any renaming or renumbering here must stay in step with that
     * pattern.
     */
    @DatabaseField public String attr_0;
    @DatabaseField public String attr_1;
    @DatabaseField public String attr_2;
    @DatabaseField public String attr_3;
    @DatabaseField public String attr_4;
    @DatabaseField public String attr_5;
    @DatabaseField public String attr_6;
    @DatabaseField public String attr_7;
    @DatabaseField public String attr_8;
    @DatabaseField public String attr_9;
    @DatabaseField public String attr_10;
    @DatabaseField public String attr_11;
    @DatabaseField public String attr_12;
    @DatabaseField public String attr_13;
    @DatabaseField public String attr_14;
    @DatabaseField public String attr_15;
    @DatabaseField public String attr_16;
    @DatabaseField public String attr_17;
    @DatabaseField public String attr_18;
    @DatabaseField public String attr_19;
    @DatabaseField public String attr_20;
    @DatabaseField public String attr_21;
    @DatabaseField public String attr_22;
    @DatabaseField public String attr_23;
    @DatabaseField public String attr_24;
    @DatabaseField public String attr_25;
    @DatabaseField public String attr_26;
    @DatabaseField public String attr_27;
    @DatabaseField public String attr_28;
    @DatabaseField public String attr_29;
    @DatabaseField public String attr_30;
    @DatabaseField public String attr_31;
    @DatabaseField public String attr_32;
    @DatabaseField public String attr_33;
    @DatabaseField public String attr_34;
    @DatabaseField public String attr_35;
    @DatabaseField public String attr_36;
    @DatabaseField public String attr_37;
    @DatabaseField public String attr_38;
    @DatabaseField public String attr_39;
    @DatabaseField public String attr_40;
    @DatabaseField public String attr_41;
    @DatabaseField public String attr_42;
    @DatabaseField public String attr_43;
    @DatabaseField public String attr_44;
    @DatabaseField public String attr_45;
    @DatabaseField public String attr_46;
    @DatabaseField public String attr_47;
    @DatabaseField public String attr_48;
    @DatabaseField public String attr_49;
    @DatabaseField public String attr_50;
    @DatabaseField public String attr_51;
    @DatabaseField public String attr_52;
    @DatabaseField public String attr_53;
    @DatabaseField public String attr_54;
    @DatabaseField public String attr_55;
    @DatabaseField public String attr_56;
    @DatabaseField public String attr_57;
    @DatabaseField public String attr_58;
    @DatabaseField public String attr_59;
    @DatabaseField public String attr_60;
    @DatabaseField public String attr_61;
    @DatabaseField public String attr_62;
    @DatabaseField public String attr_63;
    
    /**
     * Static, so a single helper is created when the class loads and is shared by all subclasses
     * and instances. The model to update is passed in on each call.
     */
    private static DynamicValuesHelper dynamicValuesHelper = new DynamicValuesHelper("attr_%d", Boolean.TRUE);
    
    /**
     * Records nothing about the change itself. Unlike the setters of the measurable model, it
     * raises no needs-save flag and adds no attribute name to a changed set.
     */
    public void setAttrFromSync(AttributeMeta meta, Object value) {
        dynamicValuesHelper.setFromSync(meta, this, value);
    }
    
}
