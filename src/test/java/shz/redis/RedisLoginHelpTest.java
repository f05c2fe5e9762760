/*
 * Checks login state kept in Redis through two RedisLoginHelp classes, shz.cache.redis and
 * shz.redis, and through RedisUserLoginHandler. As the tests show, login returns a token for a
 * subject and only the latest token of that subject verifies. Logout needs the subject together
 * with its current token, passed in or read from the request header.
 */
package shz.redis;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.jsonwebtoken.impl.DefaultClaims;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import shz.TestApp;
import shz.cache.redis.RedisLoginHelp;
import shz.core.PRException;
import shz.redis.handler.RedisUserLoginHandler;

@SpringBootTest(classes = TestApp.class)
class RedisLoginHelpTest {
    static final String SECRET = "test-secret";
    @Autowired
    RedisService redis;

    @AfterEach
    void clean() {
        // Unbinding the mock request keeps its header out of the next test; the key pattern covers
        // the test- subjects used here.
        RequestContextHolder.resetRequestAttributes();
        redis.delByRegex("TOKEN_MD5:test-*");
    }

    @Test
    void loginVerifyAndRelogin() {
        var first = RedisLoginHelp.login(SECRET, 60, "id-1", "test-ann");
        assertThat(RedisLoginHelp.verifyToken(first).getSubject()).isEqualTo("test-ann");
        assertThat(RedisLoginHelp.isLogin("test-ann")).isTrue();
        // A second login for the same subject makes the first token fail verification.
        var second = RedisLoginHelp.login(SECRET, 60, "id-2", "test-ann");
        assertThatThrownBy(() -> RedisLoginHelp.verifyToken(first)).isInstanceOf(PRException.class);
        assertThat(RedisLoginHelp.verifyToken(second).getId()).isEqualTo("id-2");
        // Claims without an expiration still give a token that verifies.
        var noExpiry = RedisLoginHelp.login(SECRET, 60, "id-3", "test-ann", new DefaultClaims());
        assertThat(RedisLoginHelp.verifyToken(noExpiry).getId()).isEqualTo("id-3");
    }

    @Test
    void logoutNeedsTheCurrentToken() {
        var old = RedisLoginHelp.login(SECRET, 60, "id-1", "test-ann");
        var current = RedisLoginHelp.login(SECRET, 60, "id-2", "test-ann");
        var bob = RedisLoginHelp.login(SECRET, 60, "id-3", "test-bob");
        // Logout refuses another subject's token and an older token with UNAUTHORIZED, and a blank
        // token with PRException.
        assertThatThrownBy(() -> RedisLoginHelp.logout("test-ann", bob)).hasMessage("UNAUTHORIZED");
        assertThatThrownBy(() -> RedisLoginHelp.logout("test-ann", old)).hasMessage("UNAUTHORIZED");
        assertThatThrownBy(() -> RedisLoginHelp.logout("test-ann", " ")).isInstanceOf(PRException.class);
        RedisLoginHelp.logout("test-ann", current);
        assertThat(RedisLoginHelp.isLogin("test-ann")).isFalse();
        assertThatThrownBy(() -> RedisLoginHelp.verifyToken(current)).isInstanceOf(PRException.class);
        // After logout the current token neither verifies nor logs out again.
        assertThatThrownBy(() -> RedisLoginHelp.logout("test-ann", current)).isInstanceOf(PRException.class);
    }

    @Test
    void logoutReadsTheRequestHeader() {
        // With no request bound to the thread there is no token to read.
        assertThat(RedisLoginHelp.getToken()).isNull();
        var token = RedisLoginHelp.login(SECRET, 60, "id-1", "test-ann");
        var request = new MockHttpServletRequest();
        // The token goes in the Authorization header, which logout(subject) reads through the
        // bound request.
        request.addHeader("Authorization", token);
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        assertThat(RedisLoginHelp.getToken()).isEqualTo(token);
        RedisLoginHelp.logout("test-ann");
        assertThat(RedisLoginHelp.isLogin("test-ann")).isFalse();
    }

    @Test
    void redisLoginHelp() {
        var token = shz.redis.RedisLoginHelp.login(SECRET, 60, "id-1", "test-ann");
        assertThat(shz.redis.RedisLoginHelp.verifyToken(token).getSubject()).isEqualTo("test-ann");
        // A null or empty token fails with MISSING_TOKEN.
        assertThatThrownBy(() -> shz.redis.RedisLoginHelp.verifyToken(null)).hasMessage("MISSING_TOKEN");
        assertThatThrownBy(() -> shz.redis.RedisLoginHelp.logout("test-ann", "")).hasMessage("MISSING_TOKEN");
        shz.redis.RedisLoginHelp.logout("test-ann", token);
        assertThat(shz.redis.RedisLoginHelp.isLogin("test-ann")).isFalse();
        var noExpiry = shz.redis.RedisLoginHelp.login(SECRET, 60, "id-2", "test-ann", new DefaultClaims());
        assertThat(shz.redis.RedisLoginHelp.verifyToken(noExpiry).getId()).isEqualTo("id-2");
    }

    @Test
    void userLoginHandler() {
        // The handler is built directly on the autowired service, yet its tokens verify through
        // the static helper.
        var handler = new RedisUserLoginHandler(redis);
        var token = handler.login(SECRET, 60, "id-1", "test-ann");
        assertThat(RedisLoginHelp.verifyToken(token).getSubject()).isEqualTo("test-ann");
        assertThat(handler.isLogin("test-ann")).isTrue();
        handler.logout("test-ann");
        assertThat(handler.isLogin("test-ann")).isFalse();
    }
}
