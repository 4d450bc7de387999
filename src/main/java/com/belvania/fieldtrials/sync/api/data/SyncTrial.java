/*
 * Carries one trial as received from the sync API and writes it into the local ORMLite tables.
 * Jackson fills the public snake_case fields, and save copies them onto a Trial entity and upserts
 * it. It then inserts one TrialCustomerDimension row per entry in customer_dimensions and one
 * TrialCustomer row per entry in customer_ids, each pointing at that same Trial. Related
 * Dimension, UnitSystem and Customer objects are built from ids alone. The static
 * deletePreservingTrials works on the trial and dimension-link tables by trial id, and equals and
 * hashCode cover every field.
 */
package com.belvania.fieldtrials.sync.api.data;

import app.sync.core.MetaCache;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.j256.ormlite.dao.Dao;
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;
import com.belvania.fieldtrials.backend.db.models.Customer;
import com.belvania.fieldtrials.backend.db.models.Dimension;
import com.belvania.fieldtrials.backend.db.models.Trial;
import com.belvania.fieldtrials.backend.db.models.TrialCustomer;
import com.belvania.fieldtrials.backend.db.models.TrialCustomerDimension;
import com.belvania.fieldtrials.backend.db.models.UnitSystem;

import java.util.Objects;

import java.util.Date;
import java.util.List;

import com.belvania.fieldtrials.backend.db.dao.BaseDao;
import com.belvania.fieldtrials.backend.db.dao.DeletableByTrialEntity;
import com.belvania.fieldtrials.backend.db.dao.TrialCustomerDimensionDao;

import lombok.SneakyThrows;

