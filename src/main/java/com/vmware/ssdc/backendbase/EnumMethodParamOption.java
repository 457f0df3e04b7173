/*
 * Maps three named options to fixed integer codes 0, 1 and 2, and resolves a code back to its
 * constant through EnumUtil.fromValue.
 */
package com.vmware.ssdc.backendbase;

import com.vmware.ssdc.util.EnumUtil;
import com.vmware.ssdc.util.IEnum;

public enum EnumMethodParamOption implements IEnum<Integer> {
    None(0),
    PassAuthAttribute(1),
    All(2);
    
    private int value;
    
    private EnumMethodParamOption(int value) {
        this.value = value;
    }

    @Override
    public Integer getValue() {
        return value;
    }

    public static EnumMethodParamOption getEnum(int value) {
        return EnumUtil.fromValue(EnumMethodParamOption.class, value);
    }
}
