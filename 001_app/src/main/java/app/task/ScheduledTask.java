package app.task;

import ipc.IpcResultSink;

import java.util.Arrays;

/**
 * A task bound to a method key, a target and argument values. Run, it calls the key on the target
 * with the values packed as the EventArgs of the key's arity (missing values are null, extra ones
 * are left out), and returns what the method returned. As a reply it takes (result, error) as its
 * values by setResult. DelayedTask, CacheTask and Callback are names the callers give this task.
 */
public class ScheduledTask extends IpcResultSink<Object, Object, Object> {
    private final EventUtils key;
    private final Object target;
    private Object[] values;

    protected ScheduledTask(EventUtils key, Object target, Object... values) {
        this.key = key;
        this.target = target;
        this.values = values;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object execute() {
        return key.invoke(target, EventArgs.of(key.arity, values));
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object invokeWith(Object value1, Object value2) {
        return key.invoke(target, EventArgs.of(key.arity, new Object[]{value1, value2}));
    }

    /** The values later runs use, in place of those held before. */
    @Override
    public void setArgs(Object arg1, Object arg2) {
        values = new Object[]{arg1, arg2};
    }

    Object value(int index) {
        return index < values.length ? values[index] : null;
    }

    @Override
    public String toString() {
        return key + Arrays.toString(values);
    }
}
