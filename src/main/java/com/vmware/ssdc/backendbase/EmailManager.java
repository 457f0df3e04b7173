package com.vmware.ssdc.backendbase;

import com.vmware.ssdc.backendbase.dao.OrganizationMemberDao;
import com.vmware.ssdc.backendbase.dao.OrganizationUserInheritedRoleViewDao;
import com.vmware.ssdc.backendbase.dao.RoleDao;
import com.vmware.ssdc.backendbase.dao.impl.HibernateOrgEmailDao;
import com.vmware.ssdc.backendbase.dao.impl.HibernateOrganizationMemberDao;
import com.vmware.ssdc.backendbase.dao.impl.HibernateOrganizationUserInheritedRoleViewDao;
import com.vmware.ssdc.backendbase.dao.impl.HibernateRoleDao;
import com.vmware.ssdc.backendbase.dao.impl.HibernateSmtpServerDao;
import com.vmware.ssdc.backendbase.failover.SystemOrgCachedData;
import com.vmware.ssdc.backendbase.interfaces.Constants;
import com.vmware.ssdc.backendbase.interfaces.IEmailManager;
import com.vmware.ssdc.backendbase.interfaces.IOrganization;
import com.vmware.ssdc.backendbase.services.BeanProvider;
import com.vmware.ssdc.library.Emailer;
import com.vmware.ssdc.library.types.EnumEmailerExceptionHandling;
import com.vmware.ssdc.util.crypto.EncryptionManager;
import com.vmware.vcloud.api.presentation.entity.common.Url;
import com.vmware.vcloud.api.presentation.entity.org.EmailSettings;
import com.vmware.vcloud.api.presentation.entity.org.UserGroup;
import com.vmware.vcloud.api.presentation.entity.system.SmtpServerSpec;
import com.vmware.vcloud.api.presentation.service.BadRequestException;
import com.vmware.vcloud.api.presentation.service.MessageId;
import com.vmware.vcloud.api.presentation.service.PresentationException;
import com.vmware.vcloud.backendbase.identity.IdentityService;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.OrgEmail;
import com.vmware.vcloud.common.model.Organization;
import com.vmware.vcloud.common.model.OrganizationMember;
import com.vmware.vcloud.common.model.SmtpServer;
import com.vmware.vcloud.common.model.User;
import com.vmware.vcloud.common.model.view.OrganizationUserInheritedRoleView;
import com.vmware.vcloud.common.persist.Conversation;
import com.vmware.vcloud.common.persist.ConversationFactory;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * This is a utility class for email operations. 
 */
public class EmailManager implements IEmailManager {
   
    /**
     * Reference to the Logger.
    */
    private final static Logger log = LoggerHelper.getLogger(EmailManager.class.getName());
    private OrganizationUserInheritedRoleViewDao orgUserInheritedRoleViewDao = new HibernateOrganizationUserInheritedRoleViewDao();
    /**
     * Set only by createInstance, so getInstance returns null until then. Each createInstance call
     * replaces the previous instance.
     */
    private static IEmailManager _instance;
    private SystemOrgCachedData systemOrgCachedData;

    private EmailManager(SystemOrgCachedData systemOrgCachedData) {
        this.systemOrgCachedData = systemOrgCachedData; 
    }
    
    public static IEmailManager createInstance(SystemOrgCachedData systemOrgCachedData) {
        _instance = new EmailManager(systemOrgCachedData);
        return _instance;
    }
    
    public static IEmailManager getInstance() {
        return _instance;
    }
    
    /**
     * Static, so one IdentityService is shared by all instances. It is fetched from the
     * BeanProvider on first use and reused afterwards.
     */
    private static IdentityService identityService;

    /**
     * Convenience method for getting the identityService
     * 
     * @return The IdentityService.
     */
    private static IdentityService getIdentityService() {
        if (identityService == null) {
            identityService = BeanProvider.getInstance().getIdentityService();
        }
        return identityService;
    }

    public SystemOrgCachedData getSystemOrgCachedData() {
        return systemOrgCachedData;
    }

