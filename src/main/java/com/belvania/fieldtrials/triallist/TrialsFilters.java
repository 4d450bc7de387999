/*
 * Holds the crop, partner and customer filters of the trial list, stored as JSON in private
 * SharedPreferences, together with the options each filter can choose from. load reads the stored
 * choice and falls back to empty filters when nothing is stored or parsing fails. It then queries
 * the database for the current options, clears any saved id that is no longer among them, and
 * hands the result to the callback. The filter screen edits the ids and calls save, and count
 * reports how many ids are set.
 */
package com.belvania.fieldtrials.triallist;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.core.util.Consumer;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.base.Objects;
import com.google.common.collect.Iterables;
import com.belvania.fieldtrials.FieldTrialsApplication;
import com.belvania.fieldtrials.utils.Dao;
import com.belvania.fieldtrials.utils.JSONUtils;
import com.belvania.fieldtrials.utils.LogUtils;
import com.belvania.fieldtrials.utils.SelectionOption;

import java.util.ArrayList;
import java.util.List;

/**
 * Unknown properties in the stored JSON are skipped instead of failing the parse.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TrialsFilters {
    /**
     * Used both as the preferences file name and as the key inside that file.
     */
    private static final String STORAGE_KEY = "trials-filters-v1";

    public String cropId;
    public String partnerId;
    public String customerId;

    /**
     * Filled by load from the database. They start empty, so a new instance offers no options.
     */
    List<SelectionOption> cropOptions = new ArrayList<>();
    List<SelectionOption> partnerOptions = new ArrayList<>();
    List<SelectionOption> customerOptions = new ArrayList<>();

    static void load(Consumer<TrialsFilters> done) {
        TrialsFilters loaded_;
        String json = FieldTrialsApplication.getInstance().getSharedPreferences(STORAGE_KEY, Context.MODE_PRIVATE).getString(STORAGE_KEY, null);
        if (json == null) {
            loaded_ = new TrialsFilters();
        } else {
            try {
                loaded_ = JSONUtils.mapper.readValue(json, TrialsFilters.class);
            } catch (JsonProcessingException e) {
                LogUtils.e("FILTERS", "couldn't load filters", e);
                loaded_ = new TrialsFilters();
            }
        }
        final TrialsFilters loaded = loaded_;
        // The first lambda runs the queries and the second passes the result to done, so each id
        // done receives is either null or matches an option.
        Dao.trial.runThrowing(() -> {
                    // Offers only crops used by at least one trial, ordered by name and then id so
                    // that equal names keep a stable order.
                    loaded.cropOptions = SelectionOption.fromQuery("" +
                            "SELECT " +
                            "    c._id," +
                            "     c.name " +
                            "FROM " +
                            "    dimension c " +
                            "WHERE " +
                            "    c._id IN (SELECT crop_id FROM trial) " +
                            "ORDER BY c.name, c._id");
                    // A saved id that is no longer offered is cleared, so the filter never points
                    // at a missing option.
                    if (loaded.position(loaded.cropOptions, loaded.cropId) == -1) {
                        loaded.cropId = null;
                    }
                    // Offers partners of sites whose dimension has a row in ddmlimitto.
                    loaded.partnerOptions = SelectionOption.fromQuery("" +
                            "SELECT " +
                            "    p._id," +
                            "    p.name " +
                            "FROM " +
                            "    partner p " +
                            "WHERE " +
                            "    p._id IN (" +
                            "        SELECT " +
                            "            s.partner_id" +
                            "        FROM " +
                            "            site s " +
                            "                JOIN " +
                            "            ddmlimitto l ON l.dimension_id = s.dimension_id " +
                            "        ) " +
                            "ORDER BY p.name, p._id");
                    if (loaded.position(loaded.partnerOptions, loaded.partnerId) == -1) {
                        loaded.partnerId = null;
                    }
                    // Customers are selected the same way as partners, through sites joined to
                    // ddmlimitto.
                    loaded.customerOptions = SelectionOption.fromQuery("" +
                            "SELECT " +
                            "    c._id," +
                            "    c.name " +
                            "FROM " +
                            "    customer c " +
                            "WHERE " +
                            "   c._id IN (" +
                            "       SELECT " +
                            "          s.customer_id" +
                            "        FROM" +
                            "            site s" +
                            "                JOIN" +
                            "            ddmlimitto l ON l.dimension_id = s.dimension_id" +
                            "        )" +
                            "ORDER BY c.name, c._id");
                    if (loaded.position(loaded.customerOptions, loaded.customerId) == -1) {
                        loaded.customerId = null;
                    }
                },
                () -> done.accept(loaded));
    }

    void save() {
        final SharedPreferences.Editor ed =
                FieldTrialsApplication.getInstance().getSharedPreferences(STORAGE_KEY, Context.MODE_PRIVATE).edit();
        try {
            // If serialization fails, nothing is put, and apply leaves the stored value as it was.
            ed.putString(STORAGE_KEY, JSONUtils.mapper.writeValueAsString(this));
        } catch (JsonProcessingException e) {
            LogUtils.e("FILTERS", "couldn't save filters", e);
        }
        ed.apply();
    }

    int count() {
        // Counts the set filters, from 0 to 3; an empty string counts as unset, the same as null.
        int result = 0;
        if (!TextUtils.isEmpty(cropId)) {
            result += 1;
        }
        if (!TextUtils.isEmpty(customerId)) {
            result += 1;
        }
        if (!TextUtils.isEmpty(partnerId)) {
            result += 1;
        }
        return result;
    }

    int position(List<SelectionOption> options, String id) {
        // Returns the index of the option with that id, or -1 if there is none. Objects.equal
        // treats two nulls as equal.
        return Iterables.indexOf(options, (o) -> Objects.equal(o.id, id));
    }
}
