/*
 * Fact storage contract: reads by name, id, time or dataset with overview filters, writes of
 * single records and flag changes over lists, and table-wide clear, trim and close. It extends no
 * other interface, so every implementation supplies each of these methods itself.
 */
package app.inappmessaging.storage;

import app.chart.DatasetWithDetails;
import app.models.DatasetDimensionMetaModel;
import app.models.FactMeasurementValue;
import app.models.FactModel;
import app.models.MeasurementType2;
import app.plot.filter.OverviewFilterModel;
import kotlinx.datetime.Instant;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import app.plot.db.FactForSyncModel;

public interface StorageDao
{
    FactMeasurementValue openStorage(String name, int id, MeasurementType2 type);

    int getStorageSize(String name);

    boolean hasStorage(String name);

    void writeStorage(String name, int id, int value, String data);

    void deleteStorage(Collection items);

    void saveRecord(FactModel record);

    /**
     * setStorageFlags and updateStorageFlags share one (boolean, List) signature, so a call to the
     * wrong one compiles unnoticed.
     */
    void setStorageFlags(boolean flag, List items);

    void updateStorageFlags(boolean flag, List items);

    List listStorageByName(String name);

    List listStorage();

    FactModel createRecord(Map values, int id, String name, String data);

    boolean matches(Instant timestamp);

    boolean isStorageReady();

    List listStorageById(int id);

    List listStorageKeys();

    List listStorageEntries();

    void clearStorage();

    void removeStorage(Collection items);

    void deleteStorageById(int id);

    List listStorageNames();

    void closeStorage();

    List listStorageForId(int id);

    void trimStorage(int id);

    /**
     * The two DatasetWithDetails parameters have the same type, so passing them in the wrong order
     * compiles.
     */
    List queryStorage(DatasetWithDetails dataset, Collection items, DatasetWithDetails otherDataset, OverviewFilterModel filter, boolean flag, String query);

    /**
     * listStorageSince and listStorageAfter both take a name and a long, so the compiler cannot
     * tell a call to one from the other.
     */
    List listStorageSince(String name, long since);

    List queryStorageByIds(Collection ids, DatasetWithDetails dataset, Collection items);

    Map mapStorage(Map values, List items, int id);

    List listStorageAll();

    Map mapStorageById(int id, Map values);

    Map mapStorageFiltered(DatasetWithDetails dataset, DatasetDimensionMetaModel dimension, Map values, Map extras);

    List queryStorageMap(DatasetWithDetails dataset, Map values, String name, String query);

    void updateStorage(String name, int id);

    List listStorageAfter(String name, long after);

    Map queryStorageFlags(DatasetWithDetails dataset, OverviewFilterModel filter, boolean flag, String query);

    /**
     * Drops what the store keeps of its table so the next reads go back to it (the v1 sync's answer).
     */
    void clearCache();

    /**
     * The facts of every trial that wait in preparing_for_sync (the v1 request; listStorageById reads one trial's).
     */
    List<FactForSyncModel> getForSync();
}
