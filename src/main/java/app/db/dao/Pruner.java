/*
 * Contract for DAOs that delete rows unrelated to the kept trial ids.
 */
package app.db.dao;

import java.sql.SQLException;
import java.util.List;

public interface Pruner {
    void prune(List<String> trialIds) throws SQLException;
}
