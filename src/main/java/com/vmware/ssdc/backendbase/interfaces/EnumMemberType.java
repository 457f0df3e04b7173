package com.vmware.ssdc.backendbase.interfaces;

import com.vmware.ssdc.util.EnumUtil;
import com.vmware.ssdc.util.IEnum;

/**
 * Member kinds are stored by integer value, not ordinal; 0 is Unknown.
 */
public enum EnumMemberType implements IEnum<Integer> {

   // Type for unknown member (invalid)
   Unknown(0),

   // Type for Organization user member.
   User(1),

   // Type for Organization group member
   Group(2),

   // Type for Organization organization member
   Organization(3);

   EnumMemberType(int v) {
      m_value = v;
   }

   private int m_value;

   @Override
   public Integer getValue() {
      return m_value;
   }

   /**
    * Maps a stored number back to its constant through EnumUtil.
    */
   public static EnumMemberType getEnum(int i) {
      return EnumUtil.fromValue(EnumMemberType.class, i);
   }
}
