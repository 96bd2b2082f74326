package app.reflect;

import U8.a_2;
import U8.h_2;

import java.util.List;
import java.util.Map;

/**
 * Callable description; call takes positional arguments, callBy takes them keyed in a map.
 */
public interface Callable2 extends a_2 {
    Object call(Object... args);

    Object callBy(Map map);

    List getParameters();

    h_2 getReturnType();

    List getTypeParameters();

    Visibility getVisibility();

    boolean isAbstract();

    boolean isFinal();

    boolean isOpen();
}
