/*
 * Declares storage access for federation settings, adding to BaseDao one query that returns the
 * settings selected by the expiryAfter date cut-off.
 */
package com.vmware.ssdc.backendbase.dao;

import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.identity.FederationSettingsModel;
import com.vmware.vcloud.common.persist.dao.BaseDao;

import java.util.Date;
import java.util.List;

public interface FederationSettingsDao extends BaseDao<FederationSettingsModel, BaseObjectId> {
   public List<FederationSettingsModel> getExpired(Date expiryAfter);
}
