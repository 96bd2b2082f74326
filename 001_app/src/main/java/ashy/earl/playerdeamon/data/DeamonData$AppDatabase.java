package ashy.earl.playerdeamon.data;

import E.p_2;

/**
 * Declares no members; DeamonData_AppDatabase_Impl supplies its concrete User schema.
 */
public abstract class DeamonData$AppDatabase extends p_2 {
}
