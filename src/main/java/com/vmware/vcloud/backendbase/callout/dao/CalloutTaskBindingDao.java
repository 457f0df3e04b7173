/*
 * Persistence contract for bindings between callout endpoints and task operations, adding one
 * lookup by endpoint to the inherited base operations.
 */
package com.vmware.vcloud.backendbase.callout.dao;

import java.util.Set;

import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.callout.CalloutEndpointModel;
import com.vmware.vcloud.common.model.callout.CalloutTaskBindingModel;
import com.vmware.vcloud.common.persist.dao.BaseDao;

/**
 * Persistence for the bindings of endpoints to task operations.
 */
public interface CalloutTaskBindingDao extends BaseDao<CalloutTaskBindingModel, BaseObjectId> {

    /**
     * All bindings of the given endpoint, as a set.
     */
    Set<CalloutTaskBindingModel> findByEndpoint(CalloutEndpointModel endpoint);
}
