/*
 * Integer codes for the states of a login connection, with stateName giving each a short label for
 * logs.
 */
package app.mqtt3;

public abstract class ModuleState {

    /**
     * 断开连接
     */
    public static final int DISCONNECTED = 1;
    /**
     * 获取登录信息
     */
    public static final int FETCH_LOGIN_INFO = 2;
    /**
     * 获得了登录信息
     */
    public static final int GOT_LOGIN_INFO = 3;
    /**
     * 正在登录
     */
    public static final int LOGINING = 4;
    /**
     * 登录成功
     */
    public static final int LOGINED = 5;
    /**
     * 在别处登录
     */
    public static final int LOGINED_BY_OTHER = 6;
    /**
     * 错误
     */
    public static final int ERROR = 7;
    /**
     * 等待网络
     */
    public static final int WAIT_NETWORK = 8;

    /**
     * Unlisted values get a generated label. For example, 6 gives "login-by-other" and 9 gives
     * "unknown-9".
     */
    public static String stateName(int state) {
        switch (state) {
            case DISCONNECTED:
                return "disconnected";
            case FETCH_LOGIN_INFO:
                return "fetch-login-info";
            case GOT_LOGIN_INFO:
                return "got-login-info";
            case LOGINING:
                return "logining";
            case LOGINED:
                return "logined";
            case LOGINED_BY_OTHER:
                return "login-by-other";
            case ERROR:
                return "error";
            case WAIT_NETWORK:
                return "wait-network";
            default:
                return "unknown-" + state;
        }
    }

}
