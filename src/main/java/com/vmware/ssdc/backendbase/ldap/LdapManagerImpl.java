/*
 * Connects organizations to LDAP directories. It does this in three ways: a recurring Quartz job
 * that syncs every LDAP member source, on-demand per-organization sync tasks, and the
 * per-organization choice of no LDAP, the system LDAP provider, or a custom provider. Schedule
 * settings live in DbConfig.LDAP, and every schedule change removes and re-creates the single job
 * and trigger named "LdapSync_" in group "LdapGroup". afterPropertiesSet stores this instance in
 * the scheduler context, where code run by the scheduler can look it up. Changes to organization
 * and system LDAP settings run in a conversation transaction and post organization modify events
 * that carry the new and old LdapSpec.
 */
package com.vmware.ssdc.backendbase.ldap;

import com.vmware.ssdc.backendbase.COrganization;
import com.vmware.ssdc.backendbase.MemberSource;
import com.vmware.ssdc.backendbase.OrgEventBuilder;
import com.vmware.ssdc.backendbase.OrgLdapUpdateResult;
import com.vmware.ssdc.backendbase.OrganizationFactory;
import com.vmware.ssdc.backendbase.OrganizationMemberSource;
import com.vmware.ssdc.backendbase.dao.GroupDao;
import com.vmware.ssdc.backendbase.dao.IntegratedUserDao;
import com.vmware.ssdc.backendbase.dao.LdapProviderDao;
import com.vmware.ssdc.backendbase.dao.MemberSourceDao;
import com.vmware.ssdc.backendbase.dao.OrganizationDao;
import com.vmware.ssdc.backendbase.dao.OrganizationMemberDao;
import com.vmware.ssdc.backendbase.dao.OrganizationMemberSourceDao;
import com.vmware.ssdc.backendbase.dao.impl.HibernateOrganizationMemberSourceDao;
import com.vmware.ssdc.backendbase.interfaces.Constants;
import com.vmware.ssdc.backendbase.interfaces.IAkimbiTask;
import com.vmware.ssdc.backendbase.interfaces.IJob;
import com.vmware.ssdc.backendbase.interfaces.IOrganization;
import com.vmware.ssdc.backendbase.interfaces.ISecurityManager;
import com.vmware.ssdc.backendbase.interfaces.JobManagerInterface;
import com.vmware.ssdc.backendbase.interfaces.MemberProviderType;
import com.vmware.ssdc.backendbase.ldap.interfaces.ILdapProvider;
import com.vmware.ssdc.backendbase.usermanagement.LdapSyncHelper;
import com.vmware.ssdc.backendbase.usermanagement.OrgMemberProvider;
import com.vmware.ssdc.backendbase.util.EntityRefUtil;
import com.vmware.ssdc.library.db.DbConfig;
import com.vmware.ssdc.library.exceptions.LMObjectBusyException;
import com.vmware.ssdc.util.CoreLocalizationUtils;
import com.vmware.ssdc.util.DateUtil;
import com.vmware.ssdc.util.LMException;
import com.vmware.ssdc.util.LocaleManagerService;
import com.vmware.ssdc.util.S;
import com.vmware.ssdc.util.crypto.X509Util;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.entity.system.LdapSettingsTestResult;
import com.vmware.vcloud.api.presentation.entity.system.LdapSpec;
import com.vmware.vcloud.api.presentation.entity.system.OrgLdapMode;
import com.vmware.vcloud.api.presentation.entity.system.OrgLdapSetting;
import com.vmware.vcloud.api.presentation.service.BadRequestException;
import com.vmware.vcloud.api.presentation.service.MessageId;
import com.vmware.vcloud.common.RunnableContext;
import com.vmware.vcloud.common.event.Event;
import com.vmware.vcloud.common.event.EventDispatchException;
import com.vmware.vcloud.common.event.EventHelper;
import com.vmware.vcloud.common.lock.ObjectLockService;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.LdapProviderModel;
import com.vmware.vcloud.common.model.Organization;
import com.vmware.vcloud.common.model.TaskOperation;
import com.vmware.vcloud.common.persist.Conversation;
import com.vmware.vcloud.common.persist.ConversationContextExecutor;
import com.vmware.vcloud.common.persist.ConversationFactory;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.naming.NamingException;

import org.apache.commons.lang.StringUtils;
import org.quartz.JobDetail;
import org.quartz.ObjectAlreadyExistsException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;

public class LdapManagerImpl implements LdapManager, InitializingBean {

    private static Logger logger = LoggerHelper.getLogger(LdapManagerImpl.class.getName());

    /**
     * Sentinel start time that means sync is disabled. disableSync stores it, and isSyncDisabled
     * compares the stored start time against it.
     */
    private static Date DISABLED_DATETIME = DateUtil.MAX_DATE_VALUE;
    
