/*
 * Reads the System Organization's email configuration and its administrators' email addresses and
 * packs them into a SystemOrgEmailData. getSystemOrgEmailData loads the Organization, OrgEmail and
 * SmtpServer records by the fixed system org id. It turns them into EmailSettings through
 * getOrgEmailSettings and gathers admin addresses through getOrgAdminsEmailList, a user query
 * filtered by a membership subquery. Any exception on the way yields null instead of a result.
 */
package com.vmware.ssdc.backendbase.failover.dao.impl;

import com.vmware.ssdc.backendbase.failover.SystemOrgCachedData;
import com.vmware.ssdc.backendbase.failover.SystemOrgEmailData;
import com.vmware.ssdc.backendbase.failover.dao.SystemOrgDataDao;
import com.vmware.ssdc.backendbase.interfaces.Constants;
import com.vmware.ssdc.backendbase.interfaces.EnumMemberType;
import com.vmware.ssdc.util.crypto.EncryptionManager;
import com.vmware.vcloud.api.presentation.entity.common.Url;
import com.vmware.vcloud.api.presentation.entity.org.EmailSettings;
import com.vmware.vcloud.api.presentation.entity.system.SmtpServerSpec;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.OrgEmail;
import com.vmware.vcloud.common.model.Organization;
import com.vmware.vcloud.common.model.OrganizationMember;
import com.vmware.vcloud.common.model.SmtpServer;
import com.vmware.vcloud.common.model.User;
import com.vmware.vcloud.common.repository.RepositoryTemplate;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads the System Organization email settings and admin email addresses.
 */
public class SystemOrgDataDaoImpl implements SystemOrgDataDao {
   private static Logger logger = LoggerHelper.getLogger(SystemOrgCachedData.class.getName());

   /**
    * The OrgEmail and SmtpServer records are looked up with this same id as the Organization.
    */
   private static BaseObjectId orgId = Constants.SYS_ORG_ID;

   @Autowired
   private RepositoryTemplate repositoryTemplate;

