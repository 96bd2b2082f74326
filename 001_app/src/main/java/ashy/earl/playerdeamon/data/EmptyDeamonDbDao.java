/*
 * Supplies the converter list for DeamonDb.Dao as an empty, unmodifiable list, so no type
 * converters are required.
 */
package ashy.earl.playerdeamon.data;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public abstract class EmptyDeamonDbDao extends DeamonDb.Dao {
  public static List create() {
    return Collections.<Class<?>>emptyList();
  }
}
