/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.schedule.dao;

import kd.bos.servicehelper.DataStore;

/** Scheduled jobs (entity sch_job). */
public class JobDao {

    public void delete(String jobId) {
        DataStore.delete("sch_job", jobId);
    }
}
