/*
 * Stand-in for the maker's library (shz.core.verify), which can't be had: the store a verification
 * handler keeps its values in, with only the members this project calls.
 */
package shz.core.verify;

public abstract class AbstractGenerateVerifyHandler<K, V, T extends VerifyParam<K, V>> {

    /**
     * Keeps the value for expireTimestamp milliseconds.
     */
    protected abstract void put(K key, V value, long expireTimestamp);

    protected abstract V get(K key);

    protected abstract void delete(K key);
}
