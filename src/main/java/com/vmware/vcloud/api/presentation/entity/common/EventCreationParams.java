package com.vmware.vcloud.api.presentation.entity.common;

import java.io.Serializable;

/**
 * An event posted by an external service: its type (short and full), whether the operation
 * succeeded, the posting service, the organization and org member it is posted for, the user
 * (filled in from the org member) and the entity it is about, either a local or an external one.
 */
public class EventCreationParams implements Serializable {

   private static final long serialVersionUID = 1L;

   private String type;
   private String typeFull;
   private boolean succeeded;
   private String serviceName;
   private EntityRef organization;
   private EntityRef orgUser;
   private EntityRef user;
   private EntityRef entity;
   private ExternalObjectEntityRef externalEntity;

   public String getType() {
      return type;
   }

   public void setType(String type) {
      this.type = type;
   }

   public String getTypeFull() {
      return typeFull;
   }

   public void setTypeFull(String typeFull) {
      this.typeFull = typeFull;
   }

   public boolean isSucceeded() {
      return succeeded;
   }

   public void setSucceeded(boolean succeeded) {
      this.succeeded = succeeded;
   }

   public String getServiceName() {
      return serviceName;
   }

   public void setServiceName(String serviceName) {
      this.serviceName = serviceName;
   }

   public EntityRef getOrganization() {
      return organization;
   }

   public void setOrganization(EntityRef organization) {
      this.organization = organization;
   }

   public EntityRef getOrgUser() {
      return orgUser;
   }

   public void setOrgUser(EntityRef orgUser) {
      this.orgUser = orgUser;
   }

   public EntityRef getUser() {
      return user;
   }

   public void setUser(EntityRef user) {
      this.user = user;
   }

   public EntityRef getEntity() {
      return entity;
   }

   public void setEntity(EntityRef entity) {
      this.entity = entity;
   }

   public ExternalObjectEntityRef getExternalEntity() {
      return externalEntity;
   }

   public void setExternalEntity(ExternalObjectEntityRef externalEntity) {
      this.externalEntity = externalEntity;
   }
}
