/*
 * Stores and reads the links that attach member sources to organizations, turning each
 * OrganizationMemberSourceModel into an OrganizationMemberSource that carries the org id, the
 * source id and a converted MemberSource. Lookups filter by organization id, by member source id,
 * or by provider type reached through the linked member source. Criteria handles the plain path
 * filters, and HQL handles the filters that walk the association. A row count over links lets
 * callers see how many organizations still use one member source.
 */
package com.vmware.ssdc.backendbase.dao.impl;

import com.vmware.ssdc.backendbase.MemberSource;
import com.vmware.ssdc.backendbase.OrganizationMemberSource;
import com.vmware.ssdc.backendbase.dao.OrganizationMemberSourceDao;
import com.vmware.ssdc.backendbase.interfaces.MemberProviderType;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.MemberSourceModel;
import com.vmware.vcloud.common.model.Organization;
import com.vmware.vcloud.common.model.OrganizationMemberSourceModel;
import com.vmware.vcloud.common.persist.dao.AbstractHibernateDao;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

public class HibernateOrganizationMemberSourceDao extends
        AbstractHibernateDao<OrganizationMemberSourceModel, BaseObjectId> implements OrganizationMemberSourceDao {

    protected Class<OrganizationMemberSourceModel> getModelClass() {
        return OrganizationMemberSourceModel.class;
    }

    @Override
    public BaseObjectId addMemberSource(Organization org, MemberSourceModel memberSource) {

        OrganizationMemberSourceModel source = new OrganizationMemberSourceModel();
        source.setOrganization(org);
        source.setMemberSource(memberSource);

        // Both sides of the link are set before insert, and the new id is read from the model only
        // after insert has run.
        insert(source);

        return source.getId();
    }

    @Override
    public void deleteMemberSource(BaseObjectId id) {

        OrganizationMemberSourceModel source = get(id);

        // Deletion goes through the loaded model, so the link is removed as an entity rather than
        // by a bulk statement.
        delete(source);
    }

    @Override
    public OrganizationMemberSource getById(BaseObjectId id) {

        return convertModel(get(id));
    }

    @Override
    public List<OrganizationMemberSource> getByOrganizationId(BaseObjectId orgId) {

        Criteria criteria = createCriteria();
        // The path organization.id matches the id of the linked organization.
        criteria.add(Restrictions.eq("organization.id", orgId));

        List<OrganizationMemberSourceModel> results = criteria.list();

        return convertList(results);
    }

    @Override
    public List<OrganizationMemberSource> getByOrgIdAndType(BaseObjectId orgId, MemberProviderType memberSourceType) {

        // The provider type sits on the linked memberSource, so the query walks that association
        // in HQL and names the entity by its fully qualified class name.
        StringBuilder queryString = new StringBuilder();
        queryString.append("SELECT orgMemberSrc FROM ");
        queryString.append(OrganizationMemberSourceModel.class.getName());
        queryString.append(" orgMemberSrc ");
        queryString.append("WHERE orgMemberSrc.organization.id = :organizationId ");
        queryString.append("AND orgMemberSrc.memberSource.providerType = :providerType ");

        Query query = createQuery(queryString.toString());
        query.setParameter("organizationId", orgId);
        // The type is bound as its integer getValue code, the same form that
        // HibernateMemberSourceDao stores on MemberSourceModel.
        query.setInteger("providerType", memberSourceType.getValue());

        List<OrganizationMemberSourceModel> results = query.list();

        return convertList(results);
    }

    @Override
    public OrganizationMemberSource getByOrganizationIdAndSourceId(BaseObjectId orgId, BaseObjectId sourceId) {
        Criteria criteria = createCriteria();
        criteria.add(Restrictions.eq("organization.id", orgId));
        criteria.add(Restrictions.eq("memberSource.id", sourceId));
        // One link is expected for each org and source pair. No match yields null through
        // convertModel, and more than one match makes uniqueResult throw.
        return convertModel((OrganizationMemberSourceModel) criteria.uniqueResult());
    }

    @Override
    public int getMemberSourceRefCount(BaseObjectId memberSourceId) {

        Criteria criteria = createCriteria();
        criteria.add(Restrictions.eq("memberSource.id", memberSourceId));

        // The rowCount projection turns the query into a count of the links that use this member
        // source, so zero means no organization refers to it.
        criteria.setProjection(Projections.rowCount());

        // The cast expects the count to come back as an Integer.
        return (Integer) criteria.uniqueResult();
    }

    @Override
    public List<OrganizationMemberSourceModel> getOrgMemberSources(BaseObjectId memberSourceId) {

        Criteria criteria = createCriteria();
        criteria.add(Restrictions.eq("memberSource.id", memberSourceId));

        List<OrganizationMemberSourceModel> results = criteria.list();

        return results;
    }

    private OrganizationMemberSource convertModel(OrganizationMemberSourceModel model) {

        if (null == model) {
            return null;
        }

        OrganizationMemberSource source = new OrganizationMemberSource();

        source.setId(model.getId());
        // The org id is read through the loaded organization association, and the source id is
        // read through the member source association.
        source.setOrgId(model.getOrganization().getOrgId());
        source.setMemberSourceId(model.getMemberSource().getId());
        // The nested MemberSource is built with the same field mapping that
        // HibernateMemberSourceDao uses in its convertModel.
        source.setMemberSource(convertMemberSourceModel(model.getMemberSource()));
        
        return source;
    }

    private MemberSource convertMemberSourceModel(MemberSourceModel model) {
        if (null == model) {
            return null;
        }

        MemberSource src = new MemberSource();
        src.setId(model.getId());
        src.setEntityRef(model.createEntityRef());
        src.setProviderId(model.getProviderId());
        src.setProviderType(MemberProviderType.fromValue(model.getProviderType()));
        return src;
    }

    private List<OrganizationMemberSource> convertList(List<OrganizationMemberSourceModel> list) {

        // Each model maps to one entry, in the same order as the query results. An empty result
        // gives an empty list.
        List<OrganizationMemberSource> convertedList = new LinkedList<OrganizationMemberSource>();

        for (OrganizationMemberSourceModel model : list) {
            convertedList.add(convertModel(model));
        }

        return convertedList;
    }

    @Override
    @Deprecated
    public Collection<Organization> getOrgsWithMemberSourceProviderId(BaseObjectId providerId,
            MemberProviderType providerType) {

        StringBuilder queryString = new StringBuilder();
        // DISTINCT collapses an organization that links to several matching sources into a single
        // entry.
        queryString.append("SELECT DISTINCT orgMemberSrc.organization FROM ");
        queryString.append(OrganizationMemberSourceModel.class.getName());
        queryString.append(" orgMemberSrc ");
        queryString.append("WHERE orgMemberSrc.memberSource.providerId = :providerId ");
        queryString.append("AND orgMemberSrc.memberSource.providerType = :providerType ");

        Query query = createQuery(queryString.toString());
        query.setInteger("providerType", providerType.getValue());
        query.setParameter("providerId", providerId);

        // The query returns raw Organization models, without wrapping or conversion.
        List<Organization> results = query.list();

        return results;
    }
}
