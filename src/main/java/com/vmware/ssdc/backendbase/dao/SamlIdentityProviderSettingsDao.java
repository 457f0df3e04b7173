/*
 * Declares a storage interface for SAML identity provider settings that adds nothing to the
 * BaseDao operations keyed by BaseObjectId.
 */
package com.vmware.ssdc.backendbase.dao;

import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.identity.SamlIdentityProviderSettingsModel;
import com.vmware.vcloud.common.persist.dao.BaseDao;

public interface SamlIdentityProviderSettingsDao extends BaseDao<SamlIdentityProviderSettingsModel, BaseObjectId> {
}
