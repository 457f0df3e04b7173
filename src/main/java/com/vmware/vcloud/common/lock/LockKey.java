/*
 * Pairs a reference to the object with a lock type; the public constructor turns an Identifiable
 * into its reference once, and the package-private getters let ObjectLock read both.
 */
package com.vmware.vcloud.common.lock;

import com.vmware.vcloud.common.model.Identifiable;
import com.vmware.vcloud.common.model.IdentifiableRef;

/**
 * An object to lock and how.
 */
public class LockKey {

   private final IdentifiableRef ref;
   private final LockType lockType;

   public LockKey(Identifiable object, LockType lockType) {
      this(object.createIdentifiableRef(), lockType);
   }

   LockKey(IdentifiableRef ref, LockType lockType) {
      this.ref = ref;
      this.lockType = lockType;
   }

   IdentifiableRef getRef() {
      return ref;
   }

   LockType getLockType() {
      return lockType;
   }

   @Override
   public String toString() {
      // Prints as the type, then the reference, e.g. "EXCLUSIVE " followed by the ref.
      return lockType + " " + ref;
   }
}
