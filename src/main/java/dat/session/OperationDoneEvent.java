/*
 * Event with the OperationDone id that wraps one task operation. Equality and the hash follow the
 * wrapped operation, and toString shows its class's simple name and its opData.
 */
package dat.session;

import com.valsaro.datsdk.kiss.EventType;

import kotlin.jvm.internal.Intrinsics;

public final class OperationDoneEvent extends EventTypeConfig {
    public final TaskOperation op;

    public OperationDoneEvent(TaskOperation op) {
        super(EventType.OperationDone.getEventId());
        this.op = op;
    }

    @Override
    public String toString() {
        return "KName: " + this.op.getClass().getSimpleName() + " - msg: " + this.op.opData;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof OperationDoneEvent)) {
            return false;
        }
        return Intrinsics.areEqual(this.op, ((OperationDoneEvent) obj).op);
    }

    @Override
    public int hashCode() {
        // Matches equals, which compares only op; a null op makes this method throw.
        return this.op.hashCode();
    }
}
