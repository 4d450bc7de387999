package app.inappmessaging.storage;

import app.filter.store.ItemStore;
import app.models.TrialIndexModel;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.flow.Flow;

import java.util.List;
import java.util.Map;

/**
 * Unlike most stores here, it does not extend ResultsSink.
 */
public interface ScheduleDao extends ItemStore
{
    /**
     * deleteSchedules takes the trial index list, while saveSchedules takes the sync flags by trial id.
     */
    void deleteSchedules(List<TrialIndexModel> schedules);

    void saveSchedules(Map<Integer, Boolean> schedules);

    List<TrialIndexModel> getAll();

    List listSchedules();

    Flow<List<TrialIndexModel>> createScheduler(CoroutineContext context);

    List listDueSchedules();

    List listExpiredSchedules();

    List listActiveSchedules();

    List listQueuedSchedules();
}
