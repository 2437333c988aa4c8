/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.schedule.executor;

/** The schedule service; in the stand-in it is always there and works on the sch_job / sch_schedule records of the store. */
public class ExecutorService {

    private static final ExecutorService INSTANCE = new ExecutorService();

    private final ScheduleObjectFactory objectFactory = new ScheduleObjectFactory();

    public static ExecutorService getInstance() {
        return INSTANCE;
    }

    public ScheduleObjectFactory getObjectFactory() {
        return objectFactory;
    }
}
