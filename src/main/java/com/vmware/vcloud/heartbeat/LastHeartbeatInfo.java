/*
 * Carries the success streak and the last failure time, read together under HeartbeatService's
 * lock, so both values come from the same moment.
 */
package com.vmware.vcloud.heartbeat;

import java.util.Date;

/**
 * The heartbeat record of this cell at one moment: how many heartbeats succeeded in a row since
 * the last failure, and when that failure was (the service's start counts as one).
 */
public class LastHeartbeatInfo {

   private final int successCount;
   private final Date lastHeartbeatFailure;

   public LastHeartbeatInfo(int successCount, Date lastHeartbeatFailure) {
      this.successCount = successCount;
      this.lastHeartbeatFailure = lastHeartbeatFailure;
   }

   public int getSuccessCount() {
      return successCount;
   }

   public Date getLastHeartbeatFailure() {
      return lastHeartbeatFailure;
   }
}
