package app.db;

/**
 * 提供手动执行非 select 类型sql语句的接口.
 *
 * 1. 提供方便的参数绑定
 *    {@link SqliteBinder}
 * 2. 提供获取执行结果影响到的数据的接口
 */

public interface SqliteStatement extends SqliteBinder {

    /**
     * Runs the bound statement and reports the data it affected.
     */
    public int executeUpdateDelete();
    public long executeInsert();
}
