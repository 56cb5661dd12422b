/*
 * Static helpers that look up classes and public methods by name and invoke them, turning each
 * checked reflection failure they catch into a null return. findMethodByClassName chains the class
 * lookup into findMethod, so callers test one result for null instead of handling exceptions.
 */
package com.torbebex.ad;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class TorbebexReflection {
    public static Method findMethod(Class<?> clazz, String methodName, Class<?>[] paramTypes) {
        Method method = null;
        try {
            // getMethod finds only public methods, inherited ones included, and paramTypes must
            // match the declared parameter types exactly.
            method = clazz.getMethod(methodName, paramTypes);
        } catch (NoSuchMethodException e) {
            return null;
        }
        return method;
    }

    public static Method findMethodByClassName(String classpath, String methodName, Class<?>[] paramTypes) {
        Class<?> clazz = null;
        try {
            clazz = Class.forName(classpath);
        } catch (ClassNotFoundException e) {
            return null;
        }
        return findMethod(clazz, methodName, paramTypes);
    }

    public static Class getClass(String classpath) {
        Class clazz = null;
        try {
            clazz = Class.forName(classpath);
        } catch (ClassNotFoundException e) {
            return null;
        }
        return clazz;
    }

    public static Object getObject(Object instance, Method method, Object[] argstype) {
        try {
            // For a static method instance may be null; a null result means the call failed or the
            // method returned null or void.
            return method.invoke(instance, argstype);
        } catch (IllegalAccessException e) {
            return null;
        } catch (InvocationTargetException e) {
            return null;
        }
    }
}
