/*
 * A rule's parameter bean as JSON: parse turns the stored params string into an instance, and
 * toString writes one back, both through the shared JSONUtils mapper. Unknown JSON properties are
 * ignored when parsing, and equals and hashCode compare all five fields.
 */
package com.belvania.fieldtrials.backend.db.models;

import com.belvania.fieldtrials.utils.JSONUtils;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.Objects;

import java.io.IOException;
import java.util.Date;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RuleParams {

    public String group_id;
    public String dimension_meta_id;

    /**
     * Read and written as a yyyy-MM-dd string, so any time-of-day part is dropped when it is
     * serialized.
     */
    @JsonFormat(pattern = "yyyy-MM-dd", shape = JsonFormat.Shape.STRING)
    public Date dimension_date;
    public String dimension_id;
    public List<String> measurement_meta_ids;

    /**
     * Returns null both for a null string and for JSON the mapper cannot read, so callers get null
     * instead of an exception.
     */
    public static RuleParams parse(String paramsAsString) {
        if (paramsAsString == null) {
            return null;
        } else {
            try {
                return JSONUtils.mapper.readValue(paramsAsString, RuleParams.class);
            } catch (IOException e) {
                return null;
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RuleParams that = (RuleParams) o;
        return Objects.equals(group_id, that.group_id)
                && Objects.equals(dimension_meta_id, that.dimension_meta_id)
                && Objects.equals(dimension_date, that.dimension_date)
                && Objects.equals(dimension_id, that.dimension_id)
                && Objects.equals(measurement_meta_ids, that.measurement_meta_ids);
    }

    @Override
    public int hashCode() {
        return Objects.hash(group_id, dimension_meta_id, dimension_date, dimension_id, measurement_meta_ids);
    }

    @Override
    public String toString() {
        // A serialization failure yields null, which Rule.setParams then stores as a null params
        // column.
        try {
            return JSONUtils.mapper.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            return null;
        }
    }
}
