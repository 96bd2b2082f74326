package app.task;

import ashy.earl.common.task.MethodTask;

/**
 * The bound task every TaskFactory form returns. The build/toTask/task/getTask/toRunnable forms
 * the callers end a factory call with all give this same task. As a reply it holds two values,
 * (result, error) or (set, result), read back with getSetArg/getResult.
 */
public class Callback extends CacheTask {
    public Callback(EventUtils key, Object target, Object... values) {
        super(key, target, values);
    }

    public Callback build() {
        return this;
    }

    public Callback toTask() {
        return this;
    }

    public Callback task() {
        return this;
    }

    public Callback getTask() {
        return this;
    }

    public Runnable toRunnable() {
        return this;
    }

    /**
     * A task that runs this one, then hands (its value, the exception it threw) to the key's
     * method on the target, on the executor current now.
     */
    public MethodTask then(EventUtils key, Object target) {
        return new MethodTask(this, new Callback(key, target));
    }

    public MethodTask withCallback(EventUtils key, Object target) {
        return then(key, target);
    }

    /** The first value held. */
    public Object getSetArg() {
        return value(0);
    }

    /** The second value held; null until a reply's values are set. */
    public Object getResult() {
        return value(1);
    }

    /** The result a reply gets when nothing else is found: the first value it holds. */
    public Object defaultResult() {
        return getSetArg();
    }

    /** Ends a reply that was run in place: posted later, it does not run again. */
    public void finish() {
        cancel();
    }
}
