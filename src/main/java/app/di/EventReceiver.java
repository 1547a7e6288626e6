/*
 * Interface with two abstract operations, handle and current. Each default method forwards to one
 * of them: six getters return current(), and inject passes its target to handle. Implementers
 * therefore supply only those two.
 */
package app.di;

public interface EventReceiver {
    void handle(Object event);

    Object current();

    // The names the callers use for the current component.
    default Object getComponent() {
        return current();
    }

    default Object getAppComponent() {
        return current();
    }

    default Object getObjectGraph() {
        return current();
    }

    default Object getAppLocalSubcomponent() {
        return current();
    }

    default Object getServiceLocator() {
        return current();
    }

    default Object b() {
        return current();
    }

    default void inject(Object target) {
        handle(target);
    }

}
