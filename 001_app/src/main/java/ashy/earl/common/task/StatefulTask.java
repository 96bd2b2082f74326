package ashy.earl.common.task;

/**
 * A job (see AbstractTask) whose subclasses mark the result of the sub-task in a slot as come by
 * setState(id).
 */
public abstract class StatefulTask extends AbstractTask {
    protected StatefulTask(String name) {
        super(name);
    }

    /** Empties slot {@code id}: its sub-task's result has come. */
    protected void setState(int id) {
        clearState(id);
    }
}
