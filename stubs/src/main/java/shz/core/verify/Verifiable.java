/*
 * Stand-in for the maker's library (shz.core.verify), which can't be had: nothing calls a member of it.
 */
package shz.core.verify;

public interface Verifiable {
}
