package f.c.d.z;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Defines whether a field should be serialized or deserialized.
 *
 * <p>Defaults are both directions.</p>
 *
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface a {
    /**
     * Each flag can be turned off on its own, so a field can be written but not read back, or the
     * reverse.
     */
    boolean serialize() default true;
    boolean deserialize() default true;
}
