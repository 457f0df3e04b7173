/*
 * Entry point that builds an activity instance and hands it to the configured ActivityExecutor
 * together with its execution state. Both run variants end in the same submit; the
 * ClientActivityState variant first converts the client state. Creation goes through the declared
 * no-argument constructor, then Spring autowiring if a bean factory was set, then
 * ActivityTemplateAware injection of this template.
 */
package com.vmware.vcloud.activity.toolkit;

import com.vmware.vcloud.activity.Activity;
import com.vmware.vcloud.activity.ActivityExecutor;
import com.vmware.vcloud.activity.ActivityFuture;
import com.vmware.vcloud.activity.executors.ActivityExecutionState;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.annotation.Required;

/**
 * Starts activities: creates the activity (public or not, through its no-argument constructor),
 * gives it its dependencies from the Spring context (field and setter autowiring), and submits it
 * with its state to the executor.
 */
public class ActivityTemplate implements BeanFactoryAware {

   private ActivityExecutor activityExecutor;

   private AutowireCapableBeanFactory beanFactory;

   @Required
   public void setActivityExecutor(ActivityExecutor activityExecutor) {
      this.activityExecutor = activityExecutor;
   }

   @Override
   public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
      // The cast fails with a ClassCastException if the container's factory is not an
      // AutowireCapableBeanFactory.
      this.beanFactory = (AutowireCapableBeanFactory) beanFactory;
   }

   public <T> ActivityFuture<T> run(Class<? extends Activity<T>> activityClass, ClientActivityState state) {
      ActivityExecutionState<T> executionState = state.toActivityExecutionState();
      return run(activityClass, executionState);
   }

   public <T> ActivityFuture<T> run(Class<? extends Activity<T>> activityClass,
         ActivityExecutionState<T> executionState) {
      return activityExecutor.submit(createActivity(activityClass), executionState);
   }

   private <T> Activity<T> createActivity(Class<? extends Activity<T>> activityClass) {
      Activity<T> activity;
      try {
         java.lang.reflect.Constructor<? extends Activity<T>> constructor = activityClass.getDeclaredConstructor();
         // This allows private and package-private constructors. Any reflective failure, or an
         // exception thrown by the constructor, becomes an IllegalArgumentException naming the
         // class.
         constructor.setAccessible(true);
         activity = constructor.newInstance();
      } catch (Exception e) {
         throw new IllegalArgumentException("Cannot create activity " + activityClass.getName(), e);
      }
      // Without a bean factory, the activity gets no dependencies injected but is still submitted.
      if (beanFactory != null) {
         beanFactory.autowireBean(activity);
      }
      if (activity instanceof ActivityTemplateAware) {
         ((ActivityTemplateAware) activity).setActivityTemplate(this);
      }
      return activity;
   }
}
