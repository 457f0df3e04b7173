/*
 * Declares a role with an id, an EnumRoleType, a name, a bundle key, a description and a set of
 * rights.
 */
package com.vmware.ssdc.backendbase.interfaces;

import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.Rights;

import java.util.List;
import java.util.Set;

public interface IRole extends IBaseObject{
   BaseObjectId getRoleID();

   EnumRoleType getRoleType();

   String getName();

   String getBundleKey();
   void setName(String name);

   String getDescription();
   void setDescription(String description);

   boolean getIsReadonly();

   boolean getIsAdmin();

   /**
    * Rights are changed by BaseObjectId, but getRights returns a Set of Rights model objects, not
    * ids.
    */
   void UpdateRights(List<BaseObjectId> rightIds);
   void AddRight(BaseObjectId rightId);
   void DeleteRight(BaseObjectId rightId);

   Set<Rights> getRights();

}
