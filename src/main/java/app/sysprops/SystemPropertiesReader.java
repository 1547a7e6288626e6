/*
 * Loads a system properties class by reflection, creates an instance from the given context, and
 * keeps that instance with its getString(int) method for later invocation.
 */
package app.sysprops;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SystemPropertiesReader {

    public final Object systemProperties;
    public final Method getStringMethod;

    /**
     * Any missing class, constructor or method surfaces as one of the declared exceptions, so a
     * reader is never built with null fields.
     */
    public SystemPropertiesReader(Context context)
            throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
        final Class<?> sysProps = Class.forName("com.evdaro.internal.SystemProperties");
        final Constructor<?> constructor = sysProps.getConstructor(Context.class);

        systemProperties = constructor.newInstance(context);
        // getDeclaredMethod finds only methods declared on that class itself, not inherited ones.
        getStringMethod = sysProps.getDeclaredMethod("getString", int.class);
    }
}
