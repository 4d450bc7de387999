/*
 * Holds a dataset record from sync JSON and turns it into a local Dataset row linked to its trial.
 * createDataSet copies the snake_case JSON fields onto the camelCase model. save inserts the
 * result with create, and deletePreservingTrials hands trial-scoped pruning to the Dataset DAO.
 * Checked SQL exceptions escape unchecked through @SneakyThrows.
 */
package com.belvania.fieldtrials.sync.api.data;

import com.belvania.fieldtrials.backend.db.dao.DeletableByTrialEntity;
import app.sync.core.MetaCache;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.j256.ormlite.dao.Dao;
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;
import com.belvania.fieldtrials.backend.db.models.Dataset;
import com.belvania.fieldtrials.backend.db.models.Trial;

import java.util.Objects;

import java.util.List;

import lombok.SneakyThrows;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SyncDataset implements SyncObject {
    public String id;
    /**
     * Only the trial id arrives; createDataSet wraps it in a Trial carrying just that id as the
     * foreign reference.
     */
    public String trial_id;
    public String name;
    public String code;
    /**
     * Primitive fields stay 0 or false when the JSON omits them.
     */
    public int image_resolution_width;
    public int image_resolution_height;
    public int order;
    public boolean skip_dimension_selection;
    public boolean force_site_selection;
    public boolean can_add_fact;

    @Override
    @SneakyThrows
    public void save(DatabaseOpenHelper helper, MetaCache metaCache) {
        Dataset dataset = createDataSet();

        Dao<Dataset, String> dao = helper.getDao(Dataset.class);
        // create inserts, so saving a dataset whose id is already stored makes the DAO throw.
        dao.create(dataset);
    }

    private Dataset createDataSet() {
        Dataset d = new Dataset();
        d.id = this.id;
        d.trial = new Trial(this.trial_id);
        d.name = this.name;
        d.code = this.code;
        d.imageResolutionWidth = this.image_resolution_width;
        d.imageResolutionHeight = this.image_resolution_height;
        // order is copied unchanged; nothing here checks its range or uniqueness.
        d.order = this.order;
        d.skipDimensionSelection = this.skip_dimension_selection;
        d.forceSiteSelection = this.force_site_selection;
        d.canAddFact = this.can_add_fact;
        return d;
    }

    /**
     * The DAO must implement DeletableByTrialEntity or the cast throws ClassCastException. What deletePreservingTrials does with
     * the trial id list is up to that DAO.
     */
    @SneakyThrows
    public static void deletePreservingTrials(DatabaseOpenHelper helper, List<String> pruneTrialIds) {
        Dao<Dataset, String> dao = helper.getDao(Dataset.class);
        ((DeletableByTrialEntity) dao).deletePreservingTrials(pruneTrialIds);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SyncDataset that = (SyncDataset) o;
        // Compares the same fields that hashCode hashes, so equal datasets get equal hash codes.
        return image_resolution_width == that.image_resolution_width && image_resolution_height == that.image_resolution_height && order == that.order && skip_dimension_selection == that.skip_dimension_selection && force_site_selection == that.force_site_selection && can_add_fact == that.can_add_fact && Objects.equals(id, that.id) && Objects.equals(trial_id, that.trial_id) && Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, trial_id, name, image_resolution_width, image_resolution_height, order, skip_dimension_selection, force_site_selection, can_add_fact);
    }
}