    private Scheduler scheduler;
    private ObjectLockService objectLockService;
    private LdapProviderDao ldapProviderDao;
    private MemberSourceDao memberSourceDao;
    private OrganizationMemberSourceDao orgMemberSourceDao;
    private OrganizationMemberDao orgMemberDao;
    private GroupDao groupDao;
    private IntegratedUserDao userDao;
    private OrganizationDao orgDao;

    @Autowired
    private JobManagerInterface jobManager;
    
    @Autowired
    private ISecurityManager securityManager;

    //------------------------------------------------------------
    // Spring Context
    //------------------------------------------------------------
    
    @Required
    public void setScheduler(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Required
    public void setObjectLockService(ObjectLockService objLockService) {
        this.objectLockService = objLockService;
    }
    
    @Required
    public void setLdapProviderDao(LdapProviderDao ldapProviderDao) {
        this.ldapProviderDao = ldapProviderDao;
    }
    
    @Required
    public void setMemberSourceDao(MemberSourceDao memberSourceDao) {
        this.memberSourceDao = memberSourceDao;
    }
    
    @Required
    public void setOrgMemberSourceDao(OrganizationMemberSourceDao orgMemberSourceDao) {
        this.orgMemberSourceDao = orgMemberSourceDao;
    }
    
    @Required
    public void setOrgMemberDao(OrganizationMemberDao orgMemberDao) {
        this.orgMemberDao = orgMemberDao;
    }
    
    @Required
    public void setGroupDao(GroupDao groupDao) {
        this.groupDao = groupDao;
    }
    
    @Required
    public void setUserDao(IntegratedUserDao userDao) {
        this.userDao = userDao;
    }
    
    @Required
    public void setOrgDao(OrganizationDao orgDao) {
        this.orgDao = orgDao;
    }
    
    /**
     * Must run after the setters have injected the scheduler. Wrapping scheduleJob in a
     * conversation context lets it read DbConfig. Repeated calls are harmless because an already
     * scheduled job is only logged.
     */
    public void init() {
        RunnableContext<Void> context = new RunnableContext<Void>() {
            public Void run() {
                scheduleJob();
                return null;
            }
        };
        ConversationContextExecutor.execute(context);
    }
    
    // -----------------------------------------------------------
    // Scheduling
    // -----------------------------------------------------------

    @Override
    public void setLdapSyncScheduleInHours(Date startTime, long repeatInterval) {
        // Converts hours to milliseconds, for example 24 hours gives 24 * 3,600,000 = 86,400,000
        // ms. Zero or negative hours give a non-positive value, which the method below rejects.
        long intervalMs = (repeatInterval * 60 * 60 * 1000);
        setLdapSyncScheduleInMs(startTime, intervalMs);         
    }

    @Override
    public void setLdapSyncScheduleInMs(Date startTime, long repeatInterval) {
        // A non-positive interval is rejected before anything is persisted, with the message
        // localized for the default manager's user locale.
        if(repeatInterval <= 0) {
            List<Locale> locales = Collections.singletonList(LocaleManagerService.getDefaultLocaleManager().getUserLocale());
            throw new LdapSyncScheduleException(CoreLocalizationUtils.getLocalizedMessage(
                    MessageKeys.RESOURCE_BUNDLE_BASENAME,
                    locales,
                    "LDAP_SYNC_SCHEDULE"));
        }

        // The new values are persisted first because scheduleJob reads them back from DbConfig
        // rather than taking them as arguments.
        DbConfig.LDAP.setSyncStartTime(startTime);
        DbConfig.LDAP.setSyncIntervalInMs(repeatInterval);        
        
        // The old job must be deleted first; otherwise scheduleJob hits
        // ObjectAlreadyExistsException, logs it at debug, and the old trigger keeps running.
        this.removeJob();
        this.scheduleJob();
    }
    
    @Override
    public Date getSyncStartTime() {
        return DbConfig.LDAP.getSyncStartTime();
    }
    
    @Override
    public long getSyncRepeatIntervalInHours() {
        // Integer division truncates, so an interval of 90 minutes (5,400,000 ms) reports as 1
        // hour.
        return (DbConfig.LDAP.getSyncInternvalInMs() / (60 * 60 * 1000));
    }

    @Override
    public boolean isSyncDisabled() {
        return getSyncStartTime().equals(DISABLED_DATETIME);
    }
    
    @Override
    public void disableSync() {
        // Only the start time is overwritten; the stored interval is kept.
        DbConfig.LDAP.setSyncStartTime(DISABLED_DATETIME);
        this.removeJob();
    }

    /**
     * Quartz deleteJob also removes the job's triggers. A failure is logged and not thrown, so
     * setLdapSyncScheduleInMs still goes on to scheduleJob.
     */
    private void removeJob() {
        try {
            scheduler.deleteJob("LdapSync_", "LdapGroup");
        } catch (SchedulerException e) {
            logger.error(e, "Failed to disable LDAP sync.");
        }
    }
    
    /**
     * Used for the scheduled sync of every LDAP member source in the system, with no object lock
     * taken. Sources whose provider has a blank hostname are skipped. A failure on one source is
     * logged and the loop moves on to the next.
     */
    @Override
    public void syncAll() {     
        List<MemberSource> sources = memberSourceDao.getByType(MemberProviderType.LDAP);
        for (MemberSource src : sources) {
            LdapSpec ldap = ldapProviderDao.getById(src.getProviderId(), true);
            BaseObjectId ldapProviderId = src.getProviderId();
            try {
                if (!StringUtils.isBlank(ldap.getHostname())) {
                    LdapSyncHelper.syncLdap(src.getId(), ldap);
                    // Runs only after a successful sync, so the organizations attached to this
                    // provider recompute stranded users from fresh data.
                    updateStrandedStatus(ldapProviderId);
                }
            } catch (NamingException | LdapException ex) {
                logger.error(ex, "Synchronization with LDAP failed.  Hostname {0}", ldap.getHostname());
            }
        }
    }
    
    /**
     * Remove LDAP users and groups with no references in the database.
     */
    @Override
    public void garbageCollectSharedMembers() {
        // Users are deleted before groups. Both calls act only on system LDAP entries that have no
        // remaining references.
        userDao.deleteUnreferencedSystemLdapUsers();
        groupDao.deleteUnreferencedSystemLdapGroups();
    }
    
    /**
     * Syncs every LDAP member source attached to one organization, locking each provider model for
     * the duration of its sync. An organization in SYSTEM mode may sync only if it is the system
     * organization; any other organization is refused with IllegalSystemLdapSyncException.
     */
    private void syncLdap(final EntityRef orgRef) {
        List<Locale> locales = Collections.singletonList(LocaleManagerService.getDefaultLocaleManager().getUserLocale());

        final BaseObjectId orgId = BaseObjectId.from(orgRef);
        OrgLdapMode ldapMode = getOrgLdapMode(orgRef);
        
        if (ldapMode == OrgLdapMode.SYSTEM && !Constants.SYS_ORG_ID.equals(orgId)) {
            throw new IllegalSystemLdapSyncException(CoreLocalizationUtils.getLocalizedMessage(
                    MessageKeys.RESOURCE_BUNDLE_BASENAME,
                    locales,
                    "ILLEGAL_SYS_LDAP_SYNC"));
        }
        
        Organization org = orgDao.get(orgId);
        OrganizationMemberSourceDao orgMemberSrcDao = new HibernateOrganizationMemberSourceDao();
        List<OrganizationMemberSource> orgSources = orgMemberSrcDao.getByOrgIdAndType(orgId, MemberProviderType.LDAP);
        for (OrganizationMemberSource orgSrc : orgSources) {

            MemberSource memberSrc = orgSrc.getMemberSource();
            BaseObjectId ldapProviderId = memberSrc.getProviderId();
            LdapProviderModel model = ldapProviderDao.getModelById(ldapProviderId);
            
            String hostname, username;
            
            /*
             * Lock the LDAP provider model for the duration of the sync.
             */
            try {
                // The lock is taken outside the sync try block, so the finally unlock runs only
                // when this thread holds the lock. A busy provider aborts the whole method,
                // leaving later sources of the organization unsynced.
                objectLockService.lock(model);
                // Reset on each source so the error email never reports the previous source's host
                // or user. If loading the spec fails, the email gets null values.
                hostname = null;
                username = null;            
            } catch (LMObjectBusyException ex) {
                throw new LdapSyncBusyException(CoreLocalizationUtils.getLocalizedMessage(
                        MessageKeys.RESOURCE_BUNDLE_BASENAME,
                        locales,
                        "LDAP_BUSY",
                        model.getHostname(),
                        org.getName()));
            }         
            
            try {
                // When the source is the system LDAP member source, unreferenced shared users and
                // groups are deleted before the sync runs.
                if (Constants.SYS_LDAP_PROVIDER_MEMBER_SOURCE_ID.equals(memberSrc.getId())) {
                    garbageCollectSharedMembers();
                }
                
                LdapSpec ldap = ldapProviderDao.getById(memberSrc.getProviderId(), true);
                hostname = ldap.getHostname();
                username = ldap.getUserName();
                LdapSyncHelper.syncLdap(memberSrc.getId(), ldap);
                updateStrandedStatus(ldapProviderId);
            } catch (NamingException | LdapException ex) {
                // Only NamingException and LdapException are reported by email and log. Other
                // exceptions propagate after the finally block has released the lock.
                LdapUtility.sendLdapErrorEmail(orgId, hostname, username, ex.getMessage());
                logger.error(ex, "Synchronization with LDAP failed.  Hostname {0}", model.getHostname());
            } finally {
                objectLockService.unlock(model);
            }
        }   
    }

    /**
     * Finds every organization attached to the given provider and runs each one's
     * UpdateUserStrandedStatus in its own conversation context.
     */
    private void updateStrandedStatus(BaseObjectId ldapProviderId) {
        Collection<Organization> orgs = orgMemberSourceDao.getOrgsWithMemberSourceProviderId(ldapProviderId, MemberProviderType.LDAP);
        for (final Organization org : orgs) {
            final IOrganization corganization = OrganizationFactory.getInstance().GetOrganization(org.getOrgId());
            final RunnableContext<Void> context = new RunnableContext<Void>() {
                @Override
                public Void run() {
                    corganization.UpdateUserStrandedStatus();
                    return null;
                }
            };

            ConversationContextExecutor.execute(context);
        }
    }

    /**
     * Start a job to synchronize with LDAP
     * @param orgRef
     * @return Reference to task for tracking the synchronization
     */
    @Override
    public IAkimbiTask startSyncLdapJob(final EntityRef orgRef) {
        // The job's target reference reuses the organization id with the LDAP entity type.
        final EntityRef ldapRef = EntityRefUtil.createEntityRef(orgRef.getId(), "com.vmware.vcloud.entity.ldap");
        IJob job = jobManager.createParentJob(TaskOperation.JOB_LDAP_SYNC, ldapRef);
        IAkimbiTask task;
        try {
            // The Runnable calls syncLdap for this organization when the task runs, and
            // AddJobNotify links the task to the parent job created above.
            task = jobManager.createTask(new Runnable() {
                
                @Override
                public void run() {
                    syncLdap(orgRef);
                }
            });
            task.AddJobNotify(job);    
        } finally {
            // Paired with createParentJob and placed in finally, so it runs even if creating the
            // task throws.
            jobManager.parentJobReturn();
        }
        return task;
    }

    /**
     * Get the LDAP mode of an organization
     * @param orgRef
     * @return LDAP mode of the organization
     */
    @Override
    public OrgLdapMode getOrgLdapMode(EntityRef orgRef) {

        // Derivation: no LDAP member source gives NONE. A first source whose provider id equals
        // the system organization LDAP provider id gives SYSTEM. Any other provider gives CUSTOM.
        BaseObjectId orgId = BaseObjectId.from(orgRef);
        LdapSpec ldapProvider = getOrgLdapSpec(orgId);
        
        if (ldapProvider == null) {
            return OrgLdapMode.NONE;
        }
        
        if (Constants.SYS_ORG_LDAP_PROVIDER_ID.equals(BaseObjectId.from(ldapProvider.getSelf()))) {
            return OrgLdapMode.SYSTEM;
        }
        
        return OrgLdapMode.CUSTOM;
    }
    
    /**
     * Get org-specific LDAP provider associated with an organization
     * @param orgId
     * @return LdapSpec
     */
    @Override
    public LdapSpec getOrgLdapSpec(BaseObjectId orgId) {

        List<OrganizationMemberSource> orgMemberSources =
            orgMemberSourceDao.getByOrgIdAndType(orgId, MemberProviderType.LDAP);
        
        // An empty list yields null, which callers treat as NONE mode. Which source comes first
        // depends on the order the DAO returns.
        if (orgMemberSources.size() > 0) {
            // Only the first LDAP source of the organization is used
            OrganizationMemberSource orgMemberSrc = orgMemberSources.get(0);
            return ldapProviderDao.getById(orgMemberSrc.getMemberSource().getProviderId(), false);
        }   

        return null;
    }

    /**
     * Mutates the caller's spec. For example, ssl true, accept-all false, a zero-length
     * certificate and a null keystore switch accept-all to true. Once a certificate or a keystore
     * has bytes, the spec is left unchanged.
     */
    private void forceAcceptAll(LdapSpec spec) {
        /*
         * If test connection is being executed for ssl and no certificate information is provided to
         * validate SSL (certificate, keystore), force spec to be accept all and no ssl validation
         */
        if (spec.isSsl() && !spec.isSslAcceptAll() &&
                (spec.getSslCertificate() == null || spec.getSslCertificate().length <= 0) &&
                (spec.getKeystore() == null || spec.getKeystore().length <= 0)) {
            spec.setSslAcceptAll(true);
        }    
    }
    
    @Override
    public boolean testLdapConnection(LdapSpec spec) {
        // Nothing here is persisted; the adjusted spec only configures a new provider instance
        // built for this one test.
        forceAcceptAll(spec);
        setDefaultPageSize(spec);
        ILdapProvider provider = new LdapProviderImpl(spec);
        return provider.testConnection();
    }
    
    @Override
    public List<LdapSettingsTestResult> testLdap(LdapSpec spec, String username) throws Exception {
        forceAcceptAll(spec);
        setDefaultPageSize(spec);
        ILdapProvider provider = new LdapProviderImpl(spec);
        return provider.testLdapSettings(username);
    }
    
    @Override
    public List<LdapSettingsTestResult> testLdap(LdapSpec spec) throws Exception {
        forceAcceptAll(spec);
        setDefaultPageSize(spec);
        ILdapProvider provider = new LdapProviderImpl(spec);
        return provider.testLdapSettings();
    }
    
    private void setDefaultPageSize(LdapSpec spec) {
    	// Only a page size of exactly 0 becomes 200; every other value, negative ones included, is
    	// kept.
    	spec.setPageSize(spec.getPageSize() == 0 ? 200 : spec.getPageSize());
    }

    private long getSyncRepeatIntervalMs() {
        return DbConfig.LDAP.getSyncInternvalInMs();
    }
    
    /**
     * Schedules the LDAP sync job.
     */
    private void scheduleJob() {
        // Either removes the job when sync is disabled, or builds the trigger and job detail from
        // the stored start time and interval and registers them.
        if (this.isSyncDisabled()) {
            this.removeJob();
        } else {
            Date syncStartTime = this.getSyncStartTime();
            long intervalMs = this.getSyncRepeatIntervalMs();

            SimpleTrigger trigger = createSyncTrigger(syncStartTime, intervalMs);
            JobDetail jobDetail = createSyncJobDetail();
            
            try {
                this.scheduler.scheduleJob(jobDetail, trigger);
            } catch (ObjectAlreadyExistsException e) {
                // An existing job is left untouched, so a schedule change takes effect only if
                // removeJob ran first, as setLdapSyncScheduleInMs does.
                logger.debug("LDAP sync job already scheduled.");
            } catch (SchedulerException e) {
                logger.error(e, "Failed to schedule LDAP sync.");
            }
        }
    }
    
    private SimpleTrigger createSyncTrigger(Date startTime, long repeatInterval) {
        SimpleTrigger trigger = new SimpleTrigger();
        // The name and group must match createSyncJobDetail and removeJob, or deleting and
        // rescheduling would miss this trigger.
        trigger.setName("LdapSync_");
        trigger.setGroup("LdapGroup");
        trigger.setStartTime(startTime);
        trigger.setRepeatInterval(repeatInterval);
        // Fires first at the start time, then every interval, with no end.
        trigger.setRepeatCount(SimpleTrigger.REPEAT_INDEFINITELY);
        // After a misfire, Quartz skips the missed firings and waits for the next scheduled time
        // instead of firing immediately.
        trigger.setMisfireInstruction(SimpleTrigger.MISFIRE_INSTRUCTION_RESCHEDULE_NEXT_WITH_REMAINING_COUNT);
        // Non-volatile, so the trigger is kept by a persistent job store across restarts.
        trigger.setVolatility(false);
        return trigger;
    }
    
    private JobDetail createSyncJobDetail() {
        // A non-durable job is removed once no trigger points to it. Requesting recovery makes
        // Quartz re-run the job if the scheduler stopped during an execution.
        boolean volatility = false;
        boolean durability = false;
        boolean recoverability = true;
        return new JobDetail(
                "LdapSync_",
                "LdapGroup",
                LdapSyncJob.class,
                volatility,
                durability,
                recoverability);
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Keyed by this class's name in the scheduler context, where code run by the scheduler can
        // fetch this manager.
        scheduler.getContext().put(LdapManagerImpl.class.getName(), this);
    }

    @Override
    public OrgLdapSetting getOrgLdapSetting(EntityRef orgRef) {
        
        // Reports the mode in every case. A CUSTOM organization also gets its provider spec, and a
        // SYSTEM organization gets its stored users OU instead of a spec.
        BaseObjectId orgId = BaseObjectId.from(orgRef);
        OrgLdapSetting params = new OrgLdapSetting();
        
        params.setLdapMode(getOrgLdapMode(orgRef));
        if (params.getLdapMode() == OrgLdapMode.CUSTOM) {
            params.setLdapSpec(getOrgLdapSpec(orgId));
        } else if (params.getLdapMode() == OrgLdapMode.SYSTEM) {
            Organization org = orgDao.get(orgId);
            params.setCustomUsersOu(org.getLdapUserSearchBase());
        }
        return params;
    }
    
    @Override
    public void updateOrgLdapSetting(EntityRef orgRef, final OrgLdapSetting params) {

        BaseObjectId orgId = BaseObjectId.from(orgRef);
        // Captured before the transaction begins, so the event posted later carries the provider
        // the organization had before this update.
        LdapSpec oldLdap = getOrgLdapSpec(orgId);
        
        Conversation conversation = ConversationFactory.getConversation();
        conversation.beginTransaction();
        
        try {
            OrgLdapUpdateResult result = updateOrgLdapProvider(orgRef, params, oldLdap);
            IOrganization org = orgDao.findOrgById(orgId);
            postOrgLdapUpdateResult(org, result, params, oldLdap);
            // A commit makes the finally rollback a no-op. Any exception before the commit rolls
            // everything back, and an event dispatch failure is rethrown as IllegalStateException.
            conversation.commitTransaction();
        } catch (EventDispatchException e) {
            logger.error(e, "Error dispatching org update event");
            throw new IllegalStateException("Error dispatching org update event", e);
        } finally {
            conversation.rollBackTransactionIfActive();
        }
    }

    private OrgLdapUpdateResult updateOrgLdapProvider(EntityRef orgRef, OrgLdapSetting params, LdapSpec currentLdap) {
        
        // Null settings return NO_CHANGE without touching the organization. Otherwise the mode is
        // validated, the provider is kept, replaced or removed, and the users OU is stored or
        // cleared.
        OrgLdapUpdateResult result = OrgLdapUpdateResult.NO_CHANGE;
        
        if (params == null) {
            return result;
        }

        OrgLdapMode currentMode = getOrgLdapMode(orgRef);
        
        validateLdapModeChange(params);
                
        if (params.getLdapMode() == currentMode) {
            if (currentMode == OrgLdapMode.CUSTOM) {            
                // The given spec must refer to the organization's current LDAP provider
                LdapSpec ldapProvider = params.getLdapSpec();
                // A spec with no self reference is treated as an edit of the current provider. A
                // self reference pointing at any other provider is rejected.
                if (ldapProvider.getSelf() != null && !ldapProvider.getSelf().equals(currentLdap.getSelf())) {
                    throw new LMException("LdapManagerImpl.1", this.getClass());
                }
                // Forced to the current provider's reference, so addOrUpdate always overwrites the
                // existing provider rather than creating a new one.
                ldapProvider.setSelf(currentLdap.getSelf());
                LdapUtility.encodeLdapSslCertificate(ldapProvider);
                validateLdapSslParameters(ldapProvider);
                ldapProviderDao.addOrUpdate(ldapProvider);
                result = OrgLdapUpdateResult.USING_CUSTOM;
            }
        } else { 
            if (params.getLdapMode() == OrgLdapMode.NONE) {
                // Switching to NONE detaches the current provider; staying NONE falls through with
                // NO_CHANGE.
                if (currentMode != OrgLdapMode.NONE) {
                    // Remove the current LDAP provider
                    removeLdapProviderFromOrg(orgRef, currentLdap.getSelf());
                    result = OrgLdapUpdateResult.USING_NONE;
                }
            } else {
                // A mode switch between SYSTEM and CUSTOM, or out of NONE, first detaches any
                // current provider. That step throws when users or groups of the organization
                // still come from it.
                if (currentMode != OrgLdapMode.NONE) {
                    // Remove the current LDAP provider when switching LDAP mode
                    LdapSpec currentLdapProvider = getOrgLdapSpec(BaseObjectId.from(orgRef));
                    removeLdapProviderFromOrg(orgRef, currentLdapProvider.getSelf());
                }

                if (params.getLdapMode() == OrgLdapMode.SYSTEM) {
                    EntityRef sysLdapRef = EntityRefUtil.createEntityRef(
                            Constants.SYS_ORG_LDAP_PROVIDER_ID.toString(),
                            "com.vmware.vcloud.entity.ldap");
                    addLdapProviderToOrg(orgRef, sysLdapRef);
                    result = OrgLdapUpdateResult.USING_SYSTEM;
                } else {
                    LdapSpec ldapProvider = params.getLdapSpec();
                    // Uses the same default of 200 as setDefaultPageSize.
                    ldapProvider.setPageSize(ldapProvider.getPageSize() == 0 ? 200 : ldapProvider.getPageSize());
                    LdapUtility.encodeLdapSslCertificate(ldapProvider);
                    validateLdapSslParameters(ldapProvider);
                    ldapProviderDao.addOrUpdate(ldapProvider);
                    // Attaches the provider reference taken from the spec just saved.
                    addLdapProviderToOrg(orgRef, ldapProvider.getEntityRef());
                    result = OrgLdapUpdateResult.USING_CUSTOM;
                }
            }
        }
            
        // Store the custom users OU for system LDAP, otherwise clear it
        Organization org = orgDao.get(BaseObjectId.from(orgRef));
        // Example: SYSTEM with OU "ou=x" stores "ou=x" and reports USING_SYSTEM_WITH_CUSTOM_OU,
        // even when the mode did not change. Every other mode, or an empty OU, stores "". The
        // organization is updated on every non-null call.
        if (params.getLdapMode() == OrgLdapMode.SYSTEM && !StringUtils.isEmpty(params.getCustomUsersOu())) {
            String customUsersOu = params.getCustomUsersOu();
            org.setLdapUserSearchBase(customUsersOu);
            result = OrgLdapUpdateResult.USING_SYSTEM_WITH_CUSTOM_OU;
        } else {
            org.setLdapUserSearchBase("");
        }
        orgDao.update(org);
        return result;
    }

    /**
     * NO_CHANGE posts no event. The other results re-read the organization's current spec, except
     * USING_NONE, which posts with no new provider.
     */
    private void postOrgLdapUpdateResult(IOrganization org, OrgLdapUpdateResult result, OrgLdapSetting params, LdapSpec oldLdap) throws EventDispatchException {
        if (result == OrgLdapUpdateResult.USING_NONE) {
            postOrgLdapUpdateEvent(org, null, oldLdap);
        } else if (result == OrgLdapUpdateResult.USING_SYSTEM || result == OrgLdapUpdateResult.USING_CUSTOM) {
            LdapSpec currentLdap = getOrgLdapSpec(org.getOrganizationId());
            postOrgLdapUpdateEvent(org, currentLdap, oldLdap);
        } else if (result == OrgLdapUpdateResult.USING_SYSTEM_WITH_CUSTOM_OU) {
            LdapSpec currentLdap = getOrgLdapSpec(org.getOrganizationId());
            // Sets the search base on the spec sent in the event to the custom OU.
            currentLdap.setSearchBase(params.getCustomUsersOu());
            postOrgLdapUpdateEvent(org, currentLdap, oldLdap);
        }
    }
    
    private void validateLdapModeChange(OrgLdapSetting params) {
        
        // The mode is required. CUSTOM must carry a spec, SYSTEM must not carry one, and NONE
        // accepts either.
        if (params.getLdapMode() == null) {
            throw new IllegalArgumentException(S.localize("com.vmware.ssdc.backend.usermanagement.messagebundle", "LDAP_MODE_NOT_SET"));
        }
        
        OrgLdapMode ldapMode = params.getLdapMode();
        if (ldapMode == OrgLdapMode.CUSTOM && params.getLdapSpec() == null) {
            throw new IllegalArgumentException(S.localize("com.vmware.ssdc.backend.usermanagement.messagebundle", "LDAP_PROVIDER_NULL"));
        } 
        
        if (ldapMode == OrgLdapMode.SYSTEM && params.getLdapSpec() != null) {
            throw new IllegalArgumentException(S.localize("com.vmware.ssdc.backend.usermanagement.messagebundle", "SYS_LDAP_SETTINGS"));
        }
    }
        
    /**
     * Update the system LDAP provider and notify the organizations using it
     * @param ldapSpec LDAP provider
     */
    @Override
    public void updateSystemLdapSpec(LdapSpec ldapSpec) {
        
        // SSL checks run before the transaction opens, and the stored spec is read first so it can
        // be passed to the events as the old value.
        validateLdapSslParameters(ldapSpec);
        LdapSpec currentLdap = ldapProviderDao.getByRef(ldapSpec.getSelf());
        
        Conversation conversation = ConversationFactory.getConversation();
        conversation.beginTransaction();
        
        try {
            // The save and one modify event per organization on the system provider share a single
            // transaction. A dispatch failure rolls back the save.
            ldapProviderDao.addOrUpdate(ldapSpec);
            List<IOrganization> orgs = findOrgsWithSystemLdap();
            for (IOrganization org : orgs) {
                postOrgLdapUpdateEvent(org, ldapSpec, currentLdap);
            }
            conversation.commitTransaction();
        } catch (EventDispatchException e) {
            logger.error(e, "Error dispatching org LDAP update event");
            throw new IllegalStateException("Error dispatching org LDAP update event", e);
        } finally {
            conversation.rollBackTransactionIfActive();
        }      
    }
   
    private List<IOrganization> findOrgsWithSystemLdap() {

        // Only organizations whose LDAP member source points at the system provider are returned,
        // each wrapped as a COrganization around its model.
        Collection<Organization> orgModels =
            orgMemberSourceDao.getOrgsWithMemberSourceProviderId(Constants.SYS_ORG_LDAP_PROVIDER_ID, MemberProviderType.LDAP);

        // Wrap the org model objects in IOrganization instances
        List<IOrganization> orgs = new ArrayList<IOrganization>();
        for (Organization model : orgModels) {
            COrganization org = new COrganization();
            org.setModelObject(model);
            orgs.add(org);
        }
        return orgs;
    }
   
    private void validateLdapSslParameters(LdapSpec ldapSpec) {
        // A certificate and a keystore are mutually exclusive; supplying both raises
        // LdapsParameterException.
        if (ldapSpec.getSslCertificate() != null && ldapSpec.getKeystore() != null) {
            throw new LdapsParameterException();
        }

        // If keystore was set, validate whether keystore and password are valid
        if (ldapSpec.getKeystore() != null) {
            try {
                // Building a key store with the given password proves both the bytes and the
                // password are usable. Any load failure is logged at debug and reported as
                // InvalidJavaKeyStoreException.
                X509Util.createKeyStore(ldapSpec.getKeystore(), ldapSpec.getKeystorePassword().toCharArray());
            } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
                logger.debug(e, "Error validating keystore, ldapHost={0}", ldapSpec.getHostname());
                throw new InvalidJavaKeyStoreException();
            }
        }
    }

