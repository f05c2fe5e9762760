package shz.redis;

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
import shz.jwt.JwtConfig;
import shz.jwt.JwtHelp;
import shz.core.msg.ClientFailure;
import shz.core.msg.ClientFailureMsg;
import shz.core.msg.ServerFailureMsg;
import shz.spring.BeanContainer;
import shz.spring.ServletHelp;

/**
 * <p>基于Redis+JWT的登录</p>
 * */
public final class RedisLoginHelp {
	
	static RedisTemplate<String, Object> template;
	
	static JwtConfig jwtConfig;
	
	static {
		// Both fields are assigned only inside this callback, so they stay null until it has run.
		BeanContainer.set(__->{
			template = RedisCacheManager.getTemplate();
			jwtConfig = BeanContainer.get(JwtConfig.class);
		});
	}
	
	/**
	 * Blocks instantiation, including through reflection; the class is used only through its
	 * static methods.
	 */
	private RedisLoginHelp() {
		throw new IllegalStateException();
	}
	
	/**
	 * <p>登录生成Jwt</p>
	 * 
	 * @param signatureAlgorithm 签名算法
	 * @param secret 密钥
	 * @param header 头信息
	 * @param expireSecond token有效时间,单位秒
	 * @param id jwtID
	 * @param username 令牌签发给的用户名
	 * @param claims 自定义载荷
	 * @param payload 载荷内容
	 * 
	 * @return jwt
	 * */
	public static String login(SignatureAlgorithm signatureAlgorithm, String secret, Map<String, Object> header,
			int expireSecond, String id, String username, Claims claims, String payload) {
		String jwt = JwtHelp.generateJwt(signatureAlgorithm, secret, header, expireSecond, id, username, claims, payload);
		// Only the MD5 of the token is stored, with the same lifetime as the token. A later login
		// for the same username overwrites it, so only the newest token passes verifyToken and
		// logout.
		template.opsForValue().set(key(username), Coder.md5(jwt.getBytes()), expireSecond, TimeUnit.SECONDS);
		return jwt;
	}
	
	private static String key(String username) {
		// For example, username "u1" gives the key "TOKEN_MD5:u1".
		return Help.format("TOKEN_MD5:%s", username);
	}
	
	/**
	 * <p>登录生成Jwt</p>
	 * 
	 * @param secret 密钥
	 * @param expireSecond token有效时间,单位秒
	 * @param id jwtID
	 * @param username 令牌签发给的用户名
	 * @param claims 自定义载荷
	 * 
	 * @return jwt
	 * */
	public static String login(String secret, int expireSecond, String id, String username, Claims claims) {
		// Uses HS256 with a header of typ=JWT and no payload string.
		return login(SignatureAlgorithm.HS256, secret, ToMap.get(1).put("typ", "JWT").build(), expireSecond, id, username, claims, null);
	}
	
	/**
	 * <p>登录生成Jwt</p>
	 * 
	 * @param secret 密钥
	 * @param expireSecond token有效时间,单位秒
	 * @param id jwtID
	 * @param username 令牌签发给的用户名
	 * 
	 * @return jwt
	 * */
	public static String login(String secret, int expireSecond, String id, String username) {
		return login(secret, expireSecond, id, username, null);
	}
	
	/**
	 * <p>从请求中获取token</p>
	 * 
	 * @param request 请求
	 * 
	 * @return token
	 * */
	public static String getToken(HttpServletRequest request) {
		// A null request, such as when called outside a request, yields a null token.
		if(request == null)
			return null;
		return request.getHeader(jwtConfig.getHeader());
	}
	
	/**
	 * <p>从请求中获取token</p>
	 * 
	 * @return token
	 * */
	public static String getToken() {
		return getToken(ServletHelp.getRequest());
	}
	
	/**
	 * <p>退出</p>
	 * 
	 * @param username 用户名
	 * @param token token
	 */
	public static void logout(String username, String token) {
		ClientFailure.MISSING_TOKEN.requireNon(NullHelp.isBlank(token));
		String key = key(username);
		Object value = template.opsForValue().get(key);
		ClientFailureMsg.requireNon(NullHelp.isBlank(value), "用户已登出");
		// A token that is not the current one for this username is rejected, so it cannot log the
		// user out.
		ClientFailure.UNAUTHORIZED.requireNon(!Coder.md5(token.getBytes()).equals(value));
		Boolean delete = template.delete(key);
		// A null or false result from delete is reported as a server failure.
		ServerFailureMsg.requireNon(delete == null || !delete, "退出异常,username:%s", username);
	}
	
	/**
	 * <p>退出</p>
	 * 
	 * @param username 用户名
	 * */
	public static void logout(String username) {
		logout(username, getToken());
	}
	
	/**
	 * <p>判断用户是否登录</p>
	 * 
	 * @param username 用户名
	 * 
	 * @return true:是,false:否
	 * */
	public static boolean isLogin(String username) {
		Boolean res = template.hasKey(key(username));
		// A null result from hasKey is treated as not logged in.
		return res != null && res;
	}
	
	/**
	 * <p>Token验证</p>
	 * 
	 * @param token token
	 * 
	 * @return Claims
	 */
	public static Claims verifyToken(String token) {
		ClientFailure.MISSING_TOKEN.requireNon(NullHelp.isBlank(token));
		Claims claims = JwtHelp.parseJwt(token, jwtConfig.getSecret());
		String subject;
		// The subject is assigned inside the condition, and the later checks run only when it is
		// non-null. The MD5 comparison rejects tokens with a valid signature once the user has
		// logged out or logged in again.
		ClientFailure.INVALID_TOKEN.requireNon(Objects.isNull(subject = claims.getSubject()) 
				|| claims.getExpiration() != null && claims.getExpiration().before(new Date()) 
				|| !Coder.md5(token.getBytes()).equals(template.opsForValue().get(key(subject))));
		return claims;
	}
	
}
