package app.worker;

/**
 * 任务相关基础类
 */
public abstract class BaseTask implements WorkTask {
    /**
     * 执行优先级
     */
    public int priority = 5;

    /**
     * 任务当前是否有效,默认为true
     */
    public boolean active = true;
}
