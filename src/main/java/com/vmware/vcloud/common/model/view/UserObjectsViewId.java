/*
 * Holds a row's user id, organization id and count, and uses all three together as the composite
 * key.
 */
package com.vmware.vcloud.common.model.view;

import java.io.Serializable;
import java.util.Objects;

import com.vmware.vcloud.common.model.BaseObjectId;

public class UserObjectsViewId implements Serializable {

   private static final long serialVersionUID = 1L;

   private BaseObjectId userId;
   private BaseObjectId orgId;
   /**
    * An Integer rather than an int, so it may be null; it takes part in equals, so the same user
    * and organization with counts 2 and 3 give different keys.
    */
   private Integer numObj;

   public BaseObjectId getUserId() {
      return userId;
   }

   public void setUserId(BaseObjectId userId) {
      this.userId = userId;
   }

   public BaseObjectId getOrgId() {
      return orgId;
   }

   public void setOrgId(BaseObjectId orgId) {
      this.orgId = orgId;
   }

   public Integer getNumObj() {
      return numObj;
   }

   public void setNumObj(Integer numObj) {
      this.numObj = numObj;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (!(o instanceof UserObjectsViewId)) {
         return false;
      }
      UserObjectsViewId other = (UserObjectsViewId) o;
      return Objects.equals(userId, other.userId)
            && Objects.equals(orgId, other.orgId)
            && Objects.equals(numObj, other.numObj);
   }

   @Override
   public int hashCode() {
      // Hashes the same three fields, count included, matching equals.
      return Objects.hash(userId, orgId, numObj);
   }
}
