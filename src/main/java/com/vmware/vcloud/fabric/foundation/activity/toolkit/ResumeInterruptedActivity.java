/*
 * An activity with a single phase. RecoverPhase reads the framework token parameter and fetches
 * every activity stored under it through the DAO. It hands each one to the ActivityTemplate as a
 * new execution state built from the stored handle and parameters. The template must be set
 * through setActivityTemplate, and the DAO autowired, before the phase runs. Failures are handled
 * per record: a record that can't be resumed is logged, the rest still run, and the activity then
 * finishes.
 */
package com.vmware.vcloud.fabric.foundation.activity.toolkit;

import com.vmware.vcloud.activity.Activity;
import com.vmware.vcloud.activity.ActivityDao;
import com.vmware.vcloud.activity.ActivityPhase;
import com.vmware.vcloud.activity.StoredActivity;
import com.vmware.vcloud.activity.executors.ActivityExecutionState;
import com.vmware.vcloud.activity.toolkit.AbstractToolkitActivity;
import com.vmware.vcloud.activity.toolkit.ActivityTemplate;
import com.vmware.vcloud.activity.toolkit.ActivityTemplateAware;

import java.net.URI;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Recovers the activities stored under a framework token: each one is taken out of the store and
 * run again from its first phase, through the template that runs this activity.
 */
public class ResumeInterruptedActivity extends AbstractActivity<Void> implements ActivityTemplateAware {

   public enum Parameters {
      FRAMEWORK_TOKEN
   }

   /** The state of a recovery: a handle of its own and the token whose activities to recover. */
   public static class ResumeState extends ClientActivityState {

      private static final long serialVersionUID = 1L;

      public ResumeState(URI handle, String frameworkToken) {
         // The handle doubles as the client URI, so the recovery acts as its own client.
         super(handle, handle);
         addInitialParameter(Parameters.FRAMEWORK_TOKEN, frameworkToken);
      }
   }

   @Autowired
   private ActivityDao activityDao;

   private ActivityTemplate activityTemplate;

   @Override
   public void setActivityTemplate(ActivityTemplate activityTemplate) {
      this.activityTemplate = activityTemplate;
   }

   @Override
   protected Class<? extends AbstractToolkitActivity.BasePhase> getInitialPhase() {
      return RecoverPhase.class;
   }

   class RecoverPhase extends AbstractToolkitActivity.BasePhase {

      RecoverPhase() {
         super(ResumeInterruptedActivity.this);
      }

      @Override
      public ActivityPhase invoke() {
         String frameworkToken = (String) getParameter(Parameters.FRAMEWORK_TOKEN);
         // All records are taken before any is resumed. A record whose resume fails is only
         // logged; nothing puts it back.
         List<StoredActivity> storedActivities = activityDao.takeAll(frameworkToken);
         // In MessageFormat each doubled quote prints as one literal quote, so the token appears
         // in single quotes.
         getLogger().debug("Recovering {0} activities stored under ''{1}''", storedActivities.size(), frameworkToken);
         for (StoredActivity stored : storedActivities) {
            try {
               resume(stored);
            } catch (RuntimeException e) {
               getLogger().error(e, "Cannot recover activity {0}", stored);
            } catch (ClassNotFoundException e) {
               getLogger().error(e, "Cannot recover activity {0}", stored);
            }
         }
         return finish();
      }

      @SuppressWarnings("unchecked")
      private void resume(StoredActivity stored) throws ClassNotFoundException {
         // A class name that no longer resolves raises ClassNotFoundException. A class that is not
         // an Activity makes asSubclass throw ClassCastException. invoke catches and logs both.
         // The cast to Activity<Object> is unchecked, hence the suppression on the method.
         Class<? extends Activity<Object>> activityClass = (Class<? extends Activity<Object>>) Class
               .forName(stored.getActivityClass()).asSubclass(Activity.class);
         ActivityExecutionState<Object> state =
               new ActivityExecutionState<Object>(stored.getHandle(), stored.getParameters());
         // The state carries the stored handle, so the resumed run keeps the handle the record
         // had.
         activityTemplate.run(activityClass, state);
      }
   }
}
