/*
 * A single shared factory caches loggers in a concurrent map keyed "COMPONENT/name" and never
 * removes them, so each logger lives as long as the process and all callers of one key share its
 * counts.
 */
package com.vmware.vcloud.common.diagnostics;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Hands out one diagnostics logger per component and name, so counters from every caller of the
 * same name add up. The root logger of a component has the empty name.
 */
public class DiagnosticsLoggerFactory {

   private static final DiagnosticsLoggerFactory instance = new DiagnosticsLoggerFactory();

   private final ConcurrentMap<String, DiagnosticsLogger> loggers =
         new ConcurrentHashMap<String, DiagnosticsLogger>();

   public static DiagnosticsLoggerFactory getInstance() {
      return instance;
   }

   public DiagnosticsLogger getLogger(ComponentType component, String name) {
      String key = component.name() + "/" + name;
      DiagnosticsLogger logger = loggers.get(key);
      if (logger == null) {
         DiagnosticsLogger created = new DiagnosticsLogger(key);
         // When two threads create the same key at once, putIfAbsent keeps whichever was stored
         // first, the other new logger is dropped, and both threads return the same instance.
         logger = loggers.putIfAbsent(key, created);
         if (logger == null) {
            logger = created;
         }
      }
      return logger;
   }

   public DiagnosticsLogger getRootLogger(ComponentType component) {
      return getLogger(component, "");
   }
}
