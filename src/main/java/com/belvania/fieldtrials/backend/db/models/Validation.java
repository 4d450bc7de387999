/*
 * Holds validation rules read from JSON with Jackson: a required flag, numeric and date bounds,
 * and a digits/decimals precision. parse and toString convert between JSON and this object and
 * return null instead of throwing. equals compares every rule, so two parsed copies of the same
 * JSON match.
 */
package com.belvania.fieldtrials.backend.db.models;

import com.belvania.fieldtrials.utils.JSONUtils;
import com.belvania.fieldtrials.utils.LogUtils;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.Objects;

import java.io.IOException;
import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Validation {

    /**
     * Nested precision object; unknown keys are skipped here, as on the outer class.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ValidationPrecision {
        public Integer digits;
        public Integer decimals;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ValidationPrecision that = (ValidationPrecision) o;
            return Objects.equals(digits, that.digits) && Objects.equals(decimals, that.decimals);
        }

        @Override
        public int hashCode() {
            return Objects.hash(digits, decimals);
        }
    }

    /**
     * Public fields bind by their own names, so JSON keys are snake_case, such as
     * "number_min_value". Missing keys leave these fields null, and required defaults to false.
     */
    public boolean required;
    public Double number_min_value;
    public Double number_max_value;
    /**
     * Dates are read and written as "yyyy-MM-dd" strings.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
    public Date date_min_value;
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
    public Date date_max_value;
    public ValidationPrecision precision;

    /**
     * Returns an instance of Validation from json string
     *
     * @param json String with Validation info, in json format
     * @return Validation instance parsed from json, or null in case of failure while deserializing
     */
    public static Validation parse(final String json) {
        // A null string gives null without calling Jackson. Malformed JSON is logged and also
        // gives null, so callers must handle null in both cases.
        if (json == null) {
            return null;
        }
        try {
            // For example,
            // {"required":true,"number_min_value":0,"precision":{"digits":5,"decimals":2}} gives
            // required true, a minimum of 0.0 and precision 5 digits with 2 decimals, with the
            // other bounds null.
            return JSONUtils.mapper.readValue(json, Validation.class);
        } catch (IOException e) {
            LogUtils.e(TAG, "error parsing validation", e);
            return null;
        }
    }

    /**
     * Returns the json representation of this Validation object
     *
     * @return String with json representation of this object, or null in case of failure while serializing
     */
    @Override
    public String toString() {
        // Serialization errors are logged and return null, so string concatenation with a
        // Validation can show "null".
        try {
            return JSONUtils.mapper.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            LogUtils.e(TAG, "error serializing validation", e);
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Validation that = (Validation) o;
        // Compares precision by value through ValidationPrecision.equals.
        return required == that.required && Objects.equals(number_min_value, that.number_min_value) && Objects.equals(number_max_value, that.number_max_value) && Objects.equals(date_min_value, that.date_min_value) && Objects.equals(date_max_value, that.date_max_value) && Objects.equals(precision, that.precision);
    }

    @Override
    public int hashCode() {
        return Objects.hash(required, number_min_value, number_max_value, date_min_value, date_max_value, precision);
    }

    /**
     * Log tag for both error paths; as a static field, its place after the methods has no effect.
     */
    private static final String TAG = "Validation";
}
