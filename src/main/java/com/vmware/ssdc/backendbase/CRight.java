/*
 * Read-only wrapper over a Rights model, exposing its id, name, description and category. A fresh
 * wrapper starts with an empty Rights model.
 */
package com.vmware.ssdc.backendbase;

import com.vmware.ssdc.backendbase.interfaces.IRight;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.Rights;
import com.vmware.vcloud.common.persist.impl.BaseObjectImpl;

public class CRight extends BaseObjectImpl<Rights> implements IRight {
    public BaseObjectId getRightID() {
        return getModelObject().getRightId();
    }

    public String getName() {
        return getModelObject().getName();
    }

    public String getDescription() {
        return getModelObject().getDescription();
    }

    public String getCategory() {
        return getModelObject().getCategory();
    }

    protected void initializeModelObject() {
        this.setModelObject(new Rights());
    }
}