    /**
     * Send email using the given organizationID and message
     * 
     * @param orgId
     *            - id of the organization that is sending the email
     * @param emailTo
     *            - email address of the intended recipient
     * @param subject
     *            - subject of email
     * @param body
     *            - body of entire email
     * @param isTextBody
     *            - indicator for text or HTML body
     */
    private void SendEmail(BaseObjectId orgId, String emailTo, String subject, String body, boolean isTextBody,
            EnumEmailerExceptionHandling exceptionHandling) {
        SendEmail(orgId, null, emailTo, subject, body, isTextBody, exceptionHandling);
    }
    
    /**
     * A null orgEmailSettings means the org's settings are loaded through getEmailSettings. The
     * cached-alert path passes its own settings so that lookup is skipped. A lookup failure here
     * happens before the public overload's try block, so it propagates whatever exceptionHandling
     * says.
     */
    private void SendEmail(BaseObjectId orgId, EmailSettings orgEmailSettings, 
            String emailTo, String subject, String body, 
            boolean isTextBody, EnumEmailerExceptionHandling exceptionHandling) {

        EmailSettings settings = orgEmailSettings;
        if (settings == null) {
            settings = getEmailSettings(orgId);
        }
        String smtpServer = settings.getSmtpServer().getUrl().getHost();
        int port = settings.getSmtpServer().getUrl().getPort();
        boolean useAuth = settings.getSmtpServer().isUseAuthentication();
        String email_prefix = settings.getDefaultEmailSubjectPrefix();
        String email_from = settings.getSenderEmailAddress();
        // Credentials stay empty strings when authentication is off, so stored credentials are not
        // passed on.
        String username = "";
        String password = "";
        if (useAuth) {
            username = settings.getSmtpServer().getUserName();
            password = settings.getSmtpServer().getPassword();
        }
        SendEmail(smtpServer, port, emailTo, subject, body, email_from, isTextBody, email_prefix, 
                useAuth, username, password, exceptionHandling);
    }
    
    /**
     * Sends one message through the given server, and callers pass comma-joined address lists as
     * emailTo. A blank host logs a warning and fails with EMAIL_NO_SMTP_SERVER unless
     * IgnoreAllExceptions is given. Any later failure is logged and, unless IgnoreAllExceptions,
     * rethrown as a PresentationException.
     */
    @Override
    public void SendEmail(String smtpServer, int port, String emailTo, String subject, String body,
            String emailFrom, boolean isTextBody, String emailPrefix, boolean useAuth, String username,
            String password, EnumEmailerExceptionHandling exceptionHandling) {
        
        if (StringUtils.isBlank(smtpServer)) {
            log.warn("Failed to send email because SMTP server is not configured.");
            if (exceptionHandling != EnumEmailerExceptionHandling.IgnoreAllExceptions) {
                throw new BadRequestException(MessageId.EMAIL_NO_SMTP_SERVER);
            }
            return;            
        }            
            
        try {
            // check empty string
            emailTo = emailTo.trim();
            // An address of only whitespace is skipped with a warning, even when exceptions are
            // not ignored. A null emailTo fails at trim and goes through the catch below.
            if (StringUtils.isEmpty(emailTo)) {
                log.warn("Sending email to an empty address: {0}", subject);
                return;
            }

            // A non-empty prefix gets one separating space: prefix "[Ops]" and subject "Alert"
            // give "[Ops] Alert". An empty prefix leaves the subject unchanged.
            if (emailPrefix.length() > 0) {
                emailPrefix = emailPrefix + " ";
            }
            subject = String.format("%s%s", emailPrefix, subject);
            if (useAuth) {
                Emailer.SendEmail(smtpServer, port, emailTo, subject, body,
                        emailFrom, isTextBody, username, password, exceptionHandling);                        
            } else {
                Emailer.SendEmail(smtpServer, port, emailTo, subject, body,
                        emailFrom, isTextBody, exceptionHandling);                        
            }                
        } catch(Throwable e) {
            // Throwable is caught, so errors as well as exceptions end up logged here.
            log.error(e, "Failed to send email ({0}) to {1}.", subject, emailTo);
            // A PresentationException passes through unchanged. Anything else is wrapped as
            // EMAIL_SEND_ERROR.
            if (exceptionHandling != EnumEmailerExceptionHandling.IgnoreAllExceptions) {
                // throw presentation exception
                throw (e instanceof PresentationException) ? 
                        (PresentationException) e :
                            BadRequestException.wrap(e, MessageId.EMAIL_SEND_ERROR);
            }
        }            
    }

