package app.common.util;

import com.google.common.primitives.Primitives;
import com.velledex.utilities.exceptions.NotFoundException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Finds and calls methods by name, including non-public ones declared on a superclass.
 */
public final class ReflectionHelper {

    private ReflectionHelper() {
    }

    /** True when clazz or a superclass declares a method of that name taking the given argument types. */
    public static boolean hasMethod(String name, Class clazz, Class... argTypes) {
        return findMethod(name, clazz, argTypes) != null;
    }

    /** Calls the method of that name on instance that takes args; a static method takes a null instance. */
    public static Object callMethod(String name, Class clazz, Object instance, Object... args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, NotFoundException {
        Class[] argTypes = new Class[args.length];
        for (int i = 0; i < args.length; i++) {
            argTypes[i] = args[i] == null ? null : args[i].getClass();
        }
        Method method = findMethod(name, clazz, argTypes);
        if (method == null) {
            throw new NotFoundException(clazz.getName() + "." + name);
        }
        method.setAccessible(true);
        return method.invoke(instance, args);
    }

    private static Method findMethod(String name, Class clazz, Class[] argTypes) {
        for (Class c = clazz; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && accepts(method.getParameterTypes(), argTypes)) {
                    return method;
                }
            }
        }
        return null;
    }

    private static boolean accepts(Class[] paramTypes, Class[] argTypes) {
        if (paramTypes.length != argTypes.length) {
            return false;
        }
        for (int i = 0; i < paramTypes.length; i++) {
            if (argTypes[i] != null && !Primitives.wrap(paramTypes[i]).isAssignableFrom(Primitives.wrap(argTypes[i]))) {
                return false;
            }
        }
        return true;
    }
}
