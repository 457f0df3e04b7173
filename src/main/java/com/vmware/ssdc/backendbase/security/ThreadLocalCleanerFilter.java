/*
 * Clears thread-local state around each servlet request and records request diagnostics. A static
 * logger holds an "Active" counter and two timers. doFilter raises the counter, starts a stopwatch
 * keyed by a per-request id, clears thread locals, and runs the rest of the chain. It then clears
 * thread locals again, lowers the counter and stops the watch, whatever the chain did.
 */
package com.vmware.ssdc.backendbase.security;

import com.vmware.vcloud.backendbase.backend.ThreadLocalCleaner;
import com.vmware.vcloud.common.diagnostics.ComponentType;
import com.vmware.vcloud.common.diagnostics.DiagnosticsLogger;
import com.vmware.vcloud.common.diagnostics.DiagnosticsLoggerFactory;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Date;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.commons.lang.time.StopWatch;

/**
 * This class takes care of calling ThreadLocalCleaner in a predefined way. This is a Servlets
 * Filter which clears thread locals before and after each request and records request timing
 * diagnostics.
 */
public class ThreadLocalCleanerFilter implements Filter {

   /**
    * The logger is static, so each new instance sets the sample caps on the same shared timers
    * again.
    */
   public ThreadLocalCleanerFilter() {
      diagnostics.setMaxSamples(REQUESTS_DIAGNOSTIC_TIMER, 100);
      diagnostics.setMaxSamples(SLOW_REQUESTS_DIAGNOSTIC_TIMER, 100);
   }

   @Override
   public void init(FilterConfig filterConfig) throws ServletException {
   }

   private static DiagnosticsLogger diagnostics =
         DiagnosticsLoggerFactory.getInstance()
               .getLogger(ComponentType.JETTY, "REST API requests");
   private static final String REQUESTS_DIAGNOSTICS_NAME = "Active";
   private static final String REQUESTS_DIAGNOSTIC_TIMER = "RequestsExecTime";
   private static final String SLOW_REQUESTS_DIAGNOSTIC_TIMER = "SlowRequestsExecTime";
   /**
    * The threshold is in milliseconds, the unit that StopWatch.getTime reports.
    */
   private static final long SLOW_REQUESTS_THRESHOLD = 5000L;

   @Override
   public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
         throws IOException, ServletException {
      diagnostics.increment(REQUESTS_DIAGNOSTICS_NAME);
      // The id joins the thread name with the current time, so one pooled thread gives a different
      // id to each request.
      final String requestId =
            MessageFormat.format("{0}-{1}", Thread.currentThread().getName(), new Date());
      final StopWatch watch = diagnostics.createStopWatch(REQUESTS_DIAGNOSTIC_TIMER, requestId);
      watch.start();
      // Clearing before the chain keeps values left on this pooled thread by an earlier request
      // from reaching this one.
      ThreadLocalCleaner.clearAll();
      try {
         chain.doFilter(request, response);
      }
      finally {
         // This runs in finally, so thread locals are cleared and the counter is lowered even when
         // the chain throws.
         ThreadLocalCleaner.clearAll();

         diagnostics.decrement(REQUESTS_DIAGNOSTICS_NAME);
         watch.stop();
         // The test is strictly greater: 6200 ms is sampled as slow, but exactly 5000 ms is not.
         if (watch.getTime() > SLOW_REQUESTS_THRESHOLD) {
            diagnostics.sample(SLOW_REQUESTS_DIAGNOSTIC_TIMER, requestId, watch.getTime(), false);
         }
      }
   }

   @Override
   public void destroy() {
   }
}
