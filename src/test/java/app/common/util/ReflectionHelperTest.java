package app.common.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.util.ChartRenderer;

/** Methods are found and called by name with boxed arguments, as reflection hands them over. */
public class ReflectionHelperTest {

    /** formatDuration takes a primitive long; the boxed Long given here still finds it. */
    @Test
    public void boxedArgumentCallsPrimitiveParameterMethod() throws Exception {
        assertEquals("1h 2m 3s", ReflectionHelper.callMethod("formatDuration", ChartRenderer.class, null, 3723L));
    }
}
