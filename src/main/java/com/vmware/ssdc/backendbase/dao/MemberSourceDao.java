/*
 * Declares storage access for member sources, each pairing a MemberProviderType with a provider
 * given either as a BaseObjectId or as an EntityRef. Reads return the MemberSource view, except
 * get, which returns the MemberSourceModel entity. Adds return the new source id. Deletes accept
 * the source object, the provider ref or the source id.
 */
package com.vmware.ssdc.backendbase.dao;

import com.vmware.ssdc.backendbase.MemberSource;
import com.vmware.ssdc.backendbase.interfaces.MemberProviderType;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.MemberSourceModel;
import com.vmware.vcloud.common.persist.dao.BaseDao;

import java.util.List;

public interface MemberSourceDao extends BaseDao<MemberSourceModel, BaseObjectId> {
   public MemberSourceModel get(BaseObjectId id);

   public MemberSource getById(BaseObjectId sourceId);

   public MemberSource getByProviderIdAndType(BaseObjectId providerId, MemberProviderType sourceType);

   public MemberSource getByProviderRefAndType(EntityRef providerRef, MemberProviderType sourceType);

   /**
    * The two add overloads differ only in how the provider is identified, mirroring
    * getByProviderIdAndType and getByProviderRefAndType.
    */
   public BaseObjectId add(MemberProviderType sourceType, BaseObjectId providerId);

   public BaseObjectId add(MemberProviderType sourceType, EntityRef providerRef);

   public void delete(MemberSource source);

   public void delete(EntityRef providerRef);

   public void delete(BaseObjectId sourceId);

   public List<MemberSource> getByType(MemberProviderType sourceType);
}
