package app.db;

/**
 * sqlite 执行 select 类型sql语句(可能不止select, 要看开发人员如何实现)的时候绑定参数扩展类
 *
 */
public interface SqliteQuery {
    public String getSql();
    /**
     * Supplies values for the parameters in the SQL from getSql().
     */
    public void bindTo(SqliteBinder binder);
}
