package master.flame.danmaku.danmaku.parser;

/*
 * Stand-in for DanmakuFlameMaster (not served): the raw data a parser reads items from.
 */
public interface IDataSource<T> {

    T data();

    void release();
}
