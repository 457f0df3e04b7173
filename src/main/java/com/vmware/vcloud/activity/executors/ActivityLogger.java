/*
 * Wraps the activity class's logger and puts the same prefix in front of every pattern, so all
 * messages of one run can be found by its handle.
 */
package com.vmware.vcloud.activity.executors;

import com.vmware.vcloud.activity.ActivityState;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

/**
 * Logs for one activity: the messages go to the activity class's logger, prefixed with the
 * activity's handle.
 */
public class ActivityLogger {

   private final Logger logger;
   private final String prefix;

   public ActivityLogger(Class<?> activityClass, ActivityState state) {
      this.logger = LoggerHelper.getLogger(activityClass);
      // The prefix becomes part of a MessageFormat pattern: quotes are doubled.
      this.prefix = ("[" + activityClass.getSimpleName() + " " + state.getHandle() + "] ").replace("'", "''");
   }

   public void debug(String pattern, Object... args) {
      // The prefix joins the pattern, not the arguments. For class Deploy and handle h, the
      // pattern "Step {0}" becomes "[Deploy h] Step {0}".
      logger.debug(prefix + pattern, args);
   }

   public void debug(Throwable t, String pattern, Object... args) {
      logger.debug(t, prefix + pattern, args);
   }

   public void warn(String pattern, Object... args) {
      logger.warn(prefix + pattern, args);
   }

   public void error(Throwable t, String pattern, Object... args) {
      logger.error(t, prefix + pattern, args);
   }
}
