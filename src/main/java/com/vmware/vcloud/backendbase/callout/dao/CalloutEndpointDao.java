package com.vmware.vcloud.backendbase.callout.dao;

import java.util.List;

import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.TaskOperation;
import com.vmware.vcloud.common.model.callout.CalloutEndpointModel;
import com.vmware.vcloud.common.persist.dao.BaseDao;

/**
 * Persistence for callout endpoints.
 */
public interface CalloutEndpointDao extends BaseDao<CalloutEndpointModel, BaseObjectId> {

    /**
     * The enabled endpoints bound to the operation that apply to the organization (its own and
     * the global ones), in a stable order: by name, then by id.
     */
    List<CalloutEndpointModel> findAllEnabledEndpoints(BaseObjectId orgId, TaskOperation taskOperation);

    /** The global endpoint (one without an organization) of that name, or null. */
    CalloutEndpointModel findGlobalEndpointByName(String name);
}
