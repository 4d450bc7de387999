/*
 * Display store over CollectionStore and ResultsSink that reads a MeasurementAnalysisJobModel by
 * name, id and CanopyType.
 */
package app.inappmessaging.storage;

import app.filter.store.CollectionStore;
import app.filter.store.ResultsSink;
import app.models.MeasurementAnalysisJobModel;
import app.trait.action.CanopyType;

public interface DisplayDao extends CollectionStore, ResultsSink
{
    void setDisplayCallback(MeasurementAnalysisJobModel job);

    MeasurementAnalysisJobModel getDisplayState(String name, int id, CanopyType type);

    void setDisplayState(String name, int id);
}
