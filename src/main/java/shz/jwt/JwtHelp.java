package shz.jwt;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.impl.DefaultClaims;

import java.security.Key;
import java.util.Base64;
import java.util.Date;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

import shz.core.NullHelp;
import shz.core.PRException;
import shz.core.msg.ClientFailureMsg;

/**
 * @apiNote jwt帮助类
 */
public final class JwtHelp {

  private JwtHelp() {
    throw new IllegalStateException();
  }

  /**
   * @param signatureAlgorithm 签名算法
   * @param secret 签名秘钥
   * @param header token头
   * @param expireSecond 过期时间(秒)
   * @param id 唯一id
   * @param username 用户名
   * @param claims 负载
   * @param payload 非claims负载
   * @return 生成的token
   */
  public static String generateJwt(SignatureAlgorithm signatureAlgorithm,
    String secret,
    Map<String, Object> header,
    int expireSecond,
    String id,
    String username,
    Claims claims,
    String payload) {
    // id and username fill the jti and sub claims when the claims lack them.
    NullHelp.requireNonAnyBlank(signatureAlgorithm, secret, id, username);
    // Encoding to Base64 and decoding back yields secret.getBytes(). parseJwt derives its key the
    // same way, and the two must stay in step.
    Key signingKey = new SecretKeySpec(DatatypeConverter.parseBase64Binary(Base64.getEncoder().encodeToString(secret.getBytes())),
      signatureAlgorithm.getJcaName());
    JwtBuilder builder = Jwts.builder().signWith(signatureAlgorithm, signingKey);
    if(NullHelp.nonEmpty(header))
      builder.setHeader(header);
    // Caller-supplied claims are changed in place: a missing id or subject is filled in.
    claims = claims == null ? getDefaultClaims(id, expireSecond) : claims;
    if(NullHelp.isBlank(claims.getId()))
      claims.setId(id);
    if(NullHelp.isBlank(claims.getSubject()))
      claims.setSubject(username);
    // A token holds either claims or a payload string, so a given payload takes the claims' place.
    if(NullHelp.nonBlank(payload))
      builder.setPayload(payload);
    else
      builder.setClaims(claims);
    return builder.compact();
  }

  /**
   * @param id 用户id
   * @param expireSecond 过期时间(秒)
   * @param delaySecond 延迟生效时间(秒)
   * @return 默认声明
   */
  public static Claims getDefaultClaims(String id,
    int expireSecond,
    int delaySecond) {
    DefaultClaims claims = new DefaultClaims();
    if(NullHelp.nonBlank(id))
      claims.setId(id);
    long nowMillis = System.currentTimeMillis();
    claims.setIssuedAt(new Date(nowMillis));
    // A non-positive expireSecond sets no exp claim.
    if(expireSecond > 0) {
      // The 1000L keeps the product in long, so 3600 gives now + 3,600,000 ms.
      long expireMillis = nowMillis + (expireSecond * 1000L);
      Date expire = new Date(expireMillis);
      claims.setExpiration(expire);
    }
    // A delay of 0 or less sets no nbf, so the token is valid at once.
    if(delaySecond > 0) {
      long delayMillis = nowMillis + (delaySecond * 1000L);
      Date delay = new Date(delayMillis);
      claims.setNotBefore(delay);
    }
    return claims;
  }

  /**
   * @see #getDefaultClaims(String, int, int)
   */
  public static Claims getDefaultClaims(String id, int expireSecond) {
    return getDefaultClaims(id, expireSecond, 0);
  }

  /**
   * @param jwt token
   * @param secret 签名秘钥
   * @return 是有效的jwt则解析,反之抛出PRException异常{@link ClientFailureMsg}
   */
  public static Claims parseJwt(String jwt, String secret) {
    NullHelp.requireNonBlank(secret);
    try {
      return Jwts.parser().setSigningKey(DatatypeConverter.parseBase64Binary(Base64.getEncoder().encodeToString(secret.getBytes())))
        .parseClaimsJws(jwt)
        .getBody();
    }catch(Throwable t) {
      // Any parse failure, whether signature, format or expiry, becomes the same client failure,
      // and the cause is dropped.
      throw PRException.of(ClientFailureMsg.fail("无效token"));
    }
  }

}
