/*
 * Loads SAML identity provider settings by organization id through the generic Hibernate DAO; the
 * get override only types the key as that id and delegates to the base lookup.
 */
package com.vmware.ssdc.backendbase.dao.impl;

import com.vmware.ssdc.backendbase.dao.SamlIdentityProviderSettingsDao;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.identity.SamlIdentityProviderSettingsModel;
import com.vmware.vcloud.common.persist.dao.AbstractHibernateDao;

public class HibernateSamlIdentityProviderSettingsDao
   extends AbstractHibernateDao<SamlIdentityProviderSettingsModel, BaseObjectId>
   implements SamlIdentityProviderSettingsDao
{
   protected Class<SamlIdentityProviderSettingsModel> getModelClass() {
      return SamlIdentityProviderSettingsModel.class;
   }

   @Override
   public SamlIdentityProviderSettingsModel get(BaseObjectId orgId) {
      return super.get(orgId);
   }
}
