/*
 * An id and display-name pair for picker lists, built from raw SQL rows behind a leading
 * placeholder entry.
 */
package com.belvania.fieldtrials.utils;

import com.belvania.fieldtrials.FieldTrialsApplication;
import com.belvania.fieldtrials.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SelectionOption {
    public final String id;
    public final String name;

    public SelectionOption(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public static List<SelectionOption> fromQuery(String query) throws SQLException {
        return fromQuery(query, new String[] {});
    }

    public static List<SelectionOption> fromQuery(String query, String[] args) throws SQLException {
        List<SelectionOption> options = new ArrayList<>();
        // Every list starts with a null-id option labelled with the select string, so a query that
        // returns no rows still gives a list of size one.
        options.add(new SelectionOption(null, FieldTrialsApplication.getInstance().getString(R.string.select)));
        // Each row's first column is the id and its second the name, so queries must select them
        // in that order.
        for (String[] a : Dao.trial.queryRaw(query, args))
            options.add(new SelectionOption(a[0], a[1]));
        return options;
    }

    @Override
    public String toString() {
        return name;
    }
}
