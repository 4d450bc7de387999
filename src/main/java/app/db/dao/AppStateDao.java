/*
 * Keeps application state in one row: applyToState edits and updates the first stored row, or
 * builds, edits and creates a new one when the table is empty.
 */
package app.db.dao;

import com.j256.ormlite.support.ConnectionSource;
import com.belvania.fieldtrials.backend.db.models.AppState;

import functional.Consumer2;

import java.sql.SQLException;
import java.util.Iterator;

public class AppStateDao extends BaseDao<AppState, String> {
    public AppStateDao(ConnectionSource connectionSource, Class<AppState> dataClass)
            throws SQLException {
        super(connectionSource, dataClass);
    }

    // applies the block to the stored state, creating the state first if none exists
    private void applyToState(Consumer2 block) throws SQLException {
        // Loads every row, but only the first is edited; any others stay unchanged.
        Iterator<AppState> iterator = queryForAll().iterator();
        if (iterator.hasNext()) {
            AppState state = iterator.next();
            block.accept(state);
            update(state);
            return;
        }
        AppState state = new AppState();
        block.accept(state);
        create(state);
    }

    public void setMinVersion(final int minVersion) throws SQLException {
        // The cast is needed because block is declared with the raw Consumer2 type.
        applyToState(state -> ((AppState) state).minVersion = minVersion);
    }
}