/**
 * Unknown JSON properties are skipped instead of failing deserialization, so extra fields in a
 * server payload do not stop parsing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SyncTrial implements SyncObject {

    public String id;

    public String name;

    public String state;

    public String description;

    public String stage_id;

    public String crop;

    public String cultivation_type;

    /**
     * Boxed Integer and Double fields stay null when the JSON omits them, and save assigns them
     * unchanged to the matching Trial fields.
     */
    public Integer plants;

    public String field_preparation_type;

    public Double space_between_rows;

    public Double space_inside_rows;

    public Double square_meters_per_plot;

    public Integer rows_per_plot;

    public String border;

    public String field_selection;

    public Double plot_length;

    public Double plot_width;

    public String irrigation_type;

    /**
     * Read and written as a day-only string in yyyy-MM-dd form; no timezone is given here, so
     * Jackson's configured default decides which instant the day maps to.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
    public Date scheduled_planting_date;

    public String unit_system;

    /**
     * Primitive booleans and the int fields default to false and 0 when absent from the JSON, so a
     * missing flag cannot be told apart from an explicit false.
     */
    public boolean manual_allow_create_dimension;

    public boolean enable_bidir_sync;

    /**
     * save loops over this list with no null check, so it must be present in the payload; an empty
     * list simply adds no dimension links.
     */
    public List<String> customer_dimensions;

    public boolean disable_pictures_from_gallery;

    public int required_location_accuracy;

    public boolean warn_location_accuracy;

    public boolean custom_plot_numbers;

    public String starting_corner;

    public String walk_order;

    public String version;

    public String permission_hash;

    public String plot_design;

    /**
     * Unlike customer_dimensions, this list may be null, in which case save writes no
     * TrialCustomer rows.
     */
    public List<String> customer_ids;

    public boolean can_edit;

    public boolean enforce_reason_for_editing_observations;

    public boolean show_warning_message_when_required_measurements_not_entered;

    /**
     * Prunes Trial rows and then TrialCustomerDimension rows with the same trial id list. The
     * casts assume both DAOs returned by the helper implement DeletableByTrialEntity.
     */
    @SneakyThrows
    public static void deletePreservingTrials(DatabaseOpenHelper dbHelper, List<String> trialIds) {
        DeletableByTrialEntity trialPruner = (DeletableByTrialEntity) dbHelper.getDao(Trial.class);
        trialPruner.deletePreservingTrials(trialIds);
        DeletableByTrialEntity pruner = (DeletableByTrialEntity) dbHelper.getDao(TrialCustomerDimension.class);
        pruner.deletePreservingTrials(trialIds);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SyncTrial syncTrial = (SyncTrial) o;
        // Every field is compared, primitives with == and the rest with Objects.equals, so null
        // matches null, both lists must hold the same ids in the same order, and boxed doubles
        // follow Double.equals. The getClass test keeps a subclass instance from equalling a
        // SyncTrial.
        return enable_bidir_sync == syncTrial.enable_bidir_sync &&
                disable_pictures_from_gallery == syncTrial.disable_pictures_from_gallery &&
                required_location_accuracy == syncTrial.required_location_accuracy &&
                warn_location_accuracy == syncTrial.warn_location_accuracy &&
                custom_plot_numbers == syncTrial.custom_plot_numbers &&
                manual_allow_create_dimension == syncTrial.manual_allow_create_dimension &&
                can_edit == syncTrial.can_edit &&
                enforce_reason_for_editing_observations == syncTrial.enforce_reason_for_editing_observations &&
                show_warning_message_when_required_measurements_not_entered == syncTrial.show_warning_message_when_required_measurements_not_entered &&
                Objects.equals(id, syncTrial.id) &&
                Objects.equals(name, syncTrial.name) &&
                Objects.equals(state, syncTrial.state) &&
                Objects.equals(description, syncTrial.description) &&
                Objects.equals(stage_id, syncTrial.stage_id) &&
                Objects.equals(crop, syncTrial.crop) &&
                Objects.equals(cultivation_type, syncTrial.cultivation_type) &&
                Objects.equals(plants, syncTrial.plants) &&
                Objects.equals(field_preparation_type, syncTrial.field_preparation_type) &&
                Objects.equals(space_between_rows, syncTrial.space_between_rows) &&
                Objects.equals(space_inside_rows, syncTrial.space_inside_rows) &&
                Objects.equals(square_meters_per_plot, syncTrial.square_meters_per_plot) &&
                Objects.equals(rows_per_plot, syncTrial.rows_per_plot) &&
                Objects.equals(border, syncTrial.border) &&
                Objects.equals(field_selection, syncTrial.field_selection) &&
                Objects.equals(plot_length, syncTrial.plot_length) &&
                Objects.equals(plot_width, syncTrial.plot_width) &&
                Objects.equals(irrigation_type, syncTrial.irrigation_type) &&
                Objects.equals(scheduled_planting_date, syncTrial.scheduled_planting_date) &&
                Objects.equals(unit_system, syncTrial.unit_system) &&
                Objects.equals(plot_design, syncTrial.plot_design) &&
                Objects.equals(customer_dimensions, syncTrial.customer_dimensions) &&
                Objects.equals(starting_corner, syncTrial.starting_corner) &&
                Objects.equals(walk_order, syncTrial.walk_order) &&
                Objects.equals(version, syncTrial.version) &&
                Objects.equals(permission_hash, syncTrial.permission_hash) &&
                Objects.equals(customer_ids, syncTrial.customer_ids);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, which keeps equal objects on equal
        // hashes; a field added to one method has to be added to the other.
        return Objects.hash(id, name, state, description, stage_id, crop, cultivation_type, plants, field_preparation_type, space_between_rows, space_inside_rows, square_meters_per_plot, rows_per_plot, border, field_selection, plot_length, plot_width, irrigation_type, scheduled_planting_date, unit_system, plot_design, customer_dimensions, enable_bidir_sync, disable_pictures_from_gallery, required_location_accuracy, warn_location_accuracy, starting_corner, walk_order, custom_plot_numbers, manual_allow_create_dimension, can_edit, version, permission_hash, customer_ids, enforce_reason_for_editing_observations, show_warning_message_when_required_measurements_not_entered);
    }

    // Converts this API object to database objects and stores them
    @Override
    @SneakyThrows
    public void save(DatabaseOpenHelper h, MetaCache c) {
        Dao<Trial, String> trialDao = h.getDao(Trial.class);

        // A fresh entity is filled from scratch, so any Trial column not assigned below is written
        // with whatever value the Trial constructor leaves, even when an existing row is updated.
        Trial trial = new Trial();

        // properties common with Trial
        trial.id = this.id;
        trial.name = this.name;
        // code has no counterpart in the payload and is always written as an empty string.
        trial.code = "";
        trial.description = this.description;
        trial.state = this.state;

        // The numeric stage is always 1; the stage the server sent travels only through stageDim,
        // built from stage_id.
        trial.stage = 1;
        // These Dimension and UnitSystem objects are built from ids alone, so the fields carry
        // only the referenced id, not the referenced row's other data.
        trial.stageDim = new Dimension(this.stage_id);
        trial.crop = new Dimension(this.crop);
        trial.cultivationType = new Dimension(this.cultivation_type);
        trial.plants = this.plants;
        trial.fieldPreparationType = new Dimension(this.field_preparation_type);
        trial.spaceBetweenRows = this.space_between_rows;
        trial.spaceInsideRows = this.space_inside_rows;
        trial.squareMetersPerPlot = this.square_meters_per_plot;
        trial.rowsPerPlot = this.rows_per_plot;
        trial.border = this.border;
        trial.fieldSelection = this.field_selection;
        trial.plotLength = this.plot_length;
        trial.plotWidth = this.plot_width;
        trial.irrigationType = new Dimension(this.irrigation_type);
        trial.scheduledPlantingDate = this.scheduled_planting_date;
        trial.unitSystem = new UnitSystem(this.unit_system);
        // Always false, whatever the server sends; the payload has no field for it.
        trial.skipDimensionSelection = false;
        // A missing plot_design becomes an empty string, so the stored value is never null.
        trial.plotDesign = this.plot_design != null ? this.plot_design : "";
        trial.enableBidirSync = this.enable_bidir_sync;
        trial.disablePicturesFromGallery = this.disable_pictures_from_gallery;
        trial.requiredLocationAccuracy = this.required_location_accuracy;
        trial.warnLocationAccuracy = this.warn_location_accuracy;
        trial.startingCorner = this.starting_corner;
        trial.walkOrder = this.walk_order;
        trial.customPlotNumbers = this.custom_plot_numbers;
        trial.manualAllowCreateDimension = this.manual_allow_create_dimension;
        trial.version = this.version;
        trial.permissionHash = this.permission_hash;
        trial.canEdit = this.can_edit;
        trial.shouldEnforceReasonForEditingObservations = this.enforce_reason_for_editing_observations;
        trial.shouldShowWarningWhenRequiredMeasurementsNotEntered = this.show_warning_message_when_required_measurements_not_entered;

        // createOrUpdate inserts when no row has this id and updates it otherwise; it runs before
        // the link rows so the Trial they reference is already stored.
        trialDao.createOrUpdate(trial);

        // The cast requires the DAO for TrialCustomerDimension to be a TrialCustomerDimensionDao;
        // otherwise a ClassCastException ends save after the Trial has already been written.
        TrialCustomerDimensionDao trialCustomerDimensionDao = (TrialCustomerDimensionDao) h.getDao(TrialCustomerDimension.class);

        // Each id becomes a new link row through create, not createOrUpdate, so every call inserts
        // rows rather than updating ones from an earlier save; for ids a and b, two rows are
        // created, both pointing at this trial.
        for (String dimensionId : this.customer_dimensions) {
            TrialCustomerDimension trialCustomerDimension = new TrialCustomerDimension();
            trialCustomerDimension.trial = trial;

            Dimension dim = new Dimension(dimensionId);
            trialCustomerDimension.dimension = dim;

            trialCustomerDimensionDao.create(trialCustomerDimension);
        }

        if (this.customer_ids != null) {
            // Unchecked cast of the DAO; it is fetched only when customer_ids is non-null.
            BaseDao<TrialCustomer, String> trialCustomerDao = (BaseDao<TrialCustomer, String>) h.getDao(TrialCustomer.class);
            // Same pattern as the dimension links: one created TrialCustomer per id, with the
            // Customer built from that id alone.
            for (String customerId : this.customer_ids) {
                TrialCustomer trialCustomer = new TrialCustomer();
                trialCustomer.trial = trial;
                trialCustomer.customer = new Customer(customerId);

                trialCustomerDao.create(trialCustomer);
            }
        }
    }
}
