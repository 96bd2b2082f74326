package app.rensavel;

public abstract class ViewIds {
    /**
     * Holds a resource id taken from the generated R.layout class.
     */
    public static int viewId = atbd.test.filter.R.layout.acc;
}
