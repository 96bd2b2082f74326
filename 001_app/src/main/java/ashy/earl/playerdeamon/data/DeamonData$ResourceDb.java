package ashy.earl.playerdeamon.data;

import E.p_2;

/**
 * Declares no members; DeamonData_ResourceDb_Impl supplies its three resource tables.
 */
public abstract class DeamonData$ResourceDb extends p_2 {
}
