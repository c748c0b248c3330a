/*
 * Finds and calls methods, and reads fields, by name through reflection, opening private members
 * with setAccessible. getMethod is the core lookup: it walks from a class up its superclasses,
 * stopping before Object, and matches a name and parameter types, accepting declared types that
 * are supertypes of those given. callMethod infers those types from its runtime arguments and
 * passes them to getMethod. isMethodAvailable and callMethodWithDefault turn failures on that path
 * into false or a default value.
 */
package com.velledex.utilities;

import com.velledex.utilities.exceptions.NotFoundException;
import org.apache.commons.lang3.ClassUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;

public class ReflectionHelper {
    private ReflectionHelper() {
    }

    /**
     * Inherited methods count too, since getMethod searches superclasses.
     */
    public static boolean isMethodAvailable(String name, Class<?> cls,
                                            Class<?>... params) {
        try {
            getMethod(name, cls, params);
        } catch (NoSuchMethodException e) {
            return false;
        }

        return true;
    }

    public static Object callMethod(String name, Class<?> cls, Object obj,
                                    Object... params) throws NotFoundException, NoSuchMethodException,
            InvocationTargetException, IllegalAccessException {
        List<Method> candidates = new LinkedList<Method>();

        // Only methods declared on cls itself are counted here, by name and arity, although
        // getMethod then searches superclasses too.
        for (Method declared : cls.getDeclaredMethods()) {
            if (declared.getName().equals(name)
                    && (declared.getParameterTypes().length == params.length)) {
                candidates.add(declared);
            }
        }

        DebugHelper.assertTrue(candidates.size() == 1);

        Class<?>[] args = null;

        if (params != null && params.length > 0) {
            args = new Class<?>[params.length];
            Class<?>[] paramTypes = candidates.get(0).getParameterTypes();

            // Arguments must be non-null, since their runtime classes are read. For f(int) called
            // with 5, Integer fits int with autoboxing, so int.class is passed and getMethod finds
            // f(int) instead of looking for f(Integer).
            for (int i = 0; i < params.length; i++) {
                // The declared type is used when it takes the argument, a primitive one its wrapper
                if (ClassUtils.isAssignable(params[i].getClass(), paramTypes[i], true)
                ) {
                    args[i] = paramTypes[i];
                } else {
                    args[i] = params[i].getClass();
                }
            }
        }

        // With no arguments args stays null, which getDeclaredMethod treats as an empty parameter
        // list.
        Method method = getMethod(name, cls, args);
        method.setAccessible(true);
        return method.invoke(obj, params);
    }

    public static Method getMethod(String name, Class<?> cls,
                                   Class<?>... params) throws NoSuchMethodException {
        // Methods declared only on Object are never found, since the search stops before it.
        while (!cls.equals(Object.class)) {
            try {
                List<Method> candidates = new LinkedList<Method>();
                int paramCount = params == null ? 0 : params.length;

                for (Method declared : cls.getDeclaredMethods()) {
                    if (declared.getName().equals(name)
                            && (declared.getParameterTypes().length == paramCount)) {
                        candidates.add(declared);
                    }
                }

                // The first candidate whose exact lookup succeeds, after subclass types are
                // widened to its declared ones, is returned.
                for (Method m : candidates) {
                    Class<?>[] args = null;

                    if (params != null && (params.length > 0)) {
                        args = new Class<?>[params.length];
                        Class<?>[] paramTypes = m.getParameterTypes();

                        for (int i = 0; i < params.length; i++) {
                            // Allow subclasses to be used as parameters
                            if (paramTypes[i].isAssignableFrom(params[i])) {
                                args[i] = paramTypes[i];
                            } else {
                                args[i] = params[i];
                            }
                        }
                    }

                    try {
                        return cls.getDeclaredMethod(name, args);
                    } catch (NoSuchMethodException ignored) {
                    }
                }
            } catch (SecurityException e) {
            }

            // A SecurityException or no match on this class moves the search on to the superclass.
            cls = cls.getSuperclass();
        }

        throw new NoSuchMethodException();
    }

    public static Object callMethodWithDefault(Object defaultRetVal, String name,
                                               Class<?> cls, Object obj, Object... params) {
        // Any Exception yields defaultRetVal, including a failure inside the invoked method, which
        // reflection wraps in InvocationTargetException.
        Object retval = defaultRetVal;

        try {
            retval = callMethod(name, cls, obj, params);
        } catch (Exception ignored) {
        }

        return retval;
    }

    public static Object getField(Object instance, String fieldName) throws NotFoundException {
        // Only fields declared on the runtime class are searched, not inherited ones.
        Class<?> clazz = instance.getClass();
        Field[] declaredFields = clazz.getDeclaredFields();

        for (Field field : declaredFields) {
            if (field.getName().equals(fieldName)) {
                try {
                    field.setAccessible(true);
                    return field.get(instance);
                }catch (IllegalAccessException e) {
                    throw new NotFoundException("inaccessible");
                }
            }
        }
        throw new NotFoundException("nosuchfield");
    }

    public static int getFieldAsInt(Object instance, String fieldName, int defaultValue) {
        try {
            Object object = getField(instance, fieldName);
            // Only an Integer value is returned; null, a Long or any other type falls back to
            // defaultValue.
            if (object instanceof Integer)
                return (Integer) object;
        }catch (NotFoundException ignored) {
        }
        return defaultValue;
    }

    /**
     * A missing or inaccessible field, or a null value, yields defaultValue. Any other value is
     * converted with toString.
     */
    public static String getFieldAsString(Object instance, String fieldName, String defaultValue) {
        try {
            Object object = getField(instance, fieldName);
            return object == null ? defaultValue : object.toString();
        }catch (NotFoundException e) {
            return defaultValue;
        }
    }
}
