/*
 * Looks up classes, fields and methods by name, then reads, writes or calls them after forcing
 * access with setAccessible. On Android P and later, a static block fetches Class's own forName,
 * getMethod, getDeclaredMethod, getDeclaredMethods and getDeclaredField as Method objects, and
 * lookups then go through Method.invoke on them. On earlier versions, or wherever a cached method
 * is null, lookups call Class directly. findMethod is the shared search behind both invoke
 * helpers: it widens from public methods to declared ones and then climbs the superclass chain.
 */
package com.alberio.muf.deviceid;

import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ReflectUtil {

    /**
     * Turns false only when the P-and-later lookups throw; below P it stays true even though no
     * cached method is set.
     */
    private static boolean reflectAvailable = true;

    private static Method forNameMethod = null;
    private static Method getMethodMethod = null;
    private static Method getDeclaredMethodsMethod = null;
    private static Method getDeclaredMethodMethod = null;
    private static Method getDeclaredFieldMethod = null;

    static {
        // Any Throwable here is caught; methods fetched before the failure keep their values and
        // are still used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) try {
            forNameMethod = Class.class.getDeclaredMethod("forName", String.class);
            getMethodMethod = Class.class.getDeclaredMethod("getMethod", String.class, Class[].class);
            getDeclaredMethodMethod = Class.class.getDeclaredMethod("getDeclaredMethod", String.class, Class[].class);
            getDeclaredMethodsMethod = Class.class.getDeclaredMethod("getDeclaredMethods");
            getDeclaredFieldMethod = Class.class.getDeclaredMethod("getDeclaredField", String.class);
        } catch (Throwable e) {
            e.printStackTrace();
            reflectAvailable = false;
        }
    }

    public static boolean isAvailable() {
        return reflectAvailable;
    }

    public static Class<?> forName(String className) throws InvocationTargetException, IllegalAccessException, ClassNotFoundException {
        if(forNameMethod != null) {
            return (Class<?>)forNameMethod.invoke(null, className);
        } else {
            return Class.forName(className);
        }
    }

    /**
     * Finds only fields that objClass declares itself, not inherited ones; on the reflective path
     * a missing field arrives wrapped in InvocationTargetException.
     */
    private static Field findField(Class<?> objClass, String fieldName) throws NoSuchFieldException, InvocationTargetException, IllegalAccessException {
        if(getDeclaredFieldMethod != null) {
            return (Field)getDeclaredFieldMethod.invoke(objClass, fieldName);
        } else {
            return objClass.getDeclaredField(fieldName);
        }
    }

    /**
     * Takes the declaring class separately, so it can read a field declared in a superclass of
     * objThis, or a static field when objThis is null.
     */
    static Object getFieldValueFrom(Object objThis, Class<?> objClass, String fieldName) throws SecurityException, NoSuchFieldException, IllegalArgumentException,
            IllegalAccessException, InvocationTargetException {
        Field field = findField(objClass, fieldName);
        field.setAccessible(true);
        return field.get(objThis);
    }

    /**
     * Searches only obj's runtime class, so a field declared in a parent class needs
     * getFieldValueFrom.
     */
    public static Object getFieldValue(Object obj, String fieldName) throws SecurityException, NoSuchFieldException,
            IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        Field field = findField(obj.getClass(), fieldName);
        field.setAccessible(true);
        return field.get(obj);
    }

    public static void setFieldValue(Object obj, String fieldName, Object fieldValue)
            throws SecurityException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        Field field = findField(obj.getClass(), fieldName);
        field.setAccessible(true);
        field.set(obj, fieldValue);
    }

    private static Method getPublicMethod(Class<?> objClass, String methodName, Class<?>... paramClasses)
            throws InvocationTargetException, IllegalAccessException, NoSuchMethodException {
        if(getMethodMethod != null) {
            return (Method)getMethodMethod.invoke(objClass, methodName, paramClasses);
        } else {
            return objClass.getMethod(methodName, paramClasses);
        }
    }

    /**
     * For each class from objClass upward, tries public methods (inherited ones included) and then
     * that class's own methods of any access. Every lookup exception is swallowed, so the only
     * error is a bare NoSuchMethodException, thrown on reaching a class with no superclass such as
     * Object. Example: a parent's private method fails both lookups on the child and is found one
     * level up.
     */
    public static Method findMethod(Class<?> objClass, String methodName, Class<?>... paramClasses) throws NoSuchMethodException {
        Method method = null;
        try {
            method = getPublicMethod(objClass, methodName, paramClasses);
        } catch (Exception e) {
        }
        if (method == null) {
            try {
                method = objClass.getDeclaredMethod(methodName, paramClasses);
            } catch (Exception e) {
            }
        }
        if (method == null) {
            Class<?> superClass = objClass.getSuperclass();
            if (superClass == null) {
                throw new NoSuchMethodException();
            } else {
                return findMethod(superClass, methodName, paramClasses);
            }
        }
        return method;
    }

    /**
     * Returns null after printing the stack trace when the reflective call fails; the null
     * argument array means a call with no arguments.
     */
    public static Method[] getAllDeclaredMethods(Class<?> objClass) throws NoSuchMethodException {
        Method[] methods = null;
        if(getDeclaredMethodsMethod != null) {
            try {
                methods = (Method[])getDeclaredMethodsMethod.invoke(objClass, (Object[])null);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else {
            methods = objClass.getDeclaredMethods();
        }
        return methods;
    }

    /**
     * On the reflective path a failure is printed and gives null, but on the direct path
     * NoSuchMethodException is thrown, so callers must handle both outcomes.
     */
    public static Method findDeclaredMethod(Class<?> objClass, String methodName, Class<?>... paramClasses) throws NoSuchMethodException {
        Method method = null;
        if(getDeclaredMethodMethod != null) {
            try {
                method = (Method)getDeclaredMethodMethod.invoke(objClass, methodName, paramClasses);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else {
            method = objClass.getDeclaredMethod(methodName, paramClasses);
        }
        return method;
    }

    /**
     * When obj is itself a Class, the method is searched on that class and invoked with the Class
     * as receiver, which suits static methods. A null paramClasses means a no-argument method, and
     * args is then ignored.
     */
    public static Object invokeMethod(Object obj, String methodName, Object[] args, Class<?>... paramClasses)
            throws Exception {
        Object result = null;
        Class<?> objClass = (obj instanceof Class<?>) ? ((Class<?>) obj) : obj.getClass();

        if (paramClasses != null) {
            Method method = findMethod(objClass, methodName, paramClasses);
            method.setAccessible(true);
            result = method.invoke(obj, args);
        } else {
            Method method = findMethod(objClass, methodName, new Class<?>[0]);
            method.setAccessible(true);
            result = method.invoke(obj);
        }
        return result;
    }

    /**
     * The receiver is null, so the method found must be static; an instance method makes
     * Method.invoke throw NullPointerException.
     */
    public static Object invokeStaticMethod(Class<?> objClass, String methodName, Object[] args, Class<?>... paramClasses)
            throws Exception {
        Object result = null;

        if (paramClasses != null) {
            Method method = findMethod(objClass, methodName, paramClasses);
            method.setAccessible(true);
            result = method.invoke(null, args);
        } else {
            Method method = findMethod(objClass, methodName, new Class<?>[0]);
            method.setAccessible(true);
            result = method.invoke(null);
        }
        return result;
    }
}
