package shz.cache.redis;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.SignatureAlgorithm;

import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.springframework.data.redis.core.RedisTemplate;

import shz.core.Coder;
import shz.core.Help;
import shz.core.NullHelp;
import shz.core.ToMap;
import shz.core.msg.ClientFailure;
import shz.core.msg.ClientFailureMsg;
import shz.core.msg.ServerFailureMsg;
import shz.jwt.JwtConfig;
import shz.jwt.JwtHelp;
import shz.redis.RedisCacheManager;
import shz.spring.BeanContainer;
import shz.spring.ServletHelp;

/**
 * @apiNote 基于Redis的jwt帮助类
 */
public final class RedisLoginHelp {

  /*模板*/
  static RedisTemplate<String, Object> template;
  /*jwt配置*/
  static JwtConfig jwtConfig;

  static {
    // The fields stay null until the container runs this callback, so nothing here works before
    // the context is ready.
    BeanContainer.set(context -> {
      template = RedisCacheManager.getTemplate();
      jwtConfig = BeanContainer.get(JwtConfig.class);
    });
  }

  /**
   * Throwing here also blocks creating an instance by reflection.
   */
  private RedisLoginHelp() {
    throw new IllegalStateException();
  }

  /**
   * @param signatureAlgorithm
   *          算法
   * @param secret
   *          签名秘钥
   * @param header
   *          token头,可以为空
   * @param expireSecond
   *          过期时间(秒)
   * @param id
   *          唯一id
   * @param username
   *          用户名
   * @param claims
   *          负载,可以为空
   * @param payload
   *          非claims负载,可以为空
   * @return 生成的jwt token
   */
  @SuppressWarnings("unchecked")
  public static String login(SignatureAlgorithm signatureAlgorithm, String secret, Map<String, Object> header, int expireSecond, String id, String username,
      Claims claims, String payload) {
    String jwt = JwtHelp.generateJwt(signatureAlgorithm, secret, header, expireSecond, id, username, claims, payload);
    // Only the MD5 of the token is stored, keyed by username and expiring with the token. A later
    // login overwrites it, so only the newest token per username passes verifyToken and logout.
    template.opsForValue().set(key(username), Coder.md5(jwt.getBytes()), expireSecond, TimeUnit.SECONDS);
    return jwt;
  }

  /**
   * @return REDIS_KEY
   */
  private static String key(String username) {
    // One key per username, shared by login, logout, isLogin and verifyToken.
    return Help.format("TOKEN_MD5:%s", username);
  }

  /**
   * 生成签名算法为{@link SignatureAlgorithm#HS256}的jwt
   * 
   * @param secret
   *          签名秘钥
   * @param expireSecond
   *          过期时间(秒)
   * @param username
   *          用户名
   * @param id
   *          唯一id
   * @param claims
   *          负载,可以为空
   * @return 生成的jwt token
   */
  public static String login(String secret, int expireSecond, String id, String username, Claims claims) {
    // Null claims let generateJwt build defaults with issued-at and, for a positive expireSecond,
    // an expiry.
    return login(SignatureAlgorithm.HS256, secret, ToMap.get(1).put("typ", "JWT").build(), expireSecond, id, username, claims, null);
  }

  /**
   * 生成签名算法为{@link SignatureAlgorithm#HS256}的jwt
   * 
   * @param secret
   *          签名秘钥
   * @param expireSecond
   *          过期时间(秒)
   * @param username
   *          用户名
   * @param id
   *          唯一id
   * @return 生成的jwt token
   */
  public static String login(String secret, int expireSecond, String id, String username) {
    return login(secret, expireSecond, id, username, null);
  }

  /**
   * @param req
   *          请求
   * @return 从请求头中获取的jwt token
   */
  public static String getToken(HttpServletRequest req) {
    // The header name comes from configuration. A null request gives null instead of throwing.
    return req == null ? null : req.getHeader(jwtConfig.getHeader());
  }

  /**
   * @see #getToken(HttpServletRequest)
   */
  public static String getToken() {
    return getToken(ServletHelp.getRequest());
  }

  /**
   * 用户登出,若用户未登录则抛出异常{@link ClientFailureMsg}
   * 
   * @param username
   *          用户名
   * @param token
   *          旧token,用于二次验证
   */
  public static void logout(String username, String token) {
    // The token must be present, a stored hash must exist, and it must match. Only the holder of
    // the current token can remove the session.
    ClientFailureMsg.requireNon(NullHelp.isBlank(token), "缺少token");
    String key = key(username);
    Object value = template.opsForValue().get(key);
    ClientFailureMsg.requireNon(NullHelp.isBlank(value), "用户已登出");
    // A token other than the latest stored one is rejected as unauthorized, and the key is left in
    // place.
    ClientFailure.UNAUTHORIZED.requireNon(!Coder.md5(token.getBytes()).equals(value));
    Boolean delete = template.delete(key);
    // Null or false means the key was not removed, for instance when it expired after the read.
    ServerFailureMsg.requireNon(delete == null || !delete, "退出异常,username:%s", username);
  }

  /**
   * @see #logout(String, String)
   */
  public static void logout(String username) {
    logout(username, getToken());
  }

  /**
   * @return true-用户已登录
   */
  public static boolean isLogin(String username) {
    Boolean hasKey = template.hasKey(key(username));
    // A null reply is treated as not logged in.
    return hasKey != null && hasKey;
  }

  /**
   * @return 有效jwt token的声明,无效则抛出异常
   */
  public static Claims verifyToken(String token) {
    ClientFailureMsg.requireNon(NullHelp.isBlank(token), "缺少token");
    // parseJwt checks the signature and throws a client failure on any problem, so claims is
    // non-null below.
    Claims claims = JwtHelp.parseJwt(token, jwtConfig.getSecret());
    String subject;
    // The subject is the username, so this finds the hash stored at login. A token replaced by a
    // later login or a logout fails here even with a valid signature.
    ClientFailureMsg.requireNon(Objects.isNull(subject = claims.getSubject())
      || claims.getExpiration() != null && claims.getExpiration().before(new Date())
      || !Coder.md5(token.getBytes()).equals(template.opsForValue().get(key(subject))), "无效token");
    return claims;
  }

}
