/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.schedule.executor;

import kd.bos.schedule.dao.JobDao;
import kd.bos.schedule.dao.ScheduleDao;

/** Hands out the data access objects of the schedule service. */
public class ScheduleObjectFactory {

    private final JobDao jobDao = new JobDao();
    private final ScheduleDao scheduleDao = new ScheduleDao();

    public JobDao getJobDao() {
        return jobDao;
    }

    public ScheduleDao getScheduleDao() {
        return scheduleDao;
    }
}
