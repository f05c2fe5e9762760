/*
 * Issues JWTs and tracks login state in Redis. The full login overload signs a token, stores the
 * MD5 of its bytes under a per-username key with the token's lifetime in seconds, and returns the
 * token. The shorter overloads fill in HS256, a typ=JWT header and null claims or payload. Logout
 * deletes that key and isLogin tests whether it still exists, so all three share one key format.
 */
package shz.redis.handler;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.SignatureAlgorithm;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.springframework.data.redis.core.RedisTemplate;

import shz.core.Coder;
import shz.core.Help;
import shz.core.ToMap;
import shz.core.msg.ServerFailureMsg;
import shz.jwt.JwtHelp;
import shz.redis.RedisService;

public class RedisUserLoginHandler {
    protected final RedisTemplate<String, Object> template;

    public RedisUserLoginHandler(RedisService redisService) {
        this.template = redisService.template();
    }

    public final String login(final SignatureAlgorithm signatureAlgorithm, final String secret
            , final Map<String, Object> header, final int expireSecond, final String id
            , final String username, final Claims claims, final String payload) {
        final String jwt = JwtHelp.generateJwt(signatureAlgorithm, secret, header, expireSecond, id
                , username, claims, payload);
        // A later login for the same username overwrites this digest, and Redis drops the key
        // after expireSecond seconds, so isLogin turns false then.
        this.template.opsForValue().set(key(username), Coder.md5(jwt.getBytes()), expireSecond, TimeUnit.SECONDS);
        return jwt;
    }

    private String key(final String username) {
        return Help.format("TOKEN_MD5:%s", username);
    }

    public final String login(final String secret, final int expireSecond, final String id, final String username, final Claims claims) {
        return this.login(SignatureAlgorithm.HS256, secret, ToMap.get(1).put("typ", "JWT").build(), expireSecond, id, username, claims, null);
    }

    public final String login(final String secret, final int expireSecond, final String id, final String username) {
        return this.login(secret, expireSecond, id, username, null);
    }

    public final void logout(final String username) {
        final Boolean delete = this.template.delete(key(username));
        // Delete returns false when no key existed, such as after expiry; that case or null is
        // what gets checked.
        ServerFailureMsg.requireNon(delete == null || !delete, "退出异常,username:%s", username);
    }

    public final boolean isLogin(final String username) {
        final Boolean hasKey = this.template.hasKey(key(username));
        // A null from hasKey counts as not logged in.
        return hasKey != null && hasKey;
    }
}
