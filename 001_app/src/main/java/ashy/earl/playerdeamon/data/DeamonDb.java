/*
 * Declares an abstract Room database base class with an empty nested Dao type.
 */
package ashy.earl.playerdeamon.data;

import androidx.room.RoomDatabase;

/**
 * @description 错误信息
 */
public abstract class DeamonDb extends RoomDatabase {

    public abstract static class Dao {

    }
}
