package com.belvania.fieldtrials.backend.db.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.belvania.fieldtrials.FieldTrialsApplication;

import java.util.Objects;

import java.util.List;

import com.belvania.fieldtrials.backend.db.dao.DatasetLinkedEntityDao;

@DatabaseTable(daoClass = DatasetLinkedEntityDao.class)
public class Rule extends AbstractModelWithId {
    private static final String USER_IN_GROUP = "user_in_group";
    private static final String DIMENSION_VALUE_IS = "dimension_value_is";

    @DatabaseField(foreign = true, foreignAutoRefresh = false)
    public Dataset dataset;

    @DatabaseField(canBeNull = false)
    public String type;

    /**
     * This is a string containing the serialized params needed by the rule.
     * Use the {@link #getParams()} and {@link #setParams} methods to get a
     * deserialized bean.
     */
    @DatabaseField
    public String params;

    /**
     * Returns null when params is null or is not readable JSON.
     */
    private RuleParams getParams() {
        return RuleParams.parse(params);
    }

    /**
     * Whether the rule is satisfied in the provided context
     */
    private boolean isSatisfied(RuleParams ruleParams,
                                DatasetDimensionContainer context,
                                List<DatasetDimensionMeta> contextMetas) {
        FieldTrialsApplication.getAccount();

        if (type.equals(USER_IN_GROUP)) {
            return false;
        } else if (type.equals(DIMENSION_VALUE_IS)) {
            // Only context metas whose dimension meta matches the rule's id are checked. If none
            // matches, the rule is not satisfied.
            for (DatasetDimensionMeta contextMeta : contextMetas) {
                final DimensionMeta meta = contextMeta.dimensionMeta;

                if (meta.getId().equals(ruleParams.dimension_meta_id)) {
                    final Object value = context.getDimension(contextMeta);
                    if (value == null) {
                        // The value is not set, so we treat each rule that depends
                        // on it to be accepted by default
                        return true;
                    } else if (meta.isDate && value.equals(ruleParams.dimension_date)) {
                        return true;
                    } else if (!meta.isDate && value.equals(ruleParams.dimension_id)) {
                        return true;
                    }
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Whether the rule accepts the specified BrameTor in the provided context
     */
    boolean acceptsMeasurementId(String brameTorId,
                                 DatasetDimensionContainer context,
                                 List<DatasetDimensionMeta> contextMetas) {
        final RuleParams ruleParams = getParams();

        // Both conditions must hold: the rule is satisfied in the context, and the measurement
        // meta id is listed in its params.
        return isSatisfied(ruleParams, context, contextMetas)
                && ruleParams.measurement_meta_ids.contains(brameTorId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        Rule rule = (Rule) o;
        // The dataset is compared by id only, so an unrefreshed foreign reference with the same id
        // still counts as equal.
        return Objects.equals(type, rule.type)
                && Objects.equals(params, rule.params)
                && Objects.equals(dataset.id, rule.dataset.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), type, params, dataset);
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    public void setParams(RuleParams params) {
        // Stores the JSON form from RuleParams.toString. A null argument clears the column.
        this.params = params == null ? null : params.toString();
    }
}
