/*
 * Persists per-organization SMTP server records through the generic Hibernate DAO, where add
 * stores a blank record for a new organization id. A deprecated static instance is also exposed
 * through getInstance.
 */
package com.vmware.ssdc.backendbase.dao.impl;

import com.vmware.ssdc.backendbase.dao.SmtpServerDao;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.SmtpServer;
import com.vmware.vcloud.common.persist.dao.AbstractHibernateDao;

public class HibernateSmtpServerDao extends AbstractHibernateDao<SmtpServer, BaseObjectId> implements SmtpServerDao
{
   @Deprecated
   private static SmtpServerDao _instance = new HibernateSmtpServerDao();

   @Deprecated
   public static SmtpServerDao getInstance() {
      return _instance;
   }

   protected Class<SmtpServer> getModelClass() {
      return SmtpServer.class;
   }

   @Override
   public void add(BaseObjectId orgId)
   {
      // insert the placeholder for this org Id
      SmtpServer smtpServerModel = new SmtpServer();
      smtpServerModel.setOrgId(orgId);
      // The placeholder has authentication turned off and empty user name, password and server
      // strings rather than nulls.
      smtpServerModel.setUseAuthentication(false);
      smtpServerModel.setUserName("");
      smtpServerModel.setPassword("");
      smtpServerModel.setServer("");

      insert(smtpServerModel);
   }
}
