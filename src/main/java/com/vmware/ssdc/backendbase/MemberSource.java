/*
 * Mutable holder that ties a member id to the id and type of the provider that supplied it, plus
 * an entity reference. Each field starts null and has a plain getter and setter with no
 * validation.
 */
package com.vmware.ssdc.backendbase;

import com.vmware.ssdc.backendbase.interfaces.MemberProviderType;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.common.model.BaseObjectId;

public class MemberSource
{
   private BaseObjectId id;
   private BaseObjectId providerId;
   private MemberProviderType providerType;
   private EntityRef entityRef;
    
   public BaseObjectId getId()
   {
      return id;
   }
    
   public void setId(BaseObjectId id)
   {
      this.id = id;
   }

   public BaseObjectId getProviderId()
   {
      return providerId;
   }
    
   public void setProviderId(BaseObjectId providerId)
   {
      this.providerId = providerId;
   }

   public MemberProviderType getProviderType()
   {
      return providerType;
   }

   /**
    * The parameter named type is stored as providerType.
    */
   public void setProviderType(MemberProviderType type)
   {
      this.providerType = type;
   }
    
   public void setEntityRef(EntityRef entityRef)
   {
      this.entityRef = entityRef;
   }
    
   public EntityRef getEntityRef()
   {
      return entityRef;
   }
}
