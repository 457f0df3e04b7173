/*
 * One MultitenantSecurityContext is kept per thread in a static ThreadLocal. getContext creates
 * and stores an empty one on first use, so it never returns null. setContext stores or converts
 * the given context, and clearContext drops the thread's entry.
 */
package com.vmware.spring.security.multitenancy.context;

import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolderStrategy;

/**
 * Thread-bound strategy for Spring's SecurityContextHolder whose contexts are always
 * MultitenantSecurityContext: empty contexts are created as one, and a plain context that is set
 * is copied into one (its authentication kept, no tenant). Installed with
 * SecurityContextHolder.setStrategyName(MultitenantSecurityContextHolderStrategy.class.getName()).
 */
public class MultitenantSecurityContextHolderStrategy implements SecurityContextHolderStrategy {

   /**
    * Static, so every instance of the strategy shares the same per-thread slots.
    */
   private static final ThreadLocal<MultitenantSecurityContext> contextHolder = new ThreadLocal<MultitenantSecurityContext>();

   @Override
   public void clearContext() {
      // Removing the entry means the next getContext on this thread starts from a fresh empty
      // context.
      contextHolder.remove();
   }

   @Override
   public SecurityContext getContext() {
      MultitenantSecurityContext context = contextHolder.get();
      if (context == null) {
         context = createEmptyContext();
         contextHolder.set(context);
      }
      return context;
   }

   @Override
   public void setContext(SecurityContext context) {
      // Null is refused; to empty the thread's slot, call clearContext instead.
      if (context == null) {
         throw new IllegalArgumentException("Only non-null SecurityContext instances are permitted");
      }
      if (context instanceof MultitenantSecurityContext) {
         contextHolder.set((MultitenantSecurityContext) context);
      } else {
         // The holder keeps this new object, not the caller's, so later changes to the passed
         // context are not seen through getContext.
         MultitenantSecurityContext copy = createEmptyContext();
         copy.setAuthentication(context.getAuthentication());
         contextHolder.set(copy);
      }
   }

   @Override
   public MultitenantSecurityContext createEmptyContext() {
      return new MultitenantSecurityContext();
   }
}
