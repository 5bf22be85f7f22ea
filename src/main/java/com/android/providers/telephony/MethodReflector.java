/*
 * Wraps each reflection step so that failure comes back as null plus a warning log line instead of
 * an exception. Because getMethod and invokeStatic both accept null, a caller can chain getClass,
 * getMethod and invokeStatic and check only the final result.
 */
package com.android.providers.telephony;

import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflection calls for TelephonyReflector. Each returns null when the class, member or call is
 * missing or fails, so callers fall back on their own defaults.
 */
public class MethodReflector {
    private static final String TAG = "MethodReflector";

    public static Class<?> getClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            Log.w(TAG, "No class " + className);
            return null;
        }
    }

    /**
     * A null class from getClass ends the chain here, so a missing class reaches the caller as a
     * null method rather than a NullPointerException. Class.getMethod finds only public methods,
     * inherited ones included.
     */
    public static Method getMethod(Class<?> clazz, String name, Class<?>... parameterTypes) {
        if (clazz == null) {
            return null;
        }
        try {
            return clazz.getMethod(name, parameterTypes);
        } catch (NoSuchMethodException e) {
            Log.w(TAG, "No method " + clazz.getName() + "." + name);
            return null;
        }
    }

    public static Object invokeStatic(Method method, Object... args) {
        if (method == null) {
            return null;
        }
        try {
            // The null receiver makes this a static call. An exception thrown inside the target
            // arrives wrapped in InvocationTargetException, which is a
            // ReflectiveOperationException, so it also yields null.
            return method.invoke(null, args);
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            Log.w(TAG, "Call of " + method.getName() + " failed: " + e);
            return null;
        }
    }

    public static Object getFieldValue(String className, Object obj, String fieldName) {
        Class<?> clazz = getClass(className);
        if (clazz == null) {
            return null;
        }
        try {
            Field field = clazz.getField(fieldName);
            // getField finds only public fields; for a static field obj may be null.
            return field.get(obj);
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            Log.w(TAG, "No field " + className + "." + fieldName);
            return null;
        }
    }

    /**
     * Returns the field's boxed value as an Object, for example an Integer for an int field, or
     * null on any failure.
     */
    public static Object getInt(String className, Object obj, String fieldName) {
        return getFieldValue(className, obj, fieldName);
    }
}
