/*
 * Hibernate implementation of the binding lookup, working on CalloutTaskBindingModel as named by
 * getModelClass().
 */
package com.vmware.vcloud.backendbase.callout.dao.impl;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.vmware.vcloud.backendbase.callout.dao.CalloutTaskBindingDao;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.callout.CalloutEndpointModel;
import com.vmware.vcloud.common.model.callout.CalloutTaskBindingModel;
import com.vmware.vcloud.common.persist.dao.AbstractHibernateDao;

/**
 * Bindings of callout endpoints to task operations over Hibernate. Writes join the caller's
 * transaction.
 */
public class HibernateCalloutTaskBindingDao extends AbstractHibernateDao<CalloutTaskBindingModel, BaseObjectId>
        implements CalloutTaskBindingDao {

    @Override
    protected Class<CalloutTaskBindingModel> getModelClass() {
        return CalloutTaskBindingModel.class;
    }

    @Override
    public Set<CalloutTaskBindingModel> findByEndpoint(CalloutEndpointModel endpoint) {
        // Looked up through the inherited findListByCriteria helper on the endpoint property.
        List<CalloutTaskBindingModel> bindings = findListByCriteria("endpoint", endpoint);
        // Copying into a HashSet drops any order the list had, and bindings equal under equals()
        // are kept once.
        return new HashSet<CalloutTaskBindingModel>(bindings);
    }
}
