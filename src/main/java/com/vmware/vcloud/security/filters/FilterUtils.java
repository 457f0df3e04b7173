/*
 * Works only on the request and response it is given and keeps no state, so one instance can serve
 * all threads. When reading, the cookie wins over the header; addCookie writes both, so a client
 * that drops cookies can echo the header back instead.
 */
package com.vmware.vcloud.security.filters;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * Reads the session id and the client addresses of a request, and hands the session id back to
 * the client in a cookie.
 */
public class FilterUtils {

   /** Cookie that carries the session id. */
   public static final String SESSION_COOKIE_NAME = "session-token";

   /** Header that carries the session id for clients that send no cookie. */
   public static final String SESSION_HEADER_NAME = "x-session-authorization";

   private static final String FORWARDED_FOR_HEADER = "X-Forwarded-For";

   /**
    * The session id from the session cookie, else from the session header; null when the request
    * carries neither.
    */
   public String getSessionIdFromRequest(HttpServletRequest request) {
      Cookie[] cookies = request.getCookies();
      if (cookies != null) {
         for (Cookie cookie : cookies) {
            // A cookie of the right name but with a blank value is skipped, so the loop goes on
            // and may still fall back to the header.
            if (SESSION_COOKIE_NAME.equals(cookie.getName()) && StringUtils.isNotBlank(cookie.getValue())) {
               return cookie.getValue();
            }
         }
      }
      String header = request.getHeader(SESSION_HEADER_NAME);
      // The header value is trimmed, while a cookie value is returned exactly as sent.
      return StringUtils.isNotBlank(header) ? header.trim() : null;
   }

   /**
    * The first address of X-Forwarded-For when a proxy set it, else the peer address.
    */
   public String getClientIpAddress(HttpServletRequest request) {
      String forwardedFor = request.getHeader(FORWARDED_FOR_HEADER);
      if (StringUtils.isNotBlank(forwardedFor)) {
         // For "a, b" the client is "a": the text before the first comma, trimmed; a header with
         // no comma is returned whole, trimmed, and one starting with a comma gives the empty
         // string.
         return StringUtils.substringBefore(forwardedFor, ",").trim();
      }
      return request.getRemoteAddr();
   }

   /**
    * The peer address when the request came through a proxy (X-Forwarded-For set), else null.
    */
   public String getProxyAddress(HttpServletRequest request) {
      // Uses the same blank test as getClientIpAddress, so the two methods always agree on whether
      // a proxy was involved.
      if (StringUtils.isNotBlank(request.getHeader(FORWARDED_FOR_HEADER))) {
         return request.getRemoteAddr();
      }
      return null;
   }

   /**
    * Adds the session cookie for the whole site, ending with the browser session.
    */
   public void addCookie(HttpServletResponse response, String sessionId) {
      Cookie cookie = new Cookie(SESSION_COOKIE_NAME, sessionId);
      cookie.setPath("/");
      // HttpOnly keeps page scripts from reading the cookie; no max age is set, which is what
      // makes it end with the browser session.
      cookie.setHttpOnly(true);
      response.addCookie(cookie);
      response.setHeader(SESSION_HEADER_NAME, sessionId);
   }
}
