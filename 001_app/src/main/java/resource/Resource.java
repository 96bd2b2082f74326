package resource;

/**
 * A loaded resource held in memory: its data, its size in bytes and the class of its data;
 * release frees what it holds.
 */
public interface Resource {
    Object get();

    int getSize();

    Class getDataClass();

    void release();
}
