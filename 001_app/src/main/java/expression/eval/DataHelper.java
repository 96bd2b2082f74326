package expression.eval;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Reflection used by ExpressionParser: members are looked up through the class and its
 * superclasses, private ones included, and arguments are matched by count and boxed type.
 */
final class DataHelper {

    /**
     * Thrown by ExpressionParser.parseLiteral for text that is not a literal.
     */
    static class ReflectorException extends Exception {
        ReflectorException() {
        }
    }

    private DataHelper() {
    }

    static List<String> listConstructors(Class type) {
        List<String> result = new ArrayList<>();
        for (Constructor constructor : type.getDeclaredConstructors()) {
            result.add(constructor.toString());
        }
        return result;
    }

    static List<String> listFields(Class type) {
        List<String> result = new ArrayList<>();
        for (Class c = type; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                result.add(field.toString());
            }
        }
        return result;
    }

    static List<String> listInterfaces(Class type) {
        List<String> result = new ArrayList<>();
        for (Class c = type; c != null; c = c.getSuperclass()) {
            for (Class i : c.getInterfaces()) {
                result.add(i.getName());
            }
        }
        return result;
    }

    static List<String> listMethods(Class type) {
        List<String> result = new ArrayList<>();
        for (Class c = type; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                result.add(method.toString());
            }
        }
        return result;
    }

    static Object newInstance(Class type, Object[] args, Class[] parameterTypes, String text)
            throws EvaluationException {
        for (Constructor constructor : type.getDeclaredConstructors()) {
            Class[] types = constructor.getParameterTypes();
            if (parameterTypes != null ? !java.util.Arrays.equals(types, parameterTypes) : !matches(types, args)) {
                continue;
            }
            try {
                constructor.setAccessible(true);
                return constructor.newInstance(args);
            } catch (InvocationTargetException e) {
                throw new EvaluationException("Constructor failed: " + text, e.getCause());
            } catch (ReflectiveOperationException | IllegalArgumentException e) {
                throw new EvaluationException("Can't create " + text, e);
            }
        }
        throw EvaluationException.memberNotFound(text, type, "<init>");
    }

    static Object invokeMethod(Class type, Object target, String name, Object[] args, String text)
            throws EvaluationException {
        for (Class c = type; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (!method.getName().equals(name) || !matches(method.getParameterTypes(), args)) {
                    continue;
                }
                if (target == null && !Modifier.isStatic(method.getModifiers())) {
                    continue;
                }
                try {
                    method.setAccessible(true);
                    return method.invoke(target, args);
                } catch (InvocationTargetException e) {
                    throw new EvaluationException("Call failed: " + text, e.getCause());
                } catch (ReflectiveOperationException | IllegalArgumentException e) {
                    throw new EvaluationException("Can't call " + text, e);
                }
            }
        }
        throw EvaluationException.memberNotFound(text, type, name);
    }

    static Object getField(Class type, Object target, String name, String text) throws EvaluationException {
        Field field = findField(type, target, name, text);
        try {
            return field.get(target);
        } catch (IllegalAccessException e) {
            throw new EvaluationException("Can't read " + text, e);
        }
    }

    static void setField(Class type, Object target, String name, Object value, String text)
            throws EvaluationException {
        Field field = findField(type, target, name, text);
        try {
            field.set(target, value);
        } catch (IllegalAccessException | IllegalArgumentException e) {
            throw new EvaluationException("Can't set " + text, e);
        }
    }

    private static Field findField(Class type, Object target, String name, String text) throws EvaluationException {
        for (Class c = type; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getName().equals(name) && (target != null || Modifier.isStatic(field.getModifiers()))) {
                    field.setAccessible(true);
                    return field;
                }
            }
        }
        throw EvaluationException.memberNotFound(text, type, name);
    }

    private static boolean matches(Class[] types, Object[] args) {
        if (types.length != args.length) return false;
        for (int i = 0; i < types.length; i++) {
            if (!accepts(types[i], args[i])) return false;
        }
        return true;
    }

    private static boolean accepts(Class type, Object arg) {
        if (arg == null) return !type.isPrimitive();
        if (!type.isPrimitive()) return type.isInstance(arg);
        if (type == boolean.class) return arg instanceof Boolean;
        if (type == char.class) return arg instanceof Character;
        if (type == int.class) return arg instanceof Integer || arg instanceof Short || arg instanceof Byte;
        if (type == long.class) return arg instanceof Long || arg instanceof Integer || arg instanceof Short || arg instanceof Byte;
        if (type == float.class) return arg instanceof Float || arg instanceof Long || arg instanceof Integer;
        if (type == double.class) return arg instanceof Number;
        if (type == short.class) return arg instanceof Short || arg instanceof Byte;
        if (type == byte.class) return arg instanceof Byte;
        return false;
    }
}
