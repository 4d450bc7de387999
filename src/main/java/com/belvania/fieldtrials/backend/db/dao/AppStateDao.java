/*
 * Treats the AppState table as one settings row. Each getter reads a field from the first row
 * returned, or returns a default when the table is empty. Each setter changes that field on the
 * same row and creates the row on the first write. Every get or set queries the whole table again,
 * so no row is cached between calls.
 */
package com.belvania.fieldtrials.backend.db.dao;

import androidx.core.util.Consumer;

import com.google.common.base.Function;
import com.j256.ormlite.support.ConnectionSource;
import com.belvania.fieldtrials.backend.db.models.AppState;

import java.sql.SQLException;
import java.util.Iterator;

public class AppStateDao extends BaseDao<AppState, String> {

    public AppStateDao(ConnectionSource connectionSource, Class<AppState> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public boolean getSyncNeedFileDownload() throws SQLException {
        return get(s -> s.syncNeedFileDownload, false);
    }

    public void setSyncNeedFileDownload(boolean value) throws SQLException {
        set(s -> s.syncNeedFileDownload = value);
    }

    public Integer getMinVersion() throws SQLException {
        return get(s -> s.minVersion, null);
    }

    public void setMinVersion(int minVersion) throws SQLException {
        set(s -> s.minVersion = minVersion);
    }

    public Integer getMinRequiredVersion() throws SQLException {
        return get(s -> s.minRequiredVersion, null);
    }

    public void setMinRequiredVersion(Integer minRequiredVersion) throws SQLException {
        set(s -> s.minRequiredVersion = minRequiredVersion);
    }
    
    public boolean getCapturingPicture() throws SQLException {
        return get(s -> s.capturingPicture, false);
    }
    
    public void setCapturingPicture(boolean capturingPicture) throws SQLException {
        set(s -> s.capturingPicture = capturingPicture);
    }

    /**
     * Only the first row from queryForAll is read. With no rows, defaultValue is returned, so
     * getMinVersion gives null and the boolean getters give false until something is saved.
     */
    private <T> T get(Function<AppState, T> cb, T defaultValue) throws SQLException {
        Iterator<AppState> iter = queryForAll().iterator();
        if (iter.hasNext()) {
            return cb.apply(iter.next());
        }
        return defaultValue;
    }

    /**
     * Applies cb to the existing first row and updates it. With an empty table, cb is applied to a
     * new AppState, which is then created, so the first setter call inserts the row.
     */
    private void set(Consumer<AppState> cb) throws SQLException {
        Iterator<AppState> iter = queryForAll().iterator();
        if (iter.hasNext()) {
            AppState appState = iter.next();
            cb.accept(appState);
            update(appState);
        } else {
            AppState appState = new AppState();
            cb.accept(appState);
            create(appState);
        }
    }
}
