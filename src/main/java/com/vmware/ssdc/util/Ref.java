/*
 * Mutable single-value holder; CollectionUtils.tryGetValue writes its public value field.
 */
package com.vmware.ssdc.util;

/**
 * A holder through which a method hands back a value besides its result.
 */
public class Ref<T> {

   public T value;

   public Ref(T value) {
      this.value = value;
   }
}
