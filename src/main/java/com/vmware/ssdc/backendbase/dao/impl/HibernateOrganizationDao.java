/*
 * Looks up organizations and wraps each Organization model in a COrganization exposed as
 * IOrganization, or turns models into OrgSpec summaries with name, description and a self
 * reference. The system organization id is special-cased to return the CSystemOrganization
 * instance instead of a wrapped row. Membership queries run against the OrganizationUserView and
 * OrganizationGroupUserView mappings and project single properties, so they return models or ids
 * rather than wrappers.
 */
package com.vmware.ssdc.backendbase.dao.impl;

import com.vmware.ssdc.backendbase.COrganization;
import com.vmware.ssdc.backendbase.CSystemOrganization;
import com.vmware.ssdc.backendbase.dao.OrganizationDao;
import com.vmware.ssdc.backendbase.interfaces.IOrganization;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.entity.org.OrgSpec;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.Organization;
import com.vmware.vcloud.common.model.OrganizationMember;
import com.vmware.vcloud.common.model.view.OrganizationGroupUserView;
import com.vmware.vcloud.common.model.view.OrganizationUserView;
import com.vmware.vcloud.common.persist.ConversationFactory;
import com.vmware.vcloud.common.persist.dao.AbstractHibernateDao;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

/**
 * @see OrganizationDao
 */
public class HibernateOrganizationDao extends AbstractHibernateDao<Organization, BaseObjectId> implements OrganizationDao {

    protected Class<Organization> getModelClass() {
        return Organization.class;
    }

    @Override
    public IOrganization findOrgById(BaseObjectId orgId) {
        Organization org = get(orgId);

        // The check runs after the lookup, so the system org id always yields the shared system
        // organization, whether or not a stored row exists for it.
        if (orgId.equals(CSystemOrganization.getSysOrgId())) {
            return CSystemOrganization.GetSysOrg();
        }

        // A fresh wrapper is built on each call, and it is returned only after a model has been
        // set on it.
        COrganization cOrg = new COrganization();
        if (org != null) {
            cOrg.setModelObject(org);
            return cOrg;
        } else {
            return null;
        }
    }

    @Override
    public IOrganization findOrgByName(String name) {
        Organization organization = findByName(name);
        COrganization cOrg = new COrganization();

        if (organization != null) {
            cOrg.setModelObject(organization);
            return cOrg;
        } else {
            return null;
        }

    }

    public Organization findByName(String name) {
        Criteria criteria = createCriteria(Organization.class);
        // The name match ignores case, so "Sales" and "sales" find the same row. uniqueResult
        // throws if more than one row matches that way.
        criteria.add(Restrictions.eq("name", name).ignoreCase());
        return (Organization) criteria.uniqueResult();
    }


    @Override
    public List<IOrganization> getAllOrgs() {
        Criteria criteria = createCriteria();
        // Loads every organization row with no filter and no order. getAllOrganizations builds the
        // same list the same way.
        @SuppressWarnings("unchecked") List<Organization> orgs = criteria.list();
        return convertOrgsToIOrgs(orgs);
    }

    private List<IOrganization> convertOrgsToIOrgs(List<Organization> orgs) {
        List<IOrganization> iOrgs = new LinkedList<IOrganization>();
        for( Organization org : orgs) {
            COrganization cOrg = new COrganization();
            // Null entries are skipped, so the result can be shorter than the input list.
            if ( org != null ) {
                cOrg.setModelObject(org);
                iOrgs.add(cOrg);
            }
        }
        return iOrgs;
    }

    @Override
    public List<IOrganization> getAllOrganizations() {
        Criteria criteria = createCriteria();
        @SuppressWarnings("unchecked") List<Organization> organizations = criteria.list();

        return convertOrgsToIOrgs(organizations);
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<OrgSpec> getAllOrganizationSpecs() {
        Criteria criteria = createCriteria();
        List<Organization> orgOrgs = criteria.list();
        return convertToOrgSpec(orgOrgs);
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<OrgSpec> getOrganizationSpecsAccessibleByUser(BaseObjectId userId) {
        // The criteria comes straight from the current conversation on the user view, and the
        // projection makes each row yield its org property, so the list holds Organization models
        // for convertToOrgSpec to read.
        Criteria criteria = ConversationFactory.getConversation().createCriteria(OrganizationUserView.class);
        criteria.setProjection(Projections.property("org"));
        criteria.add(Restrictions.eq("id.memberId", userId));
        List<Organization> orgs = criteria.list();
        return convertToOrgSpec(orgs);
    }

    private List<OrgSpec> convertToOrgSpec(List<Organization> orgOrgs) {
        List<OrgSpec> orgSpecs = new ArrayList<OrgSpec>();
        for (Organization orgOrg : orgOrgs) {
            OrgSpec orgSpec = new OrgSpec();
            orgSpec.setDescription(orgOrg.getDescription());
            orgSpec.setName(orgOrg.getName());
            // The self reference comes from the model's own createEntityRef, which gives each spec
            // a link back to its organization.
            EntityRef orgRef = orgOrg.createEntityRef();
            orgSpec.setSelf(orgRef);
            orgSpecs.add(orgSpec);
        }
        return orgSpecs;
    }
    
    public List<OrganizationMember> findOrgUserByOrgId(BaseObjectId organizationId) {
        // Selects the view rows of one org and projects the orgUser property, so the result is a
        // list of members, not view rows. It is empty when the org has none.
        Criteria criteria = createCriteria(OrganizationUserView.class);
        criteria.add(Restrictions.eq("id.orgId", organizationId));
        criteria.setProjection(Projections.property("orgUser"));
        List<OrganizationMember> orgUsers = criteria.list();
        return orgUsers;
    }

    public List<BaseObjectId> findOrgGroupUsers(BaseObjectId orgId, BaseObjectId userId)
    {
        Criteria criteria = createCriteria(OrganizationGroupUserView.class);
        criteria.add(Restrictions.eq("id.orgId", orgId));
        criteria.add(Restrictions.eq("id.userId", userId));

        // Only the orgMemberId part of the composite key is projected, so callers get the org
        // member ids of the view rows that match both the org and the user.
        criteria.setProjection(Projections.property("id.orgMemberId"));
        @SuppressWarnings("unchecked")
        List<BaseObjectId> list = (List<BaseObjectId>) criteria.list();
        return list;
    }
}
