/*
 * Batch-loads the Unit rows referenced by a list of BrameTor objects with a single IN query, then
 * swaps each object's unit for the loaded row. Callers get full units without one query per item.
 */
package app.db.dao;

import app.messages.android.ChangeReasonLogs;

import com.j256.ormlite.support.ConnectionSource;
import com.belvania.fieldtrials.backend.db.models.BrameTor;
import com.belvania.fieldtrials.backend.db.models.Unit;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BrameTorDao extends DatasetScopedDao {

    public BrameTorDao(ConnectionSource connectionSource, Class<BrameTor> cls) throws SQLException {
        super(connectionSource, cls);
    }

    // Replaces each meta's unit reference with the fully loaded unit.
    public void attachUnits(List list) {
        // The first pass gathers the referenced unit ids. Objects without a unit add nothing, and
        // repeated ids go into the IN clause as they come.
        ArrayList arrayList = new ArrayList();
        Iterator it = list.iterator();
        while (it.hasNext()) {
            BrameTor brameTor = (BrameTor) it.next();
            if (brameTor.unit != null) {
                arrayList.add(brameTor.unit.id);
            }
        }
        // If the list is empty, or no object in it has a unit, no query is made and the list is
        // left untouched.
        if (arrayList.size() != 0) {
            Map hashMap = new HashMap();
            try {
                Iterator it2 = ChangeReasonLogs.unitDao.queryBuilder().where().in("_id", arrayList).query().iterator();
                while (it2.hasNext()) {
                    Unit unit = (Unit) it2.next();
                    hashMap.put(unit.id, unit);
                }
            } catch (SQLException e) {
                // Database errors are rethrown unchecked, because this method declares no
                // SQLException.
                throw new RuntimeException(e);
            }
            Iterator it3 = list.iterator();
            while (it3.hasNext()) {
                BrameTor brameTor2 = (BrameTor) it3.next();
                if (brameTor2.unit != null) {
                    // If an id has no matching row, hashMap.get returns null and that object's
                    // unit ends up null.
                    brameTor2.unit = (Unit) hashMap.get(brameTor2.unit.id);
                }
            }
        }
    }
}