    private void removeLdapProviderFromOrg(EntityRef orgRef, EntityRef providerRef) {
        
        BaseObjectId orgId = BaseObjectId.from(orgRef);
        BaseObjectId ldapProviderId = BaseObjectId.from(providerRef);
        OrgMemberProvider orgProvider = getOrgMemberProvider(orgRef);
        
        MemberSource src = memberSourceDao.getByProviderRefAndType(providerRef, MemberProviderType.LDAP);
            
        // The source may be detached only when the organization has no users and no groups from
        // it; otherwise LMException is thrown and nothing changes.
        if (orgMemberDao.getOrgUsersCountBySource(orgId, src.getId()) == 0 &&
            orgMemberDao.getOrgGroupsCountBySource(orgId, src.getId()) == 0 ) {
           
            // Detach the source only when no users or groups of the organization come from it
            OrganizationMemberSource orgMemberSrc = orgMemberSourceDao.getByOrganizationIdAndSourceId(orgId, src.getId());
            Conversation conversation = ConversationFactory.getConversation();
            conversation.beginTransaction();
            try {                
                orgProvider.deleteOrganizationMemberSource(orgMemberSrc);
                
                // Once the link is removed, a reference count of zero deletes the member source
                // and the provider itself. If two organizations share the source, detaching one
                // leaves a count of 1, so the source and provider stay.
                if(orgMemberSourceDao.getMemberSourceRefCount(orgMemberSrc.getMemberSourceId()) == 0) {
                    memberSourceDao.delete(src);
                    ldapProviderDao.delete(ldapProviderId);
                }
                conversation.commitTransaction();
            } finally {                
                conversation.rollBackTransactionIfActive();
            }
        } else {
            throw new LMException("LdapManagerImpl.2", this.getClass()); 
        }        
    }
    
