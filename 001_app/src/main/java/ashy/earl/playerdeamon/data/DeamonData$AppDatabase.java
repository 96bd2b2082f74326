/*
 * Abstract Room database base class, extended by DeamonData_AppDatabase_Impl.
 */
package ashy.earl.playerdeamon.data;

import androidx.room.RoomDatabase;

public abstract class DeamonData$AppDatabase extends RoomDatabase {
}
