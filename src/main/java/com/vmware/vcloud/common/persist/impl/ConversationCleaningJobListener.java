/*
 * Quartz job listener that acts only after a job has run: it clears the worker thread's
 * conversation through ConversationFactory. The before-run and veto callbacks do nothing.
 */
package com.vmware.vcloud.common.persist.impl;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobListener;

import com.vmware.vcloud.common.persist.ConversationFactory;

/**
 * Ends the conversation a Quartz job left on its worker thread, so the next job run on that
 * thread reads the database afresh instead of objects cached by an earlier run.
 */
public class ConversationCleaningJobListener implements JobListener {

   @Override
   public String getName() {
      // Quartz identifies listeners by this name, so using the class name means it must stay
      // unique among the registered listeners.
      return ConversationCleaningJobListener.class.getName();
   }

   @Override
   public void jobToBeExecuted(JobExecutionContext context) {
   }

   @Override
   public void jobExecutionVetoed(JobExecutionContext context) {
   }

   @Override
   public void jobWasExecuted(JobExecutionContext context, JobExecutionException jobException) {
      // Quartz calls this method whether or not the job threw, passing any failure in
      // jobException, so cleanup happens in both cases.
      ConversationFactory.clearThreadLocal();
   }
}
