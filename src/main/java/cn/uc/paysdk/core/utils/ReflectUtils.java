package cn.uc.paysdk.core.utils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls into SDKs that are only reached by reflection. A Class target means a static member of
 * that class; any other target means a member of that object. A call that cannot be made, or that
 * throws, throws a RuntimeException.
 */
public class ReflectUtils {

    /**
     * Finds a public method by name and argument count whose parameters take these arguments,
     * calls it and returns its result.
     */
    public static Object invoke(Object target, String name, Object[] args) {
        Class<?> clazz = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method method : clazz.getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                try {
                    return call(method, target, args);
                } catch (IllegalArgumentException e) {
                    // this overload does not take these arguments; try the next one
                }
            }
        }
        throw new RuntimeException(new NoSuchMethodException(clazz.getName() + "." + name));
    }

    public static Object invoke(Object target, String name, Class<?>[] types, Object[] args) {
        Class<?> clazz = target instanceof Class ? (Class<?>) target : target.getClass();
        try {
            return call(clazz.getMethod(name, types), target, args);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    private static Object call(Method method, Object target, Object[] args) {
        try {
            return method.invoke(target instanceof Class ? null : target, args);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        }
    }

    /**
     * Returns the value of the first of the names that the class has as a public static field, or
     * null when it has none of them.
     */
    public static Object getStaticField(Class<?> clazz, String[] names) {
        for (String name : names) {
            try {
                Field field = clazz.getField(name);
                return field.get(null);
            } catch (NoSuchFieldException e) {
                // try the next name
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return null;
    }
}
