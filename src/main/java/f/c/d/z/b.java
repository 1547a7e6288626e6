package f.c.d.z;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD})
public @interface b {
	// The class named here handles this type or field in place of the default conversion.
	Class<?> value();
	// When true, null values are passed through without reaching the named class.
	boolean nullSafe() default true;
}
