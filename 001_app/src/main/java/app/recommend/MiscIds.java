package app.recommend;

public abstract class MiscIds {

    /**
     * Public static and not final, so every reader shares one assignable value.
     */
    public static int miscId = 2131099690;

}
