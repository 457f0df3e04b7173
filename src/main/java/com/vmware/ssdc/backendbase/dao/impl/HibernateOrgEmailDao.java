/*
 * Writes the starting email row for an organization through the base DAO. The shared instance from
 * getInstance is used alongside the implicit public constructor.
 */
package com.vmware.ssdc.backendbase.dao.impl;

import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.OrgEmail;
import com.vmware.vcloud.common.persist.dao.AbstractHibernateDao;

/**
 * Organization email settings, one row per organization keyed by the org id.
 */
public class HibernateOrgEmailDao extends AbstractHibernateDao<OrgEmail, BaseObjectId> {

   /**
    * One shared instance is created when the class loads. Only getInstance hands it out.
    */
   private static HibernateOrgEmailDao _instance = new HibernateOrgEmailDao();

   public static HibernateOrgEmailDao getInstance() {
      return _instance;
   }

   protected Class<OrgEmail> getModelClass() {
      return OrgEmail.class;
   }

   /**
    * Inserts the placeholder for this org id: alerts go to all admins, and the address, sender
    * and subject prefix start as empty strings rather than null.
    */
   public void add(BaseObjectId orgId) {
      OrgEmail orgEmail = new OrgEmail();
      orgEmail.setOrgId(orgId);
      orgEmail.setSendEmailToAllAdmins(true);
      orgEmail.setAlertEmailTo("");
      orgEmail.setAlertEmailFrom("");
      orgEmail.setDefaultEmailPrefix("");

      // insert rather than insertOrUpdate is used, so add is only for an org that has no row yet.
      insert(orgEmail);
   }
}
