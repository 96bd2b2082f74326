package master.flame.danmaku.danmaku.model;

/*
 * Stand-in for DanmakuFlameMaster (not served): the danmaku timeline clock, in ms.
 */
public class DanmakuTimer {
    public long currMillisecond;

    public long update(long curr) {
        long delta = curr - currMillisecond;
        currMillisecond = curr;
        return delta;
    }
}
