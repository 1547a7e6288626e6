/*
 * Status event with the Status id and a name plus a message. Two events are equal when both
 * strings match, and toString joins them as "KName: name - msg: message".
 */
package dat.session;

import app.util.text.TextBuilders;

import com.valsaro.datsdk.kiss.EventType;

import kotlin.jvm.internal.Intrinsics;

public final class StatusEvent extends EventTypeConfig {
    public final String name;
    public final String message;

    public StatusEvent(String name, String msg) {
        super(EventType.Status.getEventId());
        this.name = name;
        this.message = msg;
    }

    @Override
    public String toString() {
        return TextBuilders.concatFourStrings("KName: ", this.name, " - msg: ", this.message);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof StatusEvent)) {
            return false;
        }
        StatusEvent statusEvent = (StatusEvent) obj;
        if (!Intrinsics.areEqual(this.name, statusEvent.name)) {
            return false;
        }
        return Intrinsics.areEqual(this.message, statusEvent.message);
    }

    @Override
    public int hashCode() {
        // Computed as name hash times 31 plus message hash, in step with equals; a null name or
        // message makes this throw, even though equals accepts nulls.
        return this.message.hashCode() + (this.name.hashCode() * 31);
    }
}
