package com.vmware.vcloud.backendbase.backend;

import com.vmware.ssdc.backendbase.StateManager;
import com.vmware.ssdc.backendbase.security.SecurityContextHolder;
import com.vmware.ssdc.library.ExceptionFactory;
import com.vmware.ssdc.util.LMException;
import com.vmware.vcloud.api.rest.interceptors.ResponseObjectsHolder;
import com.vmware.vcloud.common.ThreadCleanerManager;
import com.vmware.vcloud.common.persist.ConversationFactory;
import com.vmware.vcloud.rest.version.VersionContextHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * ThreadLocalCleaner does the cleanup process of thread local variables.
 * 
 */
public class ThreadLocalCleaner {
   /**
    * Cleared by the first init call. After that, only the instance that ran init may call it
    * again.
    */
   private static boolean isInitNotCalled = true;
   /**
    * This default instance lets clearAll run before any init. The first init replaces it with the
    * registering instance.
    */
   private static ThreadLocalCleaner INSTANCE = new ThreadLocalCleaner();

   // Attributes related to this singleton.
   private ThreadCleanerManager threadCleanerMgr = new ThreadCleanerManager();
   
   /**
    * Registers this object as the singleton instance. The first call marks the
    * singleton as initialized; a later call from a different instance throws
    * an exception.
    */
   public void init() {
      // Synchronized on the class.
      synchronized (ThreadLocalCleaner.class) {
         // Throw exception if the singleton has been initialized by another instance.
         if (isInitNotCalled) {
            isInitNotCalled = false;
            INSTANCE = this;
         } else if (INSTANCE != this) {
            throw new IllegalStateException("Singlton has been " 
                  + "initialized.");
         }
      }
   }
   
   /**
    * Set the param with thread cleaner manager.
    * 
    * @param threadCleanerMgr - the thread cleaner manager.
    */
   public void setThreadCleanerManager(ThreadCleanerManager threadCleanerMgr) {
      this.threadCleanerMgr = threadCleanerMgr; 
   }
   
   /**
    * Get the thread cleaners.
    * 
    * @return The current thread cleaners
    */
   public ThreadCleanerManager getThreadCleanerManager() {
      return threadCleanerMgr;
   }
   
   /**
    * The static method delegates the request to the instance.
    */
   public static void clearAll() {
      // Works on whichever instance is registered when it is called.
      INSTANCE.clearAllImpl();
   }
   
   /**
    * This method does the cleanup process of thread local variables in one place, 
    * making sure they are cleared together. Every cleaner runs even if an earlier one
    * fails; the collected failures are thrown together at the end.
    * 
    */
   protected void clearAllImpl() {
      // Clear the conversation thread local first.
      ConversationFactory.clearThreadLocal();
      
      // The conversation clearing above sits outside any try block. If it throws, none of the
      // cleaners below run.
      List<Throwable> throwables = new ArrayList<Throwable>();  // collected Throwables
      
      // Each step has its own try so one failure cannot skip the rest. Throwable is caught, so
      // Errors are collected too.
      try {
         // Clean all ThreadLocal registered.
         threadCleanerMgr.runAllCleaners();
      } catch(Throwable ex) {
         throwables.add(ex);
      }
               
      try {         
         // SecurityContextHolder
         SecurityContextHolder.clearAll();
      } catch(Throwable ex) {
         throwables.add(ex);
      }
             
      try {
         // VersionContextHolder
         VersionContextHolder.clearContext();
      } catch(Throwable ex) {
         throwables.add(ex);
      }

      try {
         ResponseObjectsHolder.clearContext();
      } catch(Throwable ex) {
         throwables.add(ex);
      }

      try {
         StateManager.Instance().clearState();
      } catch(Throwable ex) {
         throwables.add(ex);
      }

      try {
         LMException.userLocaleThreadLocal.remove();
      } catch(Throwable ex) {
         throwables.add(ex);
      }

      // Runs only after every step has been tried. An empty list means nothing is thrown.
      if (!throwables.isEmpty()) {
         throw ExceptionFactory.createFromMultiple(throwables);
      }
   }
}
