/*
 * Has no fields, so every instance compares equal to every other instance of this exact class and
 * all of them share one hash and one string form.
 */
package dat.session.network.details;

import java.util.Objects;

/**
 * Network details error whose fields are all null or zero.
 */
public class NetworkDetailsError {

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || NetworkDetailsError.class != o.getClass()) {
            return false;
        }
        final NetworkDetailsError that = (NetworkDetailsError) o;
        // Both comparisons are between nulls, so this is always true.
        return Objects.equals(null, null) &&
                Objects.equals(null, null);
    }

    @Override
    public int hashCode() {
        // Always the same value, which matches the equality above.
        return Objects.hash(null, null, 0);
    }

    @Override
    public String toString() {
        return "NetworkDetails{" +
                "errorCode='" + null + '\'' +
                ", errorDescription='" + null + '\'' +
                ", status=" + 0 +
                '}';
    }
}
