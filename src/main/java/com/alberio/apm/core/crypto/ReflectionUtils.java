/*
 * Reflection helpers that look up classes, fields and methods, turn off access checks with
 * setAccessible, and then read, write or invoke them. On API 28 and above the static initializer
 * gets Class's forName, getMethod, getDeclaredMethod, getDeclaredMethods and getDeclaredField as
 * Method objects. Each helper calls through its Method when it is non-null and uses the direct
 * Class call otherwise. Through Method.invoke, a missing member is reported as
 * InvocationTargetException wrapping the usual exception, so callers of the public helpers must
 * handle either form.
 */
package com.alberio.apm.core.crypto;

import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ReflectionUtils {
    private static Method forNameMethod = null;
    private static Method getMethodMethod = null;
    private static Method getDeclaredMethodsMethod = null;
    private static Method getDeclaredMethodMethod = null;
    private static Method getDeclaredFieldMethod = null;
    /**
     * Set to false only when a lookup throws NoSuchMethodException.
     */
    private static boolean reflectionEnabled = true;

    static {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                forNameMethod = Class.class.getDeclaredMethod("forName", String.class);
                getMethodMethod = Class.class.getDeclaredMethod("getMethod", String.class, Class[].class);
                getDeclaredMethodMethod = Class.class.getDeclaredMethod("getDeclaredMethod", String.class, Class[].class);
                getDeclaredMethodsMethod = Class.class.getDeclaredMethod("getDeclaredMethods");
                getDeclaredFieldMethod = Class.class.getDeclaredMethod("getDeclaredField", String.class);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                reflectionEnabled = false;
            }
        }
    }


    private static boolean isReflectionEnabled() {
        return reflectionEnabled;
    }

    public static Class<?> forName(String name) throws InvocationTargetException, IllegalAccessException, ClassNotFoundException {
        Class<?> cls;
        if (forNameMethod != null) {
            // forName is static, hence the null receiver; a missing class comes back wrapped in
            // InvocationTargetException.
            cls = (Class<?>) forNameMethod.invoke(null, name);
        } else {
            cls = Class.forName(name);
        }
        return cls;
    }

    public static Field getDeclaredField(Class<?> cls, String name)
            throws NoSuchFieldException, InvocationTargetException, IllegalAccessException {
        Field field;
        if (getDeclaredFieldMethod != null) {
            // The class is the receiver here; callers get NoSuchFieldException directly only when
            // this reflective route is not in use.
            field = (Field) getDeclaredFieldMethod.invoke(cls, name);
        } else {
            field = cls.getDeclaredField(name);
        }
        return field;
    }

    private static Object readField(Object o, Class<?> cls, String name)
            throws SecurityException, NoSuchFieldException, IllegalArgumentException,
            IllegalAccessException, InvocationTargetException {
        // Searches the given class, so a field of a superclass can be read by passing that
        // superclass.
        final Field field = getDeclaredField(cls, name);
        field.setAccessible(true);
        return field.get(o);
    }

    public static Object getFieldValue(Object o, String name)
            throws SecurityException, NoSuchFieldException, IllegalArgumentException,
            IllegalAccessException, InvocationTargetException {
        // Only fields declared by o's runtime class are found; a field inherited from a superclass
        // makes the lookup throw.
        final Field field = getDeclaredField(o.getClass(), name);
        field.setAccessible(true);
        return field.get(o);
    }

    public static void setFieldValue(Object o, String name, Object newObject)
            throws SecurityException, NoSuchFieldException, IllegalArgumentException,
            IllegalAccessException, InvocationTargetException {
        // setAccessible allows writing private fields, but a static final field still throws
        // IllegalAccessException.
        final Field field = getDeclaredField(o.getClass(), name);
        field.setAccessible(true);
        field.set(o, newObject);
    }


    private static Method getPublicMethod(Class<?> cls, String mName, Class<?>... argT)
            throws InvocationTargetException, IllegalAccessException, NoSuchMethodException {

        Method m;
        if (getMethodMethod != null) {
            // Finds public methods only, inherited ones included.
            m = (Method) getMethodMethod.invoke(cls, mName, argT);
        } else {
            m = cls.getMethod(mName, argT);
        }

        return m;
    }

    private static Method findMethod(Class<?> cls, String mName, Class<?>... argT) throws NoSuchMethodException {
        Method m = null;
        try {
            // Tries public methods including inherited ones, then methods declared on cls through
            // the direct Class call, then both steps again on the superclass. Lookup errors are
            // swallowed so each step runs. The search ends with a NoSuchMethodException without a
            // message at a class that has no superclass.
            if (getMethodMethod != null) {
                m = (Method) getMethodMethod.invoke(cls, mName, argT);
            } else {
                m = cls.getMethod(mName, argT);
            }

        } catch (Exception ignored) {
        }

        if (m == null) {
            try {
                m = cls.getDeclaredMethod(mName, argT);
            } catch (Exception ignored) {
            }
        }

        if (m == null) {
            Class<?> superClass = cls.getSuperclass();
            if (superClass == null) {
                throw new NoSuchMethodException();
            } else {
                m = findMethod(superClass, mName, argT);
            }
        }

        return m;
    }

    private static Method[] getDeclaredMethods(Class<?> cls) throws NoSuchMethodException {
        Method[] methods = null;
        if (getDeclaredMethodsMethod != null) {
            try {
                // Only IllegalAccessException and InvocationTargetException are caught; either one
                // leaves the result null.
                methods = (Method[]) getDeclaredMethodsMethod.invoke(cls);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        } else {
            methods = cls.getDeclaredMethods();
        }
        return methods;
    }

    private static Method getDeclaredMethod(Class<?> cls, String mName, Class<?>... argT)
            throws NoSuchMethodException {
        Method method = null;
        if (getDeclaredMethodMethod != null) {
            try {
                method = (Method) getDeclaredMethodMethod.invoke(cls, mName, argT);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        } else {
            // The direct route throws NoSuchMethodException for a missing method, while the
            // reflective route above returns null.
            method = cls.getDeclaredMethod(mName, argT);
        }
        return method;
    }


    public static Object invokeMethod(Object o, String mName, Object[] arg, Class<?>... argT) throws Exception {
        Class<?> cls;
        // A Class argument is searched as itself, which suits static methods; any other object is
        // searched from its runtime class. Exceptions thrown by the target method arrive as
        // InvocationTargetException.
        if (o instanceof Class<?>) {
            cls = (Class<?>) o;
        } else {
            cls = o.getClass();
        }

        Method m = findMethod(cls, mName, argT);
        m.setAccessible(true);
        return m.invoke(o, arg);
    }

    public static Object invokeStaticMethod(Class<?> cls, String mName, Object[] arg, Class<?>... argT) throws Exception {
        // The lookup climbs superclasses, so a static method declared on a parent is found by
        // naming the child; the null receiver is ignored for static methods.
        Method method = findMethod(cls, mName, argT);
        method.setAccessible(true);
        return method.invoke(null, arg);
    }

}
