/*
 * Reflection helpers that find a Field by name or by type, make it accessible, and read or write
 * its value. findField walks the class and its superclasses. getDeclaredFieldOrThrow,
 * findFieldByType and the ByName helpers search only the fields declared on the one class they are
 * given. Failures come back as a plain Exception naming the field or type, or, for the ByName
 * helpers, as the reflection exceptions themselves.
 */
package com.alberio.apm.agent.impl.utils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

public final class ReflectUtil {

    /**
     * Searches from clazz upward and returns the first match, so a subclass field hides a
     * superclass field of the same name. Each miss prints a stack trace before moving to the
     * parent, and a null clazz goes straight to the throw.
     */
    public static Field findField(Class<?> clazz, String name) throws Exception {
        Class<?> final_clazz = clazz;
        while (final_clazz != null) {
            Field final_field = null;
            try {
                final_field = final_clazz.getDeclaredField(name);
                if (final_field != null) {
                    final_field.setAccessible(true);
                    return final_field;
                }
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
            final_clazz = final_clazz.getSuperclass();
        }

        throw new Exception("Could not find field name : " + name);
    }

    public static Field findFieldByType(Class<?> clazz, Class<?> type) throws Exception {
        Field found = null;
        Field[] declaredFields = clazz.getDeclaredFields();
        for (Field field : declaredFields) {
            // Matches fields whose type is type or a subtype of it. With type Object, for example,
            // every non-primitive field matches, so this throws unless at most one such field is
            // declared.
            if (type.isAssignableFrom(field.getType())) {
                // A second match throws instead of choosing between them, and the message names
                // both fields.
                if (found != null) {
                    throw new Exception("Field is ambiguous : had find class name " +
                            found.getName() + " current find class name " + field.getName());
                }
                found = field;
            }
        }

        if (found != null) {
            found.setAccessible(true);
            return found;
        }

        throw new Exception("Could not find field matching type : " + type.getName());
    }

    /**
     * A null field yields null instead of throwing. For a static field the object argument is
     * ignored by Field.get; for an instance field it must be an instance of the declaring class.
     */
    public static Object getFieldValue(Field field, Object object) throws Exception {
        if (field == null) {
            return null;
        }
        field.setAccessible(true);
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            // The new Exception carries e.getCause() as its cause, not e itself.
            throw new Exception("Unable to get value of field", e.getCause());
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            throw new Exception("Unable to get value of field", e.getCause());
        }
    }

    /**
     * Unlike findField, this searches only clazz's own declared fields and reports a miss with the
     * Exception below, not NoSuchFieldException.
     */
    public static Field getDeclaredFieldOrThrow(Class<?> clazz, String name) throws Exception {
        Field field = null;
        try {
            field = clazz.getDeclaredField(name);
        } catch (NoSuchFieldException e) {
        }
        if (field != null) {
            field.setAccessible(true);
            return field;
        }
        throw new Exception("Could not find field name : " + name);
    }

    private static Field getDeclaredFieldQuiet(Class<?> clazz, String name) throws NoSuchFieldException,
            InvocationTargetException, IllegalAccessException {
        return clazz.getDeclaredField(name);
    }

    /**
     * The field is looked up on unwrapperClass, which may be a superclass of the instance's
     * runtime class, so a private field declared on that superclass can be read.
     */
    private static Object getFieldValueFromClass(Object instanceBeingUnwrapped, Class<?> unwrapperClass, String fieldName)
            throws SecurityException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException,
            InvocationTargetException {

        Field field = unwrapperClass.getDeclaredField(fieldName);
        field.setAccessible(true);

        return field.get(instanceBeingUnwrapped);

    }

    /**
     * Looks only at the runtime class of object, so a field declared on a superclass throws
     * NoSuchFieldException, and a null object throws NullPointerException.
     */
    public static Object getFieldValueByName(Object object, String fieldName) throws SecurityException,
            NoSuchFieldException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {

        Field field = object.getClass().getDeclaredField(fieldName);
        field.setAccessible(true);

        return field.get(object);

    }

    /**
     * Uses the same lookup as getFieldValueByName; a value that does not fit the field's type
     * makes set throw IllegalArgumentException.
     */
    private static void setFieldValueByName(Object object, String fieldName, Object value) throws SecurityException,
            NoSuchFieldException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {

        Field field = object.getClass().getDeclaredField(fieldName);
        field.setAccessible(true);

        field.set(object, value);

    }
}
