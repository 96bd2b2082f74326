package app.sysservice;

public abstract class UserIds {
    /**
     * Each Android user gets a block of 100000 uids. For example, uid 1010123 / 100000 = user 10.
     */
    public static final int PER_USER_RANGE = 100000;

    public static final int getUserId() {
        return android.os.Process.myUid() / PER_USER_RANGE;
    }
}
