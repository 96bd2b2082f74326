package dao;

import java.util.Collections;
import java.util.List;

/**
 * Implementation side of UserDao; its queries use no type converters.
 */
public final class UserDaoImpl implements UserDao {
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
