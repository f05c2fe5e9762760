/*
 * Stand-in for the maker's library (shz.core.accept), which can't be had: a queue consumer on its own
 * daemon thread, with only the members this project calls.
 */
package shz.core.accept;

import java.util.Collection;

public abstract class Acceptor<T> {
    /**
     * The pause before each look, which also lets a subclass finish its construction first.
     */
    private static final long PAUSE_MILLIS = 100L;

    protected Acceptor(String threadName) {
        var thread = new Thread(this::run, threadName == null ? getClass().getSimpleName() : threadName);
        thread.setDaemon(true);
        thread.start();
    }

    protected Acceptor() {
        this(null);
    }

    private void run() {
        while (true) {
            try {
                Thread.sleep(PAUSE_MILLIS);
                boolean executed = false;
                while (acceptable()) {
                    execute();
                    executed = true;
                }
                if (executed) finishCallback();
            } catch (InterruptedException e) {
                return;
            } catch (Throwable cause) {
                log(cause);
            }
        }
    }

    /**
     * Whether there is something to execute.
     */
    protected abstract boolean acceptable();

    protected abstract void execute();

    protected abstract void log(Throwable cause);

    protected abstract boolean offer(T t);

    protected abstract boolean offer(Collection<T> dataset);

    /**
     * Runs once after a run of executions.
     */
    protected void finishCallback() {
    }
}
