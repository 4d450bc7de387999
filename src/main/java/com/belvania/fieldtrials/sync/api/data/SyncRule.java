/*
 * Carries a dataset rule received from the server and stores it as a local Rule row. Jackson fills
 * the four fields and ignores unknown properties. save builds the Rule, attaching the dataset only
 * as an id stub.
 */
package com.belvania.fieldtrials.sync.api.data;

import app.sync.core.MetaCache;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.j256.ormlite.dao.Dao;
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;
import com.belvania.fieldtrials.backend.db.models.Dataset;
import com.belvania.fieldtrials.backend.db.models.Rule;
import com.belvania.fieldtrials.backend.db.models.RuleParams;

import java.util.Objects;

import lombok.SneakyThrows;

@JsonIgnoreProperties(
        ignoreUnknown = true
)
public class SyncRule implements SyncObject {
    public String id;
    public String dataset_id;
    public String type;
    /**
     * Deserialized by Jackson as a RuleParams object and handed to Rule.setParams unchanged.
     */
    public RuleParams params;

    public SyncRule() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SyncRule syncRule = (SyncRule) o;
        // Compares all four fields, including params, which relies on RuleParams.equals.
        return Objects.equals(id, syncRule.id) &&
                Objects.equals(dataset_id, syncRule.dataset_id) &&
                Objects.equals(type, syncRule.type) &&
                Objects.equals(params, syncRule.params);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, dataset_id, type, params);
    }

    @Override
    @SneakyThrows
    public void save(DatabaseOpenHelper db, MetaCache metaCache) {
        Dao<Rule, String> ruleDao = db.getDao(Rule.class);
        Rule rule = new Rule();
        rule.id = this.id;
        // The Dataset stub carries only the id, enough for the foreign-key column.
        rule.dataset = new Dataset(this.dataset_id);
        rule.type = this.type;
        rule.setParams(this.params);
        // create issues an insert rather than an upsert, unlike SyncTenant and SyncSite.
        ruleDao.create(rule);
    }
}