   /**
    * REQUIRES_NEW suspends any caller transaction and runs these reads in a fresh read-only one.
    */
   @Override
   @Transactional(propagation = Propagation.REQUIRES_NEW, readOnly = true)
   public SystemOrgEmailData getSystemOrgEmailData() {
      try {
         
         // get organization details
         Organization systemOrg = (Organization) repositoryTemplate.findById(orgId, Organization.class);

         
         // If findById returns null for any of the three records, getOrgEmailSettings dereferences
         // it and throws, which lands in the catch below and makes the method return null.
         OrgEmail orgEmail = (OrgEmail) repositoryTemplate.findById(orgId, OrgEmail.class);
         SmtpServer smtp = (SmtpServer) repositoryTemplate.findById(orgId, SmtpServer.class);
         
         // get smtp email setting
         EmailSettings emailSettings = getOrgEmailSettings(systemOrg, smtp, orgEmail);

         // get admins list
         List<String> orgAdminsEmailIds = getOrgAdminsEmailList();
         
         // store it in to SystemOrgEmailData
         SystemOrgEmailData systemOrgEmailData = new SystemOrgEmailData();
         systemOrgEmailData.setEmailSettings(emailSettings);
         systemOrgEmailData.setOrgAdminsEmailList(orgAdminsEmailIds);
         return systemOrgEmailData;
         
      } catch(Exception e) {
         // The exception is logged only at debug level and the method falls through to return
         // null.
         logger.debug(e, "unable to fetch data for SystemOrgEmailData");
      }
      return null;
   }
   
   
   private List<String> getOrgAdminsEmailList() {

      List<BaseObjectId> roleIds = new ArrayList<BaseObjectId>();
      roleIds.add(Constants.ADMIN_ROLE_ID);

      // Inner query: memberId of user-type memberships in the system org holding the admin role,
      // excluding the system user, enabled and in sync, in an enabled org.
      DetachedCriteria adminMembersCriteria = DetachedCriteria.forClass(OrganizationMember.class);
      adminMembersCriteria.setProjection(Projections.property("memberId"));
      adminMembersCriteria.add(Restrictions.eq("memberType", EnumMemberType.User.getValue()));

      //  filter by org
      adminMembersCriteria.add(Restrictions.eq("org.orgId", orgId));
      
      // filter by role system admin
      adminMembersCriteria.add(Restrictions.eq("role.roleId", Constants.ADMIN_ROLE_ID));

      // exclude the system user
      adminMembersCriteria.add(Restrictions.ne("memberId", Constants.SYS_USER_ID));

      // only enabled and synced members of an enabled org
      adminMembersCriteria.add(Restrictions.eq("isEnabled", true));
      adminMembersCriteria.add(Restrictions.eq("inSync", true));
      // The org alias lets the restriction on the organization's isEnabled property below resolve
      // through a join.
      adminMembersCriteria.createAlias("org", "org");
      adminMembersCriteria.add(Restrictions.eq("org.isEnabled", true));

      //fetch email address of org admins
      DetachedCriteria criteria = DetachedCriteria.forClass(User.class);
      criteria.setProjection(Projections.property("email"));
      // Outer query keeps users whose userId is among those member ids and projects only their
      // email.
      criteria.add(Subqueries.propertyIn("userId", adminMembersCriteria));
      List<Object> emails = (List<Object>) repositoryTemplate.findByCriteria(criteria);

      // Trimming and lowercasing before adding to a set merges addresses that differ only in case
      // or surrounding spaces, e.g. " Admin@x " and "admin@x" become one entry; null and empty
      // values are skipped.
      Set<String> emailSet = new HashSet<String>();
      for(Object email : emails) {
         String s = email == null ? null : email.toString();
         if(!StringUtils.isEmpty(s)) {
            emailSet.add(s.trim().toLowerCase());
         }
      }

      // The list takes the set's iteration order, which HashSet leaves unspecified.
      List<String> orgAdminsEmailList = new ArrayList<String>();
      orgAdminsEmailList.addAll(emailSet);
      return orgAdminsEmailList;
   }
   
   /**
    * Builds the email settings of the org from its SMTP server and org email data.
    */
   private EmailSettings getOrgEmailSettings(Organization org,SmtpServer smpt, OrgEmail orgEmail) {

      // Both default flags are copied straight from the Organization record.
      EmailSettings emailSettings = new EmailSettings();
      emailSettings.setDefaultSmtpServer(org.getUseDefaultSmtpServer());
      emailSettings.setDefaultOrgEmail(org.getUseDefaultOrgEmail());
      
      SmtpServerSpec smpSer = new SmtpServerSpec();
      smpSer.setSelf(smpt.createEntityRef());
      smpSer.setName(SmtpServer.SMTP_SERVER_ENTITY_NAME);
      
      
      
      Url smtpLinkUrl = new Url();         
      smtpLinkUrl.setHost(smpt.getServer());
      smtpLinkUrl.setPort(smpt.getPort());
      smpSer.setUrl(smtpLinkUrl);
      smpSer.setUserName(smpt.getUserName());
      // A null or empty stored password becomes an empty string; any other value is decrypted with
      // the default encrypter before going into the spec.
      String decryptedPassword = StringUtils.isEmpty(smpt.getPassword())?"":EncryptionManager.getDefaultEncrypter().Decrypt(smpt.getPassword());
      smpSer.setPassword(decryptedPassword);
      smpSer.setUseAuthentication(smpt.getUseAuthentication());
      emailSettings.setSmtpServer(smpSer);
      
      // Alert recipients, sender address and subject prefix all come from the OrgEmail record.
      emailSettings.setAlertEmailToAllAdmins(orgEmail.getSendEmailToAllAdmins());
      emailSettings.setAlertEmailTo(orgEmail.getAlertEmailTo());
      emailSettings.setSenderEmailAddress(orgEmail.getAlertEmailFrom());
      emailSettings.setDefaultEmailSubjectPrefix(orgEmail.getDefaultEmailPrefix());
      
      
      return emailSettings;
      
      
   }

}
