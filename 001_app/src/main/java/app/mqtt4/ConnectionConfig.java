/*
 * Exposes RxJava's computation scheduler as a shared default scheduler constant.
 */
package app.mqtt4;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

public interface ConnectionConfig {

    Scheduler DEFAULT_CONFIG = Schedulers.computation();
}