    /**
     * Wrapper to send email to read from organization email settings and useraccounts list
     * 
     * @param orgId
     *            - id of the organization that is sending the email
     * @param users
     *            - list of users
     * @param subject
     *            - subject of email
     * @param body
     *            - body of entire email
     */
    @Override
    public void SendEmailToUsers(BaseObjectId orgId, List<User> users, String subject, String body,
            EnumEmailerExceptionHandling exceptionHandling) {
        // Users without an email are dropped and addresses are deduplicated case-insensitively
        // before sending.
        SendEmail(orgId, createAddressList(users), subject, body, true, exceptionHandling);
    }

    /**
     * Wrapper to send email to read from organization email settings and user group (based on convenience enum)
     * 
     * @param orgId
     *            - id of the organization that is sending the email
     * @param userGroup
     *            - convenience enum indicating list of recipients
     * @param subjectText
     *            - subject of email
     * @param bodyText
     *            - body of email in plain text
     */
    @Override
    public void SendEmailToUserGroup(BaseObjectId orgId, UserGroup userGroup, String subjectText, String bodyText,
            EnumEmailerExceptionHandling exceptionHandling) {
        String addressList = createAddressList(orgId, userGroup);
        SendEmail(orgId, addressList, subjectText, bodyText, true, exceptionHandling);
    }

    /**
     * A user without an email address fails with EMAIL_BLANK_ADDRESS, whatever exceptionHandling
     * says. In admin context the system org's mail settings are used. Otherwise the settings of
     * the member's own org are used.
     */
    @Override
    public void sendEmailToUser(BaseObjectId orgMemberId, String subjectText, String bodyText,
            boolean isAdminContext, EnumEmailerExceptionHandling exceptionHandling) {

        // find user account and check email address 
        // then send and email with server settings from organization
        HibernateOrganizationMemberDao orgMemberDao = new HibernateOrganizationMemberDao();
        User user = EmailManager.getIdentityService().getUser(
                orgMemberDao.getMemberIdByOrgMemberId(orgMemberId));
        if (StringUtils.isEmpty(user.getEmail())) {
            throw new BadRequestException(MessageId.EMAIL_BLANK_ADDRESS);
        }
        if (isAdminContext) {
            SendEmail(Constants.SYS_ORG_ID, user.getEmail(), subjectText, bodyText, true, exceptionHandling);
        } else {
            Organization org = orgMemberDao.findOrgMember(orgMemberId).getOrg();
            BaseObjectId orgId = org.getOrgId();
            SendEmail(orgId, user.getEmail(), subjectText, bodyText, true, exceptionHandling);
        }
    }
    
    @Override
    public void SendEmailAlerts(BaseObjectId orgId, String subject, String body) {
        // Sends here use IgnoreAllExceptions, so a delivery failure is only logged. An exception
        // while looking up the org, its settings or its recipients lands in the catch instead, and
        // the alert is retried from cached data.
        try {
            OrgEmail orgEmail = null;  
            IOrganization org = BeanProvider.getInstance().getSecurityManager().findOrg(orgId);

            orgEmail = org.getOrgEmail();

            // Check whether to send an email to all administrators... or to the list specified in the org email
            // settings
            if (!orgEmail.getSendEmailToAllAdmins()) {
                String addressList = orgEmail.getAlertEmailTo();
                SendEmail(orgId, addressList, subject, body, true, EnumEmailerExceptionHandling.IgnoreAllExceptions);
            } else {
                SendEmailToUserGroup(orgId, UserGroup.Administrators, subject, body,
                        EnumEmailerExceptionHandling.IgnoreAllExceptions);
            }
        } catch (Exception e) {
            log.info(e, "Unable to send email alert. Using cached data to send alert.");
            sendEmailAlertUsingCache(orgId, subject, body);
        }            
    }
    
