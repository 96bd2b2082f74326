/*
 * Abstract Room database base class, extended by DeamonData_ResourceDb_Impl.
 */
package ashy.earl.playerdeamon.data;

import androidx.room.RoomDatabase;

public abstract class DeamonData$ResourceDb extends RoomDatabase {
}
