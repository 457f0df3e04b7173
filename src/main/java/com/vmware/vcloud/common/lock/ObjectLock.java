/*
 * Built from a LockKey and the holding cell's instance id, with the lock time taken from the clock
 * at construction. The id from idOf uses only the object type and id, so one object yields one
 * lock id whatever the lock type.
 */
package com.vmware.vcloud.common.lock;

import java.util.Date;

/**
 * A held lock: a row of the object_lock table, keyed by "&lt;type value&gt;:&lt;object id&gt;",
 * with the instance id of the cell that holds it.
 */
public class ObjectLock {

   private String lockId;
   private String objectId;
   private int objectType;
   private String lockType;
   private int cellInstanceId;
   private Date lockTime;

   ObjectLock() {
   }

   ObjectLock(LockKey key, int cellInstanceId) {
      this.lockId = idOf(key);
      this.objectId = key.getRef().getId().toString();
      this.objectType = key.getRef().getType().getValue();
      this.lockType = key.getLockType().name();
      this.cellInstanceId = cellInstanceId;
      this.lockTime = new Date();
   }

   static String idOf(LockKey key) {
      // Example: a type value of 7 and an id of abc give "7:abc".
      return key.getRef().getType().getValue() + ":" + key.getRef().getId();
   }
}