    /**
     * The cached settings are passed straight to SendEmail, so nothing is read from the database.
     * The cached admin list is joined with commas, the same form createAddressList produces.
     */
    private void sendEmailAlertUsingCache(BaseObjectId orgId, String subject, String body) {
        if (!orgId.equals(Constants.SYS_ORG_ID)) {
            // No cached data for any organization apart from the system org
            return;
        }
        EmailSettings emailSettings = systemOrgCachedData.getEmailSettings();
        
        if (!emailSettings.isAlertEmailToAllAdmins()) {
            String emailList = emailSettings.getAlertEmailTo();
            SendEmail(orgId, emailSettings, emailList, subject, body, true, EnumEmailerExceptionHandling.IgnoreAllExceptions);
        } else {
            SendEmail(orgId, emailSettings, StringUtils.join(systemOrgCachedData.getOrgAdminsEmailList(), ","), subject, body, true,
                    EnumEmailerExceptionHandling.IgnoreAllExceptions);
        } 
    }
    
    /**
     * build a list of recipients based on the given organizationID and group type
     * 
     * @param orgId
     *            - id of the organization requesting the send
     * @param userGroup
     *            - a filter for a subset of groups (for example All, Org Admins, Org Members, etc.)
     * @return comma separated list of email addresses
     */
    private String createAddressList(BaseObjectId orgId, UserGroup userGroup) {
        List<User> userList = getUsers(orgId, userGroup);
        return createAddressList(userList);
    }

    /**
     * build a list of recipients from a list of users
     * 
     * @param userList
     *            - list of user accounts
     * @return comma separated list of email addresses
     */
    private String createAddressList(List<User> userList) {
        Set<String> emailSet = new HashSet<String>();
        for (User user : userList) {
            if (StringUtils.isEmpty(user.getEmail())) {
                continue;
            }
            String emailAddress = user.getEmail().trim().toLowerCase(); // email address is not case sensitive
            emailSet.add(emailAddress);
        }
        return StringUtils.join(emailSet, ",");
    }

    /**
     * Get user account list for a given organization and group type
     * 
     * @param orgId
     *            - id of the organization requesting the send
     * @param userGroup
     *            - a filter for a subset of groups (for example All, Org Admins, Org Members, etc.)
     * @return list of user accounts
     */
    private List<User> getUsers(BaseObjectId orgId, UserGroup userGroup) {

        List<OrganizationMember> orgUsers = null;
        RoleDao roleDao = new HibernateRoleDao();
        OrganizationMemberDao orgMemberDao = new HibernateOrganizationMemberDao();
        List<BaseObjectId> roleIds = null;

        switch (userGroup) {
            case Everyone:
                // The system org uses the lookup without an org argument, while other orgs pass
                // their own id.
                if (Constants.SYS_ORG_ID.equals(orgId)) {
                    orgUsers = orgMemberDao.findAllValidOrganizationUsers();
                } else {
                    orgUsers = orgMemberDao.findAllValidOrganizationUsers(orgId);
                }
                break;
            case Administrators:
                // For the system org, all valid members of that org are returned with no role
                // filter.
                if (Constants.SYS_ORG_ID.equals(orgId)) {
                    orgUsers = orgMemberDao.findAllValidOrganizationUsers(orgId);
                } else {
                    roleIds = roleDao.getAdminRoleIds(false);
                    orgUsers = orgMemberDao.findValidOrganizationUserByRoleId(orgId, roleIds);
                    // Members holding an admin role only by inheritance are added to the direct
                    // holders. One member can appear twice, and createAddressList drops the
                    // duplicate address.
                    List<OrganizationUserInheritedRoleView> orgUserInheritedRoles = orgUserInheritedRoleViewDao
                            .findOrgUserInheritedRoleViewByRoleIds(roleIds, orgId);
                    List<BaseObjectId> orgMembersIdsWithInheritedRoles = new ArrayList<BaseObjectId>();
                    if (!CollectionUtils.isEmpty(orgUserInheritedRoles)) {
                        for (OrganizationUserInheritedRoleView orgUserInheritedRoleView : orgUserInheritedRoles) {
                            orgMembersIdsWithInheritedRoles.add(orgUserInheritedRoleView.getId().getOrgMemberId());
                        }
                        orgUsers.addAll(orgMemberDao.findOrgMembers(orgMembersIdsWithInheritedRoles));
                    }
                }
                break;
            case NonAdministrators:
                if (Constants.SYS_ORG_ID.equals(orgId)) {
                    roleIds = roleDao.getNonAdminRoleIds();
                    orgUsers = orgMemberDao.findValidOrganizationUserByRoleId(roleIds);
                }
                // Non-administrators are only resolved for the system org
                break;
            case OrgAdministrators:
                // Unlike Administrators, members with inherited roles are not added here.
                roleIds = roleDao.getAdminRoleIds(false);
                if (Constants.SYS_ORG_ID.equals(orgId)) {
                    orgUsers = orgMemberDao.findValidOrganizationUserByRoleId(roleIds);
                } else {
                    orgUsers = orgMemberDao.findValidOrganizationUserByRoleId(orgId, roleIds);
                }
                break;
            default:
                break;
        }
        return getUsersFromOrgUser(orgUsers);
    }

