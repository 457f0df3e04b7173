/*
 * Hibernate Criteria implementation of the endpoint lookups: each query starts from the inherited
 * createCriteria() on CalloutEndpointModel, the class getModelClass() names.
 */
package com.vmware.vcloud.backendbase.callout.dao.impl;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;

import com.vmware.vcloud.backendbase.callout.dao.CalloutEndpointDao;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.TaskOperation;
import com.vmware.vcloud.common.model.callout.CalloutEndpointModel;
import com.vmware.vcloud.common.model.callout.CalloutTaskBindingModel;
import com.vmware.vcloud.common.persist.dao.AbstractHibernateDao;

/**
 * Callout endpoints over Hibernate. Writes join the caller's transaction.
 */
public class HibernateCalloutEndpointDao extends AbstractHibernateDao<CalloutEndpointModel, BaseObjectId>
        implements CalloutEndpointDao {

    @Override
    protected Class<CalloutEndpointModel> getModelClass() {
        return CalloutEndpointModel.class;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<CalloutEndpointModel> findAllEnabledEndpoints(BaseObjectId orgId, TaskOperation taskOperation) {
        // Subquery of the ids of endpoints that have a binding for this operation; an endpoint
        // bound by several rows still appears once in the result, since it is only tested with IN.
        DetachedCriteria boundEndpoints = DetachedCriteria.forClass(CalloutTaskBindingModel.class)
                .add(Restrictions.eq("taskOperation", taskOperation))
                .setProjection(Projections.property("endpoint.id"));
        return createCriteria()
                .add(Restrictions.eq("enabled", Boolean.TRUE))
                .add(orgId == null
                        ? Restrictions.isNull("orgId")
                        : Restrictions.or(Restrictions.isNull("orgId"), Restrictions.eq("orgId", orgId)))
                .add(Subqueries.propertyIn("id", boundEndpoints))
                .addOrder(Order.asc("name"))
                .addOrder(Order.asc("id"))
                .list();
    }

    @Override
    public CalloutEndpointModel findGlobalEndpointByName(String name) {
        // Hibernate's uniqueResult() gives null when no global endpoint has the name and throws
        // when more than one does.
        return (CalloutEndpointModel) createCriteria()
                .add(Restrictions.isNull("orgId"))
                .add(Restrictions.eq("name", name))
                .uniqueResult();
    }
}
