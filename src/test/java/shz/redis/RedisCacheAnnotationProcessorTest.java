/*
 * Compiles a demo DAO from text with RedisCacheAnnotationProcessor, loads it, and calls its
 * methods by reflection to check the code written around them. The public calls counter shows how
 * often a body really ran, and Redis itself shows keys, expiries and databases. As the assertions
 * show, a key is the annotation value joined to the @CacheKey argument by a colon, such as user:7,
 * or the value alone when there is none.
 */
package shz.redis;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.URI;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import shz.TestApp;

@SpringBootTest(classes = TestApp.class)
class RedisCacheAnnotationProcessorTest {
    static final String SOURCE = """
            package demo;

            import java.util.List;
            import java.util.concurrent.TimeUnit;
            import shz.core.cache.CacheKey;
            import shz.redis.*;

            public class UserDao {
                public int calls;

                @GetRedisCache("user")
                public String name(@CacheKey long id) {
                    calls++;
                    return id == 0 ? null : "user" + id;
                }

                @GetRedisCache(value = "test:dept", operate = GetJco.HGET, db = 1, time = 60, unit = TimeUnit.SECONDS)
                public String dept(@CacheKey String group, @HashKey(keys = "class.simpleName") String id) {
                    calls++;
                    return group + id;
                }

                @GetRedisCache(value = "test:list", operate = GetJco.LRANGE)
                public List<String> list(@CacheKey int n) {
                    calls++;
                    return n == 0 ? List.of() : List.of("a", "b");
                }

                @GetRedisCache(value = "test:refresh", time = 10, unit = TimeUnit.SECONDS, ttlRefreshMillis = 1000)
                public String refreshed() {
                    calls++;
                    return "r";
                }

                @GetRedisCache("test:anon")
                public String anon() {
                    calls++;
                    return new Object() {
                        public String toString() {
                            return "anon";
                        }
                    }.toString();
                }

                @DelRedisCache(value = "user", keys = {"test:k1", "test:k2"})
                public void clear(@CacheKey long id) {
                    calls++;
                }
            }
            """;
    /**
     * One instance is shared by all tests, so each test counts runs as a difference from its
     * starting value.
     */
    static Object dao;

    @Autowired
    RedisService redis;
    @Autowired
    RedisCacheManager manager;

