/*
 * Stand-in for the maker's library (shz.core.cache), which can't be had: marks a parameter that makes
 * part of a cache key.
 */
package shz.core.cache;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.PARAMETER)
public @interface CacheKey {
    /**
     * Property paths read from the parameter; empty takes the parameter itself.
     */
    String[] value() default {};
}
