/*
 * Mutable holder for one vApp that links it by id to its organization and owning user, and holds
 * its org vDC as an untyped map rather than a typed object.
 */
package com.vmware.vcloud.common.model;

import java.util.Map;

/**
 * A vApp (table vapp): the org vDC it lives in (orgVdc, a component holding the vDC id under
 * "id"), its organization and the user who owns it.
 */
public class VAppModel {

   private BaseObjectId id;
   /**
    * Because the map values are typed Object, a caller reading the vDC id under "id" must cast it;
    * the map is stored and returned by reference.
    */
   private Map<String, Object> orgVdc;
   private BaseObjectId orgId;
   private BaseObjectId userId;

   public BaseObjectId getId() {
      return id;
   }

   public void setId(BaseObjectId id) {
      this.id = id;
   }

   public Map<String, Object> getOrgVdc() {
      return orgVdc;
   }

   public void setOrgVdc(Map<String, Object> orgVdc) {
      this.orgVdc = orgVdc;
   }

   public BaseObjectId getOrgId() {
      return orgId;
   }

   public void setOrgId(BaseObjectId orgId) {
      this.orgId = orgId;
   }

   public BaseObjectId getUserId() {
      return userId;
   }

   public void setUserId(BaseObjectId userId) {
      this.userId = userId;
   }
}