    /**
     * Retrieve a list UserAccounts from the IdentityService using the list of OrganizationUsers
     * 
     * @param orgUsers
     *            - list of organization members, may be null
     * @return list of user accounts, empty if orgUsers is null
     */
    private List<User> getUsersFromOrgUser(List<OrganizationMember> orgUsers) {

        List<User> users = new ArrayList<User>();

        // A null list gives an empty result without calling the IdentityService.
        if (orgUsers != null) {
            List<BaseObjectId> userIdList = new ArrayList<BaseObjectId>(orgUsers.size());

            for (OrganizationMember orgUser : orgUsers) {
                userIdList.add(orgUser.getMemberId());
            }
            users = EmailManager.getIdentityService().getUsers(userIdList);
        }
        return users;
    }
    
    /**
     * Builds a fresh EmailSettings from the org's stored SMTP server and org email records on
     * every call.
     */
    @Override
    public EmailSettings getEmailSettings(BaseObjectId orgId) {

        EmailSettings emailSettings = new EmailSettings();
        IOrganization org = BeanProvider.getInstance().getSecurityManager().findOrg(orgId);
        
        // default SMTP and Email
        emailSettings.setDefaultSmtpServer(org.getUseDefaultSmtpServer());
        emailSettings.setDefaultOrgEmail(org.getUseDefaultOrgEmail());
        
        SmtpServer smtp = org.getSmtpServer();
        SmtpServerSpec spec = new SmtpServerSpec();
        spec.setSelf(smtp.createEntityRef());
        spec.setName(SmtpServer.SMTP_SERVER_ENTITY_NAME);
        
        Url smtpUrl = new Url();
        smtpUrl.setHost(smtp.getServer());
        smtpUrl.setPort(smtp.getPort());

        spec.setUrl(smtpUrl);
        spec.setUserName(smtp.getUserName());
        // The stored password is decrypted. An empty stored password stays empty and is never
        // passed to the decrypter.
        String password = (StringUtils.isEmpty(smtp.getPassword())) ? "" : EncryptionManager.getDefaultEncrypter().Decrypt(smtp.getPassword());
        spec.setPassword(password);
        spec.setUseAuthentication(smtp.getUseAuthentication());
        emailSettings.setSmtpServer(spec);
        
        OrgEmail orgEmail = org.getOrgEmail();        
        emailSettings.setAlertEmailToAllAdmins(orgEmail.getSendEmailToAllAdmins());
        emailSettings.setAlertEmailTo(orgEmail.getAlertEmailTo());
        emailSettings.setSenderEmailAddress(orgEmail.getAlertEmailFrom());
        emailSettings.setDefaultEmailSubjectPrefix(orgEmail.getDefaultEmailPrefix());
        
        return emailSettings;
    }
    
