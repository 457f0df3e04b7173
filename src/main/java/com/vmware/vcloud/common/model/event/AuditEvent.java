/*
 * Mutable audit record filled mostly through setters. Only the user and organization references
 * can be read back, and toString is the one place where the main fields are shown together. The
 * timestamp is set at construction and has no setter, so it always records when the object was
 * made.
 */
package com.vmware.vcloud.common.model.event;

import java.util.Date;

import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.entity.common.ExternalObjectEntityRef;

/**
 * The audit record of one event: keyed by the event id, with the time it was created, the
 * status code, the current and logged-in user, the organization, the entity, the product
 * version, a readable description and the whole event as JSON. internalId is a database
 * sequence number (used for bulk deletes).
 */
public class AuditEvent {

   private String id;
   private Long internalId;
   /**
    * Set once per instance at construction, so an event that is built early and filled in later
    * still carries its construction time.
    */
   private Date timestamp = new Date();
   private String type;
   private Integer status;
   private String serviceName;
   private EntityRef user;
   private EntityRef loggedUser;
   private EntityRef org;
   private EntityRef entity;
   /**
    * Alternative to entity: toString prints entity when it is set and falls back to externalEntity
    * only when entity is null.
    */
   private ExternalObjectEntityRef externalEntity;
   private String productVersion;
   private String description;
   private String details;

   public AuditEvent() {
   }

   public void setId(String id) {
      this.id = id;
   }

   public void setType(String type) {
      this.type = type;
   }

   public void setStatus(Integer status) {
      this.status = status;
   }

   public void setServiceName(String serviceName) {
      this.serviceName = serviceName;
   }

   public EntityRef getUser() {
      return user;
   }

   public void setUser(EntityRef user) {
      this.user = user;
   }

   public void setloggedUser(EntityRef loggedUser) {
      this.loggedUser = loggedUser;
   }

   public EntityRef getOrg() {
      return org;
   }

   public void setOrg(EntityRef org) {
      this.org = org;
   }

   public void setEntity(EntityRef entity) {
      this.entity = entity;
   }

   public void setExternalEntity(ExternalObjectEntityRef externalEntity) {
      this.externalEntity = externalEntity;
   }

   public void setProductVersion(String productVersion) {
      this.productVersion = productVersion;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public void setDetails(String details) {
      this.details = details;
   }

   @Override
   public String toString() {
      // For example, an event with no entity but an external entity prints that external reference
      // after "entity=", and the description is wrapped in double quotes; null fields print as
      // null.
      return "AuditEvent[" + id + " " + type + " status=" + status + " at " + timestamp + " user=" + user
            + " org=" + org + " entity=" + (entity != null ? entity : externalEntity) + " \"" + description
            + "\"]";
   }
}
