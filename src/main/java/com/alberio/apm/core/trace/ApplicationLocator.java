/*
 * Finds the running Application through reflection on the framework's
 * ActivityThread.currentApplication, and returns null when that method cannot be found or any
 * exception is thrown.
 */
package com.alberio.apm.core.trace;

import android.annotation.SuppressLint;
import android.app.Application;

import com.alberio.apm.core.crypto.Reflect;

import java.lang.reflect.Method;

public class ApplicationLocator {
    public static volatile boolean CLOSE = false;

    @SuppressLint("PrivateApi")
    public static Application getApplicationByReflection() {
        try {
            Class activityThreadClass = Reflect.forName("android.app.ActivityThread");
            final Method method = Reflect.findMethod(activityThreadClass, "currentApplication");
            if (method == null) {
                return null;
            }
            // currentApplication is static, so it is invoked with a null receiver.
            return (Application) method.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
