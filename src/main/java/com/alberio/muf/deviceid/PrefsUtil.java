/*
 * Stores, reads, removes and lists values in one private SharedPreferences file named by
 * PREFS_NAME. The runtime class of the value or default picks the typed setter or getter. Every
 * write opens a fresh editor, changes one key or clears all, and hands the editor to EditorCompat.
 * EditorCompat saves through apply when the Editor class exposes it and through commit otherwise.
 * Reads reopen the same file each time, so the file is the only state the methods share.
 */
package com.alberio.muf.deviceid;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public final class PrefsUtil {

    /**
     * Every method opens this one file in private mode, so renaming it hides all values stored
     * under the old name.
     */
    public static final String PREFS_NAME = "share_data";

    public static void putPreference(Context context, String key, Object value){

        final SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();

        // Types not listed here, such as Double, are stored as their toString text: 1.5 is saved
        // as "1.5" and comes back only through a String default.
        if(value instanceof String) {
            editor.putString(key,(String)value);
        } else if(value instanceof Integer) {
            editor.putInt(key,(Integer)value);
        } else if(value instanceof Boolean) {
            editor.putBoolean(key,(Boolean)value);
        } else if(value instanceof Float) {
            editor.putFloat(key,(Float)value);
        } else if(value instanceof Long) {
            editor.putLong(key,(Long)value);
        } else {
            //String
            editor.putString(key,value.toString());
        }

        PrefsUtil.EditorCompat.applyOrCommit(editor);
    }

    /**
     * The default's class picks the getter, so it must match the stored type; a key written as
     * Integer and read with a Long default makes SharedPreferences throw ClassCastException. A
     * default of any other type, null included, returns null without reading.
     */
    public static Object getPreference(Context context, String key, Object defValue){
        final SharedPreferences preferences =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(defValue instanceof String) {
            return preferences.getString(key,(String)defValue);
        } else if(defValue instanceof Integer) {
            return preferences.getInt(key,(Integer)defValue);
        } else if(defValue instanceof Boolean) {
            return preferences.getBoolean(key,(Boolean)defValue);
        } else if(defValue instanceof Float) {
            return preferences.getFloat(key,(Float)defValue);
        } else if(defValue instanceof Long) {
            return preferences.getLong(key,(Long)defValue);
        } else {
            return null;
        }
    }

    public static void removePreference(Context context, String key){
        final SharedPreferences.Editor editor =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.remove(key);
        PrefsUtil.EditorCompat.applyOrCommit(editor);
    }

    public static void clearPreferences(Context context){
        final SharedPreferences.Editor editor =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.clear();
        PrefsUtil.EditorCompat.applyOrCommit(editor);
    }

    public static boolean hasPreference(Context context, String key){
        final SharedPreferences preferences =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return preferences.contains(key);
    }

    /**
     * Returns every key in the file with its value, typed as it was written.
     */
    public static Map<String,?> getAllPreferences(Context context){
        final SharedPreferences preferences =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return preferences.getAll();
    }

    static class EditorCompat {

        /**
         * Looked up once, when EditorCompat is first used; null means Editor has no public apply
         * method, and every save then falls back to commit.
         */
        private static final Method applyMethod = EditorCompat.lookupApplyMethod();

        private EditorCompat() {
        }

        private static Method lookupApplyMethod() {
            try {
                return SharedPreferences.Editor.class.getMethod("apply");
            } catch (NoSuchMethodException noMethod) {
                return null;
            }
        }

        /**
         * apply updates memory at once and writes to disk in the background, while commit writes
         * synchronously; commit's result is discarded, and reflective failures are swallowed so
         * that commit still runs.
         */
        public static void applyOrCommit(SharedPreferences.Editor editor) {
            try {
                if (applyMethod != null) {
                    applyMethod.invoke(editor);
                    return;
                }
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
            editor.commit();
        }
    }
}
