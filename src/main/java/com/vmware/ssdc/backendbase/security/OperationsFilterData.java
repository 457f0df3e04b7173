/*
 * Serializable contract for filter input; OperationsManagerImpl fills the other fields first and
 * calls setId last, after the switch.
 */
package com.vmware.ssdc.backendbase.security;

import com.vmware.vcloud.common.model.BaseObjectId;

import java.io.Serializable;

/**
 * The input of an operations filter: at least the id of the object whose operations are asked
 * for.
 */
public interface OperationsFilterData extends Serializable {

    void setId(BaseObjectId id);

    BaseObjectId getId();
}
