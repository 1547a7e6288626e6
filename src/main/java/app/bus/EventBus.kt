package app.bus

import app.logging.AppLog
import registry.RegistryItem
import io.reactivex.subjects.PublishSubject

/**
 * This is the class implementing the App's event bus, registered as a [RegistryItem].
 * This class is a wrapper around an RxJava [PublishSubject].
 * @property subject the underlying subject shared for the events.
 */
class EventBus : RegistryItem{
    /**
     * A PublishSubject delivers only events emitted after a subscriber attaches; earlier events
     * are not replayed to late subscribers.
     */
    val subject = PublishSubject.create<BusEvent>()
    //---------------------------------------------------------------------------------------------------------------
    init {
        AppLog.d("Created ${EventBus::class.java.simpleName}")
    }
    //---------------------------------------------------------------------------------------------------------------
}
