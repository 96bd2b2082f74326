package dao;

import java.util.Collections;
import java.util.List;

/**
 * Implementation side of ResourceDao; its queries use no type converters.
 */
public final class ResourceDaoImpl implements ResourceDao {
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
