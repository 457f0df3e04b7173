package com.vmware.ssdc.backendbase.ldap;

import com.vmware.ssdc.backendbase.interfaces.IAkimbiTask;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.entity.system.LdapSettingsTestResult;
import com.vmware.vcloud.api.presentation.entity.system.LdapSpec;
import com.vmware.vcloud.api.presentation.entity.system.OrgLdapMode;
import com.vmware.vcloud.api.presentation.entity.system.OrgLdapSetting;
import com.vmware.vcloud.common.model.BaseObjectId;

import java.util.Date;
import java.util.List;

/**
 * Sync scheduling takes a start time plus a repeat interval, in either hours or milliseconds. Only
 * an hours value is read back. For example, 24 hours equals 86,400,000 ms (24 × 3600 × 1000).
 * testLdap returns one result list per test and may throw checked exceptions. The certificate,
 * keystore and keytab updates take raw file contents as bytes, with passwords passed as strings.
 * syncAll covers every organization; startSyncLdapJob runs a single organization as an
 * asynchronous task. garbageCollectSharedMembers removes shared users and groups brought in from
 * LDAP.
 */
public interface LdapManager
{
    /**
     * Disable classic sync manager.
     */
    void disableSync();

    /**
     * Schedule LDAP sync task to automatically run according to the given start time and repeat interval with a job handle.
     */
    void setLdapSyncScheduleInHours(Date ldapSyncTaskStartTime, long ldapSyncTaskRepeatIntervalInHours);

    /**
     * Schedule LDAP sync task to automatically run according to the given start time and repeat interval with a job handle.
     */
    void setLdapSyncScheduleInMs(Date ldapSyncTaskStartTime, long ldapSyncTaskRepeatIntervalInMs);

    /**
     * Get the start time used to schedule LDAP sync task.
     *
     * @return Date of cron job start
     */
    Date getSyncStartTime();

    /**
     * Get the repeat interval used to schedule LDAP sync task.
     *
     * @return interval in hours
     */
    long getSyncRepeatIntervalInHours();

    /**
     * Counterpart to disableSync.
     */
    boolean isSyncDisabled();

    /**
     * Get organization's LDAP mode
     *
     * @param orgId
     * @return OrgLdapMode object of organization's LDAP mode.
     */
    OrgLdapMode getOrgLdapMode(final EntityRef orgId);

    /**
     * Get organization's LDAP specification information.
     *
     * @param orgId ID of the organization whose LDAP specification is to be retrieved.
     * @return LdapSpec object of organization's LDAP specification information.
     */
    LdapSpec getOrgLdapSpec(final BaseObjectId orgId);

    /**
     * Test if the provided LDAP specification information works.
     *
     * @param ldapSpec  LDAP specification to test.
     * @param ldapTimestamp test the deltasync for the given starting timestamp.
     * @return List of LdapSettingsTestResult, indicating if the test passes
     */
    List<LdapSettingsTestResult> testLdap(final LdapSpec ldapSpec, final String ldapTimestamp) throws Exception;

    /**
     * Test if the provided LDAP specification information works.
     *
     * @param ldapSpec  LDAP specification to test.
     * @return List of LdapSettingsTestResult, indicating if the test passes
     */
    List<LdapSettingsTestResult> testLdap(final LdapSpec ldapSpec) throws Exception;

    /**
     * Test if LDAP connection works
     *
     * @param spec
     */
    boolean testLdapConnection(final LdapSpec spec);

    /**
     * Start an asynchronous job to sync LDAP.
     *
     * @param orgId
     * @return IAkimbiTask representing the job.
     */
    IAkimbiTask startSyncLdapJob(final EntityRef orgId);

    /**
     * Clean up shared users/groups which are fetched from LDAP.
     */
    void garbageCollectSharedMembers();

    /**
     * Get organization's LDAP settings.
     *
     * @param orgId
     * @return OrgLdapSetting object of organization's LDAP settings.
     */
    OrgLdapSetting getOrgLdapSetting(final EntityRef orgId);

    /**
     * Set organization's LDAP settings.
     *
     * @param orgId
     * @param orgLdapSetting
     */
    void updateOrgLdapSetting(final EntityRef orgId, final OrgLdapSetting orgLdapSetting);

    /**
     * Set LDAP specification information of system ORG.
     *
     * @param ldapSpec
     */
    void updateSystemLdapSpec(final LdapSpec ldapSpec);

    /**
     * Start the LDAP synchronization
     */
    void syncAll();


    /**
     * Update system LDAP certificate.
     *
     * @param certificate  The contents of LDAP certificate file.
     */
    void updateSystemLdapCertificate(final byte[] certificate);

    /**
     * Update system LDAP KeyStore.
     *
     * @param keyStoreContent  The contents of the keyStore file.
     * @param password  The password of the keyStore file.
     */
    void updateSystemLdapKeyStore(final byte[] keyStoreContent, final String password);

    /**
     * Update system LDAP SSPI KeyTab.
     *
     * @param keyTabContent  The contents of LDAP keyTab file.
     * @param password  The password for kerberos ticket.
     */
    void updateSystemLdapSspiKeytab(final byte[] keyTabContent, final String password);
}
