/*
 * Stand-in for the maker's library (shz.spring), which can't be had: holds the application context and
 * runs the callbacks that wait for it. Registered through META-INF/spring.factories.
 */
package shz.spring;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

public final class BeanContainer implements ApplicationListener<ContextRefreshedEvent> {
    private static ApplicationContext context;
    private static final List<Consumer<ApplicationContext>> waiting = new ArrayList<>();

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        List<Consumer<ApplicationContext>> ready;
        synchronized (waiting) {
            context = event.getApplicationContext();
            ready = new ArrayList<>(waiting);
            waiting.clear();
        }
        ready.forEach(callback -> callback.accept(event.getApplicationContext()));
    }

    public static <T> T get(Class<T> type) {
        return context.getBean(type);
    }

    /**
     * Runs the callback once the context has refreshed, at once if it already has.
     */
    public static void set(Consumer<ApplicationContext> callback) {
        ApplicationContext ready;
        synchronized (waiting) {
            ready = context;
            if (ready == null) waiting.add(callback);
        }
        if (ready != null) callback.accept(ready);
    }

    public static void set(Runnable callback) {
        set(c -> callback.run());
    }
}
