/*
 * Runs an embedded Jetty server built from settings Spring injects. init creates a root servlet
 * context with session support, puts the filter chain on every path for direct requests, mounts
 * the transfer servlet and starts listening; destroy stops the server. The three setters are
 * marked @Required.
 */
package com.vmware.ssdc.backendbase.start;

import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.Servlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.beans.factory.annotation.Required;

import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

/**
 * The program's servlet host: an embedded Jetty on the given port that passes every request
 * through the filter chain and serves the transfer servlet at /transfer/*.
 */
public class WebServer {

   private static final Logger LOGGER = LoggerHelper.getLogger(WebServer.class);

   private int port;
   private Filter filterChain;
   private Servlet transferServlet;
   private Server server;

   public void init() throws Exception {
      ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
      handler.setContextPath("/");
      // Limited to DispatcherType.REQUEST, so forwards, includes and error dispatches do not pass
      // through the filter chain.
      handler.addFilter(new FilterHolder(filterChain), "/*", EnumSet.of(DispatcherType.REQUEST));
      handler.addServlet(new ServletHolder(transferServlet), "/transfer/*");
      // The server exists only from this point on, so destroy must follow a successful init.
      server = new Server(port);
      server.setHandler(handler);
      server.start();
      // Logged after start returns, so the message appears only once Jetty has started.
      LOGGER.info("Web server listening on port {0}", String.valueOf(port));
   }

   public void destroy() throws Exception {
      server.stop();
   }

   @Required
   public void setPort(int port) {
      this.port = port;
   }

   @Required
   public void setFilterChain(Filter filterChain) {
      this.filterChain = filterChain;
   }

   @Required
   public void setTransferServlet(Servlet transferServlet) {
      this.transferServlet = transferServlet;
   }
}