    /**
     * Null settings change nothing. The SMTP and org email updates share one transaction. Any
     * exception is logged at debug level and rethrown, and the finally block rolls back when
     * the commit was not reached.
     */
    @Override
    public void updateEmailSettings(BaseObjectId orgId, EmailSettings emailSettings) {
        
        if (emailSettings == null) {
            return;
        }

        IOrganization org = BeanProvider.getInstance().getSecurityManager().findOrg(orgId);
        
        Conversation conversation = ConversationFactory.getConversation();
        conversation.beginTransaction();

        // update smtp and org email settings
        try {
            updateSmtpServer(org, emailSettings);            
            updateOrgEmail(org, emailSettings);
            conversation.commitTransaction();    
        } catch (Exception e) {
            log.debug(e, "Error while updating SmtpServer and OrgEmail");
            throw (e instanceof RuntimeException) ? (RuntimeException) e : new RuntimeException(e);
        } finally {
            conversation.rollBackTransactionIfActive();
        }
    }
    
    /**
     * The use-default flag is always written. The explicit SMTP fields are copied only for the
     * system org or when the default is not used. A null spec leaves them untouched.
     */
    private void updateSmtpServer(IOrganization org, EmailSettings emailSettings) {
        
        boolean useDefaultSmtpServer = emailSettings.getDefaultSmtpServer();
        org.setUseDefaultSmtpServer(useDefaultSmtpServer);
                    
        SmtpServerSpec smtpServerSpec = emailSettings.getSmtpServer();
        if (smtpServerSpec == null) {
            return;
        }
        if (org.getIsSysOrganization() || !useDefaultSmtpServer) {
            // use user defined fields
            SmtpServer smtpServer = org.getSmtpServer();
            setSmtpFields(smtpServerSpec, smtpServer);
            HibernateSmtpServerDao.getInstance().update(smtpServer);
        }
    }
    
    /**
     * A null host or username is stored as an empty string. The password is encrypted before
     * storing, and an empty one is stored as an empty string without encryption.
     */
    private void setSmtpFields(SmtpServerSpec smtpServerSpec, SmtpServer smtpServer) {
        
        String host = smtpServerSpec.getUrl().getHost();                
        if (host != null) {
            smtpServer.setServer(host);
        } else {
            smtpServer.setServer("");
        }
        smtpServer.setPort(smtpServerSpec.getUrl().getPort());
        smtpServer.setUseAuthentication(smtpServerSpec.isUseAuthentication());
        if (smtpServerSpec.getUserName() != null) {
            smtpServer.setUserName(smtpServerSpec.getUserName());
        } else {
            smtpServer.setUserName("");
        }
        String password = (StringUtils.isEmpty(smtpServerSpec.getPassword())) ? "" : EncryptionManager.getDefaultEncrypter().Encrypt(smtpServerSpec
                .getPassword());
        smtpServer.setPassword(password);  
    }
    
    /**
     * Same rule as updateSmtpServer: the flag is always written, and the fields only for the
     * system org or when the default is off.
     */
    private void updateOrgEmail(IOrganization org, EmailSettings emailSettings) {
        
        boolean useDefaultOrgEmail = emailSettings.getDefaultOrgEmail();        
        org.setUseDefaultOrgEmail(useDefaultOrgEmail);
        if (org.getIsSysOrganization() || !useDefaultOrgEmail) {
            // use user defined fields
            OrgEmail orgEmail = org.getOrgEmail();
            setOrgEmailFields(emailSettings, orgEmail);
            HibernateOrgEmailDao.getInstance().update(orgEmail);
        }
    }
    
    /**
     * Null text fields are stored as empty strings, so the org email never receives null from
     * here.
     */
    private void setOrgEmailFields(EmailSettings settings, OrgEmail orgEmail) {

        orgEmail.setSendEmailToAllAdmins(settings.isAlertEmailToAllAdmins());

        if (settings.getAlertEmailTo() != null) {
            orgEmail.setAlertEmailTo(settings.getAlertEmailTo());
        } else {
            orgEmail.setAlertEmailTo("");
        }
        
        if (settings.getSenderEmailAddress() != null) {
            orgEmail.setAlertEmailFrom(settings.getSenderEmailAddress());
        } else {
            orgEmail.setAlertEmailFrom("");
        }
        
        if (settings.getDefaultEmailSubjectPrefix() != null) {
            orgEmail.setDefaultEmailPrefix(settings.getDefaultEmailSubjectPrefix());
        } else {
            orgEmail.setDefaultEmailPrefix("");
        }
    }
}
