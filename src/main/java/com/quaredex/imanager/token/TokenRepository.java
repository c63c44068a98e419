/*
 * Keeps Spring Security state in signed JWTs instead of a server-side store: loadContext rebuilds
 * the authentication and a session-held HttpSession object from the bearer token on each request,
 * and saveContext writes nothing. makeAccessToken and makeRefreshToken issue HS512 tokens with the
 * configured signing key and optional compression. isExpiredAccessToken and updateAccessToken let
 * callers detect an expired access token and reissue it with a fresh expiry. makeClaims writes the
 * claim names and JSON encodings that retrieveAuthentication and retrieveHttpSession read back, so
 * both sides must change together.
 */
package com.quaredex.imanager.token;

import com.fasterxml.jackson.core.type.TypeReference;
import com.quaredex.imanager.controller.HttpSession;
import com.quaredex.imanager.marshaller.JsonMarshaller;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.CompressionCodec;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.impl.DefaultClaims;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextImpl;
import org.springframework.security.web.context.HttpRequestResponseHolder;
import org.springframework.security.web.context.SecurityContextRepository;

public class TokenRepository implements SecurityContextRepository {
	protected final Log logger = LogFactory.getLog(this.getClass());

	protected CompressionCodec compressionCodec;

	/**
	 * Access token lifetime in milliseconds, added to currentTimeMillis; the default 600000 is ten
	 * minutes.
	 */
	@Value("#{systemProperties['yellowpage.token.expiration.access']?:'600000'}")
	private long accessExpiration;

	/**
	 * Refresh token lifetime in milliseconds; the default 14400000 is four hours.
	 */
	@Value("#{systemProperties['yellowpage.token.expiration.refresh']?:'14400000'}")
	private long refreshExpiration;

	@Value("#{systemProperties['yellowpage.token.signingKey']}")
	private String signingKey;

	public void setCompressionCodec(CompressionCodec compressionCodec) {
		this.compressionCodec = compressionCodec;
	}

	@Override
	public SecurityContext loadContext(HttpRequestResponseHolder requestResponseHolder) {
		SecurityContext context = new SecurityContextImpl();

		Claims claims;

		// Any parse failure, including an expired or badly signed token, is logged, and the
		// request goes on with a context that has no authentication.
		try {
			claims = this.parseClaims(requestResponseHolder.getRequest(), false);
		} catch (Throwable t) {
			if (this.logger.isWarnEnabled()) {
				this.logger.warn(t.getMessage(), t);
			}

			claims = null;
		}

		if (null != claims) {
			context.setAuthentication(this.retrieveAuthentication(claims));

			if (null != requestResponseHolder.getRequest().getSession()) {
				HttpSession httpSession;

				// An existing session object is cleared when its user id differs from the token's
				// issuer, so privileges left by a previous user are not kept before the fields are
				// refilled.
				if (null == requestResponseHolder.getRequest().getSession().getAttribute("scopedTarget.httpSession")) {
					httpSession = new HttpSession();

					requestResponseHolder.getRequest().getSession().setAttribute("scopedTarget.httpSession", httpSession);
				} else {
					httpSession = (HttpSession) requestResponseHolder.getRequest().getSession().getAttribute("scopedTarget.httpSession");

					if (!Objects.equals(claims.getIssuer(), httpSession.getUserId())) {
						httpSession.clear();
					}
				}

				this.retrieveHttpSession(requestResponseHolder.getRequest(), claims, httpSession);
			}
		}

		return context;
	}

	/**
	 * Nothing is written back, because the next request's context is rebuilt from the token it
	 * sends.
	 */
	@Override
	public void saveContext(SecurityContext context, HttpServletRequest request, HttpServletResponse response) {
	}

	@Override
	public boolean containsContext(HttpServletRequest request) {
		return true;
	}

	public Claims parseClaims(HttpServletRequest request, boolean expired) throws JwtException {
		String headerAuth = request.getHeader("Authorization");

		// Only headers starting with "Bearer " are read, and substring(7) drops that
		// seven-character prefix; a blank or differently prefixed header yields null instead of an
		// exception.
		return !StringUtils.isBlank(headerAuth) && headerAuth.startsWith("Bearer ") ? this.parseClaims(headerAuth.substring(7), expired) : null;
	}

	public Claims parseClaims(String token, boolean expired) {
		try {
			return Jwts.parser().setSigningKey(this.signingKey).parseClaimsJws(token).getBody();
		} catch (ExpiredJwtException e) {
			// With expired set, an expired token still yields its claims, taken from the
			// exception; without it, and for every other JwtException, the exception propagates.
			if (expired) {
				return e.getClaims();
			}

			throw e;
		}
	}

	public String makeAccessToken(String jti, Authentication authentication, HttpServletRequest request) {
		// The session must hold an HttpSession under scopedTarget.httpSession, because its
		// privileges, user name and time zone are copied into the claims.
		JwtBuilder jwtBuilder = Jwts.builder().setClaims(this.makeClaims(jti, authentication, (HttpSession) request.getSession().getAttribute("scopedTarget.httpSession"))).signWith(SignatureAlgorithm.HS512, this.signingKey);

		if (null != this.compressionCodec) {
			jwtBuilder = jwtBuilder.compressWith(this.compressionCodec);
		}

		return jwtBuilder.compact();
	}

