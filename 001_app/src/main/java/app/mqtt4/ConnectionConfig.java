package app.mqtt4;

import app.rx.TaskScheduler;
import app.rx.schedulers.SchedulerPool;

public interface ConnectionConfig {

    /**
     * An interface field is static and final, so this scheduler is fetched once, when the
     * interface initializes.
     */
    TaskScheduler DEFAULT_CONFIG = SchedulerPool.defaultScheduler();
}