    private void addLdapProviderToOrg(EntityRef orgRef, EntityRef providerRef) {
        
        Conversation conversation = ConversationFactory.getConversation();
        conversation.beginTransaction();
        
        try {
            OrgMemberProvider orgProvider = getOrgMemberProvider(orgRef);
            BaseObjectId memberSourceId;
            
            // Reuses the provider's existing LDAP member source when one exists, so organizations
            // sharing the system provider share one source; otherwise a source is created.
            MemberSource src = memberSourceDao.getByProviderRefAndType(providerRef, MemberProviderType.LDAP);
            if (src != null) {
                memberSourceId = src.getId();
            } else {
                memberSourceId = memberSourceDao.add(MemberProviderType.LDAP, providerRef);
            }

            orgProvider.addOrganizationMemberSource(memberSourceId);
            conversation.commitTransaction();
        } finally {
            conversation.rollBackTransactionIfActive();
        }
    }

    private void postOrgLdapUpdateEvent(IOrganization org, LdapSpec newLdap, LdapSpec currentLdap) throws EventDispatchException {
        // Each event names the organization and the LDAP spec, with the new state as source and
        // the prior state as the whichWas value. A null new spec means the provider was removed.
        Event event = new OrgEventBuilder()
                .eventOfType("com/vmware/vcloud/event/org/modify")
                .fromSource(org)
                .whichWas(org)
                .fromSource(newLdap)
                .whichWas(currentLdap)
                .withStatus(true)
                .build();
        // Posted as a transactional event, tied to the transaction the callers commit afterward.
        EventHelper.getInstance().postTransactionalEvent(event);
    }

