package shz.redis;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <pre>
 * 标记用于获取hash_key的参数
 * </pre>
 * */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface HashKey {
	/**
	 * <pre>
	 * 取值路径
	 * </pre>
	 * */
	String[] keys() default {};
}
