/*
 * Stand-in for the maker's library (shz.core.msg), which can't be had: only the members this project calls.
 */
package shz.core.msg;

/**
 * A client's failure with its message.
 */
public final class ClientFailureMsg {
    private final String msg;

    private ClientFailureMsg(String msg) {
        this.msg = msg;
    }

    public static ClientFailureMsg fail(String msg) {
        return new ClientFailureMsg(msg);
    }

    @Override
    public String toString() {
        return msg;
    }
}