    private OrgMemberProvider getOrgMemberProvider(EntityRef orgRef) {
        // A new provider is built on every call, bound to this manager and the injected security
        // and job managers.
        OrgMemberProvider orgMemberProvider = new OrgMemberProvider(BaseObjectId.from(orgRef), securityManager, this);
        orgMemberProvider.setJobManager(jobManager);
        return orgMemberProvider;
    }
    
    @Override    
    public void updateSystemLdapCertificate(byte[] certificate) {
        
        // Loads the system provider, replaces its certificate, and stores it through
        // updateSystemLdapSpec.
        LdapSpec ldap = ldapProviderDao.getById(Constants.SYS_ORG_LDAP_PROVIDER_ID, false);
        ldap.setSslCertificate(certificate);
    
        try {
            // This will validate the certificate
            LdapUtility.encodeLdapSslCertificate(ldap);
        } catch (InvalidX509CertificateException e) {
            // An invalid certificate becomes a bad-request error before anything is saved.
            throw new BadRequestException(e,MessageId.INVALID_SYSTEM_LDAP_CERTIFICATE);
        }
        
        updateSystemLdapSpec(ldap);
    }
    
    @Override
    public void updateSystemLdapKeyStore(byte[] keyStore, String password) {
        
        // The keystore is checked by validateLdapSslParameters inside updateSystemLdapSpec. If the
        // system spec already holds a certificate, the keystore is refused there.
        LdapSpec ldap = ldapProviderDao.getById(Constants.SYS_ORG_LDAP_PROVIDER_ID, false);
        ldap.setKeystorePassword(password);
        ldap.setKeystore(keyStore);
        updateSystemLdapSpec(ldap);
    }
    
    
    @Override        
    public void updateSystemLdapSspiKeytab(byte[] keyTab, String sspiSpn) {
        // Sets the keytab and SPN with no check of their own; only the SSL parameter check in
        // updateSystemLdapSpec applies.
        LdapSpec ldap = ldapProviderDao.getById(Constants.SYS_ORG_LDAP_PROVIDER_ID, false); 
        ldap.setSspiSpn(sspiSpn);
        ldap.setSspiKeytab(keyTab);
        updateSystemLdapSpec(ldap);
    }

}
