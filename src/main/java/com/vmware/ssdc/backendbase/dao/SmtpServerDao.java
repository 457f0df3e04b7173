package com.vmware.ssdc.backendbase.dao;

import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.SmtpServer;
import com.vmware.vcloud.common.persist.dao.BaseDao;

/**
 * SMTP server settings, one row per organization keyed by the org id.
 */
public interface SmtpServerDao extends BaseDao<SmtpServer, BaseObjectId> {
   /**
    * Inserts the placeholder row for a new organization.
    */
   public void add(BaseObjectId orgId);
}
