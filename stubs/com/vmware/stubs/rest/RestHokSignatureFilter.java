/*
 * STAND-IN for the server's REST front end, which is not part of this project. Before the
 * holder-of-key SSO filter, that front end puts the holder's signature, its algorithm and the
 * token that was signed on the request as the attributes hok.signature, hok.signature.alg and
 * saml.original.token. This takes the three from the request headers of the same names, exactly as
 * the caller sends them, and verifies nothing itself.
 */
package com.vmware.stubs.rest;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class RestHokSignatureFilter implements Filter {

   private static final String[] NAMES = {"hok.signature", "hok.signature.alg", "saml.original.token"};

   @Override
   public void init(FilterConfig filterConfig) {
   }

   @Override
   public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
         throws IOException, ServletException {
      for (String name : NAMES) {
         request.setAttribute(name, ((HttpServletRequest) request).getHeader(name));
      }
      chain.doFilter(request, response);
   }

   @Override
   public void destroy() {
   }
}
