/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.schedule.dao;

import kd.bos.servicehelper.DataStore;

/** Schedule plans (entity sch_schedule). */
public class ScheduleDao {

    public void delete(String scheduleId) {
        DataStore.delete("sch_schedule", scheduleId);
    }
}
