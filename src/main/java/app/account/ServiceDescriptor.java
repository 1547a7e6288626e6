/*
 * Describes a service: its name, state, version and priority, the classes that make up its parts,
 * and tuning values such as port, thread counts, timeout and batch size. The default methods are
 * alternate names that forward straight to abstract members, so an implementation defines only the
 * abstract members and the aliases follow automatically.
 */
package app.account;

import app.agent.marker.Marker;
import com.velledex.common.manager.ServiceType;
import com.velledex.utilities.exceptions.NotFoundException;

/**
 * Represents a service
 */
public interface ServiceDescriptor {
    void initialize();

    Class<?> getTaskClass();

    Class<?> getConfigClass();

    Marker getSettings();

    boolean isRunning();

    Class<?> getReceiverClass();

    int getVersion();

    Class<?> getServiceClass();

    String getName();

    boolean isEnabled();

    int getPriority();

    void onError(Exception exception);

    int getRetryCount();

    String getDescription();

    ServiceType getServiceType();

    Class<?> getActivityClass();

    Class<?> getProviderClass();

    Class<?> getHandlerClass();

    /** The launcher screen. */
    Class<?> getMainActivityClass();

    /** The first-run setup wizard, the class getProviderClass answers. */
    default Class<?> getSetupWizardActivityClass() {
        return getProviderClass();
    }

    // More names the callers use for the members above.
    default Class<?> getTargetActivityClass() {
        return getActivityClass();
    }

    default Class<?> getReportProblemActivityClass() {
        return getReceiverClass();
    }

    default String getAppName() {
        return getName();
    }

    default int getNotificationIcon() {
        return getMinThreads();
    }

    default int getLogoImageResource() {
        return getRetryCount();
    }

    /**
     * Forwards to onError, so any handling an implementation puts there also covers exceptions
     * reported under this name.
     */
    default void reportException(Exception exception) {
        onError(exception);
    }

    int getPort();

    int getMaxThreads();

    int getTimeout();

    int getMinThreads();

    int getBatchSize();

    /**
     * Declares NotFoundException, so every caller must handle a service that has no config path.
     */
    String getConfigPath() throws NotFoundException;

    boolean isDebug();

}
