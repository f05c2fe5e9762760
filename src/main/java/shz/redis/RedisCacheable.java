package shz.redis;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.TimeUnit;

/**
 * 缓存注解
 * */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RedisCacheable {
	/**
	 * 操作类型
	 */
	Jco operate();
	/**
	 * 超时时间
	 */
	long time() default 0;
	/**
	 * 超时时间单位
	 */
	TimeUnit unit() default TimeUnit.MILLISECONDS;
	/**
	 * 锁等待超时时间
	 */
	long timeoutMills() default 2000L;
	/**
	 * 空key过期时间
	 */
	int nullKeySeconds() default 120;
	/**
	 * 键的长度
	 */
	int keySize() default 0;
	/**
	 * Redis hash-key
	 */
	String key() default "";
	/**
	 * Redis库
	 */
	int db() default -1;
	/**
	 * 参数标识
	 */
	String[] regexes() default {};
}