    @BeforeAll
    static void compile() throws Exception {
        var out = Files.createTempDirectory("processed");
        var source = new SimpleJavaFileObject(URI.create("string:///demo/UserDao.java"), JavaFileObject.Kind.SOURCE) {
            @Override
            public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                return SOURCE;
            }
        };
        // Output goes to a temp directory with the test JVM's classpath so the annotations and
        // cache classes resolve; call() returning true means the processed source compiled.
        var task = ToolProvider.getSystemJavaCompiler().getTask(null, null, null,
                List.of("-d", out.toString(), "-classpath", System.getProperty("java.class.path")), null, List.of(source));
        task.setProcessors(List.of(new RedisCacheAnnotationProcessor()));
        assertThat(task.call()).isTrue();
        // With the test's loader as parent, the generated code links to the same classes, and so
        // the same Spring beans, that the tests autowire.
        var loader = new URLClassLoader(new java.net.URL[]{out.toUri().toURL()}, RedisCacheAnnotationProcessorTest.class.getClassLoader());
        dao = loader.loadClass("demo.UserDao").getConstructor().newInstance();
    }

    @AfterEach
    void clean() {
        // Drops keys of both prefixes in the default database; the db 1 test removes its own key.
        redis.delByRegex("test:*", "user:*");
    }

    Object call(String method, Object... args) throws Exception {
        // Matching by name alone holds because no method in SOURCE is overloaded.
        for (var m : dao.getClass().getMethods()) if (m.getName().equals(method)) return m.invoke(dao, args);
        throw new NoSuchMethodException(method);
    }

    int calls() throws Exception {
        return dao.getClass().getField("calls").getInt(dao);
    }

    @Test
    void getCachesAndDelRemoves() throws Exception {
        int before = calls();
        assertThat(call("name", 7L)).isEqualTo("user7");
        assertThat(call("name", 7L)).isEqualTo("user7");
        assertThat(calls() - before).isEqualTo(1);
        assertThat(redis.template().opsForValue().get("user:7")).isEqualTo("user7");
        // No time in the annotation means no expiry, shown as -1.
        assertThat(redis.ttlMills("user:7")).isEqualTo(-1L);

        // A null result is cached too, so the second call skips the body; that key expires, here
        // within 120 s.
        assertThat(call("name", 0L)).isNull();
        assertThat(call("name", 0L)).isNull();
        assertThat(calls() - before).isEqualTo(2);
        assertThat(redis.ttlMills("user:0")).isBetween(1L, 120_000L);

        redis.set("test:k1", 1);
        redis.set("test:k2", 2);
        // clear runs its body, then deletes user:7 and both extra keys.
        call("clear", 7L);
        assertThat(redis.scanKeys("test:k*")).isEmpty();
        assertThat(redis.template().hasKey("user:7")).isFalse();
    }

    @Test
    void hashGetOnItsDatabaseWithExpiry() throws Exception {
        int before = calls();
        assertThat(call("dept", "g", "abc")).isEqualTo("gabc");
        // The hash key is the argument's simple class name, String for both ids, so the second
        // call reads the field the first one stored.
        assertThat(call("dept", "g", "xyz")).isEqualTo("gabc");
        assertThat(calls() - before).isEqualTo(1);
        var db1 = manager.dbServices.get(1);
        assertThat(db1.template().opsForHash().get("test:dept:g", "String")).isEqualTo("gabc");
        // Stored on database 1 with the 60 s expiry; the default database never gets the key.
        assertThat(db1.ttlMills("test:dept:g")).isBetween(50_000L, 60_000L);
        assertThat(redis.template().hasKey("test:dept:g")).isFalse();
        db1.del("test:dept:g");
    }

    @Test
    void expiryRestartsOnlyAfterTtlRefreshMillis() throws Exception {
        call("refreshed");
        // 9500 ms left of 10 s means 500 ms used, below the 1000 ms threshold, so the expiry
        // stays; 5000 ms left means 5000 ms used, so that hit restarts it above 9500 ms.
        redis.template().expire("test:refresh", 9_500, TimeUnit.MILLISECONDS);
        call("refreshed");
        assertThat(redis.ttlMills("test:refresh")).isLessThanOrEqualTo(9_500L);
        redis.template().expire("test:refresh", 5, TimeUnit.SECONDS);
        call("refreshed");
        assertThat(redis.ttlMills("test:refresh")).isGreaterThan(9_500L);
    }

    @Test
    void callerWaitsForTheLockHolder() throws Exception {
        int before = calls();
        // The test holds the lock itself, so the call must wait; the other thread stores the value
        // after 300 ms, and the call returns it without running the body.
        redis.setNxPx("LOCK:user:9", 1, 5_000);
        new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException ignored) {
            }
            redis.set("user:9", "loaded elsewhere");
        }).start();
        assertThat(call("name", 9L)).isEqualTo("loaded elsewhere");
        assertThat(calls()).isEqualTo(before);
        redis.del("LOCK:user:9");
    }

    @Test
    void methodsOfANestedClassAreNotWrapped() throws Exception {
        int before = calls();
        // anon runs once and its String is cached under test:anon; the anonymous class inside it
        // runs as plain code.
        assertThat(call("anon")).isEqualTo("anon");
        assertThat(call("anon")).isEqualTo("anon");
        assertThat(calls() - before).isEqualTo(1);
        assertThat(redis.template().opsForValue().get("test:anon")).isEqualTo("anon");
    }

    @Test
    void listIsStoredOnlyWhenNotEmpty() throws Exception {
        int before = calls();
        // An empty list is not stored, so list(0) runs both times, while list(1) is stored once,
        // giving three runs.
        assertThat(call("list", 0)).isEqualTo(List.of());
        assertThat(call("list", 0)).isEqualTo(List.of());
        assertThat(call("list", 1)).isEqualTo(List.of("a", "b"));
        assertThat(call("list", 1)).isEqualTo(List.of("a", "b"));
        assertThat(calls() - before).isEqualTo(3);
        assertThat(redis.template().opsForList().range("test:list:1", 0, -1)).containsExactly("a", "b");
    }
}
