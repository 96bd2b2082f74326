package ashy.earl.playerdeamon.data;

import E.p_2;

/**
 * @description 错误信息
 */
public abstract class DeamonDb extends p_2 {

    /**
     * Empty marker class, used only as a map key in DeamonDb_Impl.p.
     */
    public abstract static class Dao {

    }
}
