/*
 * A concrete organization that names its object type "Organization" and builds entity references
 * of type "com.vmware.vcloud.entity.org" from the model's org id as text and its name.
 */
package com.vmware.ssdc.backendbase;

import com.vmware.ssdc.backendbase.interfaces.IOrganization;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.common.model.EntityRefFactory;
import com.vmware.vcloud.common.model.Organization;

public class COrganization extends AbstractOrganization
   implements IOrganization, EntityRefFactory
{
   static String OBJECT_TYPE = "Organization";

   @Override
   protected void initializeModelObject()
   {
      super.initializeModelObject();
   }

   public String GetObjectType()
   {
      return OBJECT_TYPE;
   }

   public EntityRef createEntityRef() {
      return new EntityRef(
            getModelObject().getOrgId().toString(),
            "com.vmware.vcloud.entity.org",
            getModelObject().getName());
   }

   @Override
   public EntityRef createEntityRef(String type) {
      // Only the organization type string yields a reference, and any other type, including null,
      // gives null.
      if ("com.vmware.vcloud.entity.org".equals(type))
         return createEntityRef();
      else
         return null;
   }


}
