/*
 * Gives each role kind a fixed integer code, read through getValue and turned back into a constant
 * by getEnum.
 */
package com.vmware.ssdc.backendbase.interfaces;

import com.vmware.ssdc.util.EnumUtil;
import com.vmware.ssdc.util.IEnum;

public enum EnumRoleType implements IEnum<Integer> {

   /**
    * Code 100, not ordinal 0, so persist getValue() rather than ordinal().
    */
   AppRole(100),

   // Sharing Role
   SharingRole(1);

   EnumRoleType(int v) {
      m_value = v;
   }

   private int m_value;

   @Override
   public Integer getValue() {
      return m_value;
   }

   public static EnumRoleType getEnum(int i) {
      return EnumUtil.fromValue(EnumRoleType.class, i);
   }
}
