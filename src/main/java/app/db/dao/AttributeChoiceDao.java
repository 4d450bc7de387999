/*
 * Gives attribute choice rows, keyed by a String id, the shared BaseDao behaviour; it adds no
 * queries of its own.
 */
package app.db.dao;

import com.j256.ormlite.support.ConnectionSource;
import com.belvania.fieldtrials.backend.db.models.AttributeChoice;

import java.sql.SQLException;

final public class AttributeChoiceDao extends BaseDao<AttributeChoice, String> {
    public AttributeChoiceDao(ConnectionSource connectionSource, Class<AttributeChoice> dataClass)
            throws SQLException {
        super(connectionSource, dataClass);
    }
}
