/*
 * Declares the callbacks through which a query or statement supplies each parameter value by
 * index, one method per value type.
 */
package app.db;

import java.io.Closeable;

/**
 * sqlite 执行sql的时候用于绑定sql语句中的参数值
 *
 */

public interface SqliteBinder extends Closeable {
    public void bindDouble(int index, double value);
    public void bindLong(int index, long value);
    public void bindString(int index, String value);
    public void bindBlob(int index, byte[] value);
    public void bindNull(int index);
}
