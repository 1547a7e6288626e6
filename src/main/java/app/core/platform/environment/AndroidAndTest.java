package app.core.platform.environment;

/**
 * Tells a device run from a run on a plain JVM (tests).
 */
public final class AndroidAndTest {

    private AndroidAndTest() {
    }

    /** True off the device (the JVM is not Android's Dalvik/ART), where tasks run on one thread. */
    public static boolean useSingleThreadScheduler() {
        return !"Dalvik".equals(System.getProperty("java.vm.name"));
    }
}
