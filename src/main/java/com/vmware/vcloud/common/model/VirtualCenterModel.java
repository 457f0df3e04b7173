/*
 * Read-side holder for one registered server: it exposes getters only and no setters, and its only
 * behaviour is createEntityRef and toString.
 */
package com.vmware.vcloud.common.model;

import com.vmware.vcloud.api.presentation.entity.common.EntityRef;

/**
 * A registered vCenter server: its name, the URL its listener connects to, its creation status
 * and its run-time state (which cell listens to it).
 */
public class VirtualCenterModel {

   private BaseObjectId id;
   private String name;
   private String url;
   private ResourceCreationStatus status;
   private VcenterRuntimeModel vcenterRuntime;

   public BaseObjectId getId() {
      return id;
   }

   public String getUrl() {
      return url;
   }

   public ResourceCreationStatus getStatus() {
      return status;
   }

   public VcenterRuntimeModel getVcenterRuntime() {
      return vcenterRuntime;
   }

   public EntityRef createEntityRef() {
      // A null id gives a reference with a null id, and the server's name becomes the reference
      // name.
      return new EntityRef(id == null ? null : id.toString(), "com.vmware.vcloud.entity.vimserver", name);
   }

   @Override
   public String toString() {
      // The runtime part comes from VcenterRuntimeModel.toString; for example, with cell 3 and
      // CONNECTED the text ends "runtime=VcRuntime[cellInstanceId=3, listenerState=CONNECTED]]",
      // and an unset runtime prints "runtime=null".
      return "VirtualCenter[id=" + id + ", name=" + name + ", status=" + status + ", runtime="
            + vcenterRuntime + "]";
   }
}
