/*
 * Stand-in for the maker's library (shz.core.cache), which can't be had: the type of a cache operation.
 */
package shz.core.cache;

public interface CacheOperate {
}
