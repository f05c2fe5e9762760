/*
 * Marks a method whose body the compile-time processor wraps in a RedisCacheManager call set up
 * for deletion; source retention means nothing of it survives to runtime.
 */
package shz.redis;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Redis缓存删除
 */
@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.METHOD)
public @interface DelRedisCache {

    String value() default "";

    /**
     * Values at or below -1 leave the database unset; 0 and above emit a setDb call.
     */
    int db() default -1;

    DelJco operate() default DelJco.DEL;

    String[] keys() default {};
}
