/*
 * Gives the Log model a DAO that adds nothing to BaseDao beyond binding it to the connection
 * source.
 */
package app.db.dao;

import com.j256.ormlite.support.ConnectionSource;
import com.belvania.fieldtrials.backend.db.dao.BaseDao;
import com.belvania.fieldtrials.backend.db.models.Log;

import java.sql.SQLException;

public class LogDao extends BaseDao {

    public LogDao(ConnectionSource connectionSource, Class<Log> cls) throws SQLException {
        super(connectionSource, cls);
    }
}
