/*
 * Keeps one snapshot of the System Organization email data, swapped as a whole by
 * setSystemOrgEmailData. The getters each read the snapshot once.
 */
package com.vmware.ssdc.backendbase.failover;

import com.vmware.vcloud.api.presentation.entity.org.EmailSettings;

import java.util.List;

/**
 * The last System Organization email data read from the database, kept so alerts can still be
 * mailed when the database cannot be read. Refreshed by one thread and read by others.
 */
public class SystemOrgCachedData {

   /**
    * volatile, so a reader on another thread sees the snapshot most recently set.
    */
   private volatile SystemOrgEmailData systemOrgEmailData;

   public void setSystemOrgEmailData(SystemOrgEmailData systemOrgEmailData) {
      this.systemOrgEmailData = systemOrgEmailData;
   }

   /**
    * Null until the first refresh.
    */
   public EmailSettings getEmailSettings() {
      // Reading into a local once makes the null check and the use see the same snapshot, even if
      // a refresh happens in between.
      SystemOrgEmailData data = systemOrgEmailData;
      return data == null ? null : data.getEmailSettings();
   }

   /**
    * Null until the first refresh.
    */
   public List<String> getOrgAdminsEmailList() {
      SystemOrgEmailData data = systemOrgEmailData;
      return data == null ? null : data.getOrgAdminsEmailList();
   }
}
