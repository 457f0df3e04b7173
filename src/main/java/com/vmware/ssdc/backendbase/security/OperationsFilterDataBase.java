/*
 * Base holder for operations filter input that carries only the target object id. Subclasses add
 * the fields their filter needs, as the service offering instance data does.
 */
package com.vmware.ssdc.backendbase.security;

import com.vmware.vcloud.common.model.BaseObjectId;

public class OperationsFilterDataBase implements OperationsFilterData {

    private static final long serialVersionUID = 1L;

    private BaseObjectId id;

    @Override
    public void setId(BaseObjectId id) {
        this.id = id;
    }

    @Override
    public BaseObjectId getId() {
        return this.id;
    }

}
