package com.evdaro.ms.smf.app

/**
 * Subclass of [android.app.Application] which exists to allow an application to access
 * the [DegNotificationListener] through the system service mechanism.
 * Once a client application has created a subclass of this abstract class, it will
 * most likely implement its own abstract val degProvider, returning a valid
 * [DegNotificationListener] object which is appropriate to the application.
 */
abstract class Application : android.app.Application() {
    companion object {
        /** [String] system service name of DEG provider. */
        const val SERVICE_DEG_PROVIDER = "smf_deg_provider"
    }

    /**
     * The [DegNotificationListener] that will be returned when a call to get the system
     * service, by name, is made.
     */
    abstract val degProvider: DegNotificationListener?

    /** {@inheritDoc} */
    override fun getSystemService(name: String): Any? {
        // Only this exact name is intercepted; every other service name falls through to the
        // platform lookup, so the name must not collide with a real system service.
        if (SERVICE_DEG_PROVIDER == name) {
            // May return null when the subclass has no provider, and callers then see the same
            // result as an unknown service.
            return degProvider
        }
        return super.getSystemService(name)
    }
}
