package app.inappmessaging.storage;

import app.api.ApiCall;
import app.coroutines.CoroutineContext;
import app.filter.store.ItemStore;

import java.util.List;
import java.util.Map;

/**
 * Unlike most stores here, it does not extend ResultsSink.
 */
public interface ScheduleDao extends ItemStore
{
    /**
     * deleteSchedules takes a raw List, while saveSchedules takes a raw Map.
     */
    void deleteSchedules(List schedules);

    void saveSchedules(Map schedules);

    List listSchedules();

    ApiCall createScheduler(CoroutineContext context);

    List listDueSchedules();

    List listExpiredSchedules();

    List listActiveSchedules();

    List listQueuedSchedules();
}
