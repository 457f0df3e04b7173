package com.vmware.ssdc.backendbase.ldap;

import com.vmware.vcloud.common.RunnableContext;
import com.vmware.vcloud.common.persist.ConversationContextExecutor;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.SchedulerContext;
import org.quartz.SchedulerException;

/**
 * A Job that invoke synchronization of all orgs' LDAP
 * implements org.quartz.Job interface.
 * 
 */
public class LdapSyncJob implements Job
{
    private static final Logger logger = LoggerHelper.getLogger(LdapSyncJob.class.getName());
    public static final String LDAP_SYNC_JOB_NAME = "LdapSync_";
    public static final String LDAP_GROUP = "LdapGroup";

    @Override
    public void execute(JobExecutionContext context)
    {
        try
        {
            long startTime = System.currentTimeMillis(); /* START TIME */
            logger.debug("Ldap Sync Job Started at : " + startTime + " (milliseconds).");

            SchedulerContext schedulerCtx = context.getScheduler().getContext();
            // An LdapManagerImpl must already be stored in the scheduler context under its class
            // name. If it is missing, syncAll throws NullPointerException, which this catch does
            // not handle. The sync runs in a conversation of its own on the Quartz thread.
            final LdapManagerImpl ldapManager = (LdapManagerImpl)schedulerCtx.get(LdapManagerImpl.class.getName());
            ConversationContextExecutor.execute(new RunnableContext<Void>() {
                @Override
                public Void run() {
                    ldapManager.syncAll();
                    return null;
                }
            });

            long endTime = System.currentTimeMillis(); /* END TIME */
            logger.debug("Ldap Sync Job Ended at : " + endTime + " (milliseconds).");
            logger.debug("Total time taken to complete Ldap Sync Job : " + (endTime - startTime) + " (milliseconds).");

        } catch (SchedulerException e){
            logger.error(e, "Error synchronizing LDAP.");
        }

    }
}
