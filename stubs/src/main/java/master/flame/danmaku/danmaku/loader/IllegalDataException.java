package master.flame.danmaku.danmaku.loader;

/*
 * Stand-in for DanmakuFlameMaster (not served): the loader could not read its input.
 */
public class IllegalDataException extends Exception {
    public IllegalDataException(String message) {
        super(message);
    }
}
