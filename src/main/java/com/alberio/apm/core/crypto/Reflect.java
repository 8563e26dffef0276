/*
 * Reflection helpers that look up classes, fields and methods, turn off access checks with
 * setAccessible, and then read, write or invoke them. On API 28 and above the static initializer
 * fetches Class's own forName, getMethod, getDeclaredMethod, getDeclaredMethods and
 * getDeclaredField as Method objects. Each helper calls through these when they are non-null and
 * uses the direct Class call otherwise. Through Method.invoke, a failed lookup arrives wrapped in
 * InvocationTargetException, which is why several helpers check causes or swallow exceptions. The
 * helpers that take several names try them in order and return the first hit or null.
 */
package com.alberio.apm.core.crypto;

import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class Reflect {
    private static Method forNameMethod = null;
    private static Method getMethodMethod = null;
    private static Method getDeclaredMethodsMethod = null;
    private static Method getDeclaredMethodMethod = null;
    private static Method getDeclaredFieldMethod = null;
    /**
     * Set to false when the static lookups throw; it stays true below API 28, where no lookup is
     * attempted.
     */
    private static boolean reflectionEnabled = true;

    static {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                // The lookups run in order, so a failure part-way leaves the earlier fields set
                // and the later ones null. Each helper checks its own field, so in that case the
                // helpers use different routes.
                forNameMethod = Class.class.getDeclaredMethod("forName", String.class);
                getMethodMethod = Class.class.getDeclaredMethod("getMethod", String.class, Class[].class);
                getDeclaredMethodMethod = Class.class.getDeclaredMethod("getDeclaredMethod", String.class, Class[].class);
                getDeclaredMethodsMethod = Class.class.getDeclaredMethod("getDeclaredMethods");
                getDeclaredFieldMethod = Class.class.getDeclaredMethod("getDeclaredField", String.class);
            } catch (Throwable ex) {
                ex.printStackTrace();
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
            // forName is static, hence the null receiver; a missing class arrives here as an
            // InvocationTargetException wrapping ClassNotFoundException.
            cls = (Class<?>) forNameMethod.invoke(null, name);
        } else {
            cls = Class.forName(name);
        }
        return cls;
    }
    
    private static Field getDeclaredField(Class<?> cls, String name)
            throws NoSuchFieldException, InvocationTargetException, IllegalAccessException {
        Field field;
        if (getDeclaredFieldMethod != null) {
            // The class is the receiver; a missing field comes out as InvocationTargetException
            // whose cause is NoSuchFieldException.
            field = (Field) getDeclaredFieldMethod.invoke(cls, name);
        } else {
            field = cls.getDeclaredField(name);
        }
        return field;
    }
    
    private static Object getFieldValueFrom(Object o, Class<?> cls, String name)
            throws SecurityException, NoSuchFieldException, IllegalArgumentException,
            IllegalAccessException, InvocationTargetException {
        // Looks in the given class rather than in o's runtime class, so a field declared on a
        // superclass can be reached by passing that superclass.
        final Field field = getDeclaredField(cls, name);
        field.setAccessible(true);
        return field.get(o);
    }
    
    private static Object getFieldValue(Object o, String name)
            throws SecurityException, NoSuchFieldException, IllegalArgumentException,
            IllegalAccessException, InvocationTargetException {
        // Only fields declared on o's runtime class itself are found; an inherited field makes the
        // lookup throw.
        final Field field = getDeclaredField(o.getClass(), name);
        field.setAccessible(true);
        return field.get(o);
    }
    
    private static void setFieldValue(Object o, String name, Object newObject)
            throws SecurityException, NoSuchFieldException, IllegalArgumentException,
            IllegalAccessException, InvocationTargetException {
        final Field field = getDeclaredField(o.getClass(), name);
        field.setAccessible(true);
        field.set(o, newObject);
    }
    
    
    private static Method getMethod(Class<?> cls, String mName, Class<?>... argT)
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
    
    public static Method findMethod(Class<?> cls, String mName, Class<?>... argT) throws NoSuchMethodException {
        Method m = null;
        try {
            // Search order is public methods including inherited ones, then any method declared on
            // cls, then both steps again on each superclass. Lookup errors are swallowed so the
            // next step runs. For example, a private method of a parent is missed by both steps on
            // the child and found by the declared-method step on the parent.
            if (getMethodMethod != null) {
                m = (Method) getMethodMethod.invoke(cls, mName, argT);
            } else {
                m = cls.getMethod(mName, argT);
            }
            
        } catch (Exception ignored) {
        }
        
        if (m == null) {
            try {
                // This step always uses the direct Class call, whatever the static lookups found.
                m = cls.getDeclaredMethod(mName, argT);
            } catch (Exception ignored) {
            }
        }
        
        if (m == null) {
            Class<?> superClass = cls.getSuperclass();
            if (superClass == null) {
                // Reached when the chain ends without a match at a class that has no superclass,
                // such as Object or an interface; the exception carries no message.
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
                // Returns null if the call made through reflection fails.
                methods = (Method[]) getDeclaredMethodsMethod.invoke(cls);
            } catch (Throwable e) {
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
                // On this route a missing method is caught and gives null, while the direct route
                // below throws NoSuchMethodException.
                method = (Method) getDeclaredMethodMethod.invoke(cls, mName, argT);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else {
            method = cls.getDeclaredMethod(mName, argT);
        }
        return method;
    }
    
    
    public static Object invokeMethod(Object o, String mName, Object[] arg, Class<?>... argT) throws Exception {
        Class<?> cls;
        // When o is a Class, the lookup runs on that class itself, as for a static call; any other
        // object is searched from its runtime class. For a static method, invoke ignores the
        // receiver.
        if (o instanceof Class<?>) {
            cls = (Class<?>) o;
        } else {
            cls = o.getClass();
        }
        
        Method m = findMethod(cls, mName, argT);
        m.setAccessible(true);
        return m.invoke(o, arg);
    }
    
    private static Object invokeStaticMethod(Class<?> cls, String mName, Object[] arg, Class<?>... argT) throws Exception {
        Object obj = null;
        
        // argT is null only when null is passed explicitly; a method with no parameters is then
        // looked up and invoked with no arguments.
        if (argT != null) {
            Method method = findMethod(cls, mName, argT);
            method.setAccessible(true);
            obj = method.invoke(null, arg);
        } else {
            Method method = findMethod(cls, mName);
            method.setAccessible(true);
            obj = method.invoke(null);
        }
        
        return obj;
    }
    
    private static Field findField(final Class<?> clazz, final String... names) {
        try {
            if (names == null || names.length == 0) {
                return null;
            }
            
            Field f = null;
            for (String name : names) {
                try {
                    // NoSuchFieldException, whether direct or as the cause of an
                    // InvocationTargetException, moves on to the next name. Any other error ends
                    // the search, and the outer catch returns null.
                    f = getDeclaredField(clazz, name);
                } catch (NoSuchFieldException ignored) {
                } catch (InvocationTargetException e) {
                    if (!(e.getCause() instanceof NoSuchFieldException)) {
                        throw e;
                    }
                }
                if (f != null) {
                    break;
                }
            }
            
            if (f != null) {
                // The first field found is made accessible so callers can read it without further
                // checks.
                f.setAccessible(true);
            }
            
            return f;
        } catch (Exception e) {
            return null;
        }
    }
    
    static <T> T readField(final Class<?> clazz, final Object object, final String... fields) {
        
        final Field f = findField(clazz, fields);
        if (f == null) {
            return null;
        }
        
        try {
            // The cast is unchecked, so a wrong T shows up as ClassCastException where the caller
            // stores the result, not here. For a static field, object may be null.
            @SuppressWarnings("unchecked")
            T ret = (T) f.get(object);
            return ret;
        } catch (Exception e) {
            return null;
        }
    }
    
    static <T> T readFieldFromClasses(final String[] clazzes, final Object object, final String... fields) {
        // Uses the first class name that loads; returns null if none loads or no field matches.
        final Class<?> clazz = findClass(clazzes);
        if (clazz != null) {
            return readField(clazz, object, fields);
        }
        
        return null;
    }
    
    public static Class<?> findClass(final String[] classes) {
        Class<?> clazz = null;
        
        if (classes == null || classes.length == 0) {
            return null;
        }
        
        for (String cls : classes) {
            try {
                // Loads with Class.forName directly; a name that fails to load is skipped and the
                // next one is tried.
                clazz = Class.forName(cls);
            } catch (Exception ignored) {
            }
            if (clazz != null) {
                break;
            }
        }
        
        return clazz;
    }

}