	public String makeRefreshToken(String jti, Authentication authentication, HttpServletRequest request) {
		long current = System.currentTimeMillis();

		// Carries only issuer, expiry, issue time and id, with no authorities, user name or
		// privileges.
		DefaultClaims claims = new DefaultClaims();

		claims.setIssuer(authentication.getName());
		claims.setExpiration(new Date(current + this.refreshExpiration));
		claims.setIssuedAt(new Date(current));
		claims.setId(jti);

		JwtBuilder jwtBuilder = Jwts.builder().setClaims(claims).signWith(SignatureAlgorithm.HS512, this.signingKey);

		if (null != this.compressionCodec) {
			jwtBuilder = jwtBuilder.compressWith(this.compressionCodec);
		}

		return jwtBuilder.compact();
	}

	public boolean isExpiredAccessToken(HttpServletRequest request) {
		try {
			// A missing header returns false because parseClaims yields null; bad signatures and
			// malformed tokens throw instead of returning either value.
			this.parseClaims(request, false);

			return false;
		} catch (ExpiredJwtException e) {
			return true;
		}
	}

	public String updateAccessToken(Claims claims) {
		// Mutates the given claims: only the expiry moves to now plus accessExpiration, while id,
		// issuer and issue time keep their old values.
		claims.setExpiration(new Date(System.currentTimeMillis() + this.accessExpiration));

		JwtBuilder jwtBuilder = Jwts.builder().setClaims(claims).signWith(SignatureAlgorithm.HS512, this.signingKey);

		if (null != this.compressionCodec) {
			jwtBuilder = jwtBuilder.compressWith(this.compressionCodec);
		}

		return jwtBuilder.compact();
	}

	protected Authentication retrieveAuthentication(Claims claims) {
		String principal = claims.getIssuer();

		LinkedList<SimpleGrantedAuthority> authorities = new LinkedList<>();

		try {
			// The authorities claim is a JSON string array written by makeClaims, so ["ROLE_USER"]
			// gives one SimpleGrantedAuthority; a missing or unparsable claim is logged and leaves
			// the list empty.
			for (String role : JsonMarshaller.unmarshal(claims.get("authorities").toString(), new TypeReference<List<String>>() {
			})) {
				authorities.add(new SimpleGrantedAuthority(role));
			}
		} catch (Throwable t) {
			if (this.logger.isErrorEnabled()) {
				this.logger.error(t.getMessage(), t);
			}
		}

		// The issuer becomes the principal and credentials stay null, as the token carries no
		// password.
		return new UsernamePasswordAuthenticationToken(principal, null, authorities);
	}

	protected void retrieveHttpSession(HttpServletRequest request, Claims claims, HttpSession httpSession) {
		httpSession.setUserId(claims.getIssuer());
		httpSession.setUserName(claims.get("userName").toString());
		httpSession.setRemote(request.getRemoteAddr());

		try {
			// The subject holds the business privileges as a JSON set; the TreeSet keeps them
			// sorted, and a parse failure replaces them with an empty set.
			httpSession.setBusinessPrivileges(new TreeSet<>(JsonMarshaller.unmarshal(claims.getSubject(), new TypeReference<Set<String>>() {
			})));
		} catch (Throwable t) {
			httpSession.setBusinessPrivileges(new TreeSet<>());

			if (this.logger.isErrorEnabled()) {
				this.logger.error(t.getMessage(), t);
			}
		}

		if (null != claims.get("timeZone")) {
			httpSession.setTimeZone(TimeZone.getTimeZone(claims.get("timeZone").toString()));
		}
	}

	protected Claims makeClaims(String jti, Authentication authentication, HttpSession httpSession) {
		long current = System.currentTimeMillis();

		DefaultClaims claims = new DefaultClaims();

		claims.setIssuer(authentication.getName());
		// The subject carries the JSON-encoded privilege set rather than a user id; the user id
		// goes in the issuer.
		claims.setSubject(JsonMarshaller.marshalToString(httpSession.getBusinessPrivileges()));
		claims.setExpiration(new Date(current + this.accessExpiration));
		claims.setIssuedAt(new Date(current));
		claims.setId(jti);

		LinkedList<String> authorities = new LinkedList<>();

		for (GrantedAuthority grantedAuthority : authentication.getAuthorities()) {
			authorities.add(grantedAuthority.getAuthority());
		}

		claims.put("authorities", JsonMarshaller.marshalToString(authorities));
		claims.put("userName", httpSession.getUserName());

		if (null != httpSession.getTimeZone()) {
			// The zone is stored by its ID, such as Europe/Paris, and retrieveHttpSession turns it
			// back into a TimeZone with getTimeZone.
			claims.put("timeZone", httpSession.getTimeZone().getID());
		}

		return claims;
	}
}
