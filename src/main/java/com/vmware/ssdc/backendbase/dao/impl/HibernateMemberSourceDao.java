/*
 * Persists member source records, each pairing a provider type code with a provider id, and
 * converts stored rows into MemberSource objects. The overloads that take an EntityRef or a
 * MemberSource reduce to the BaseObjectId forms, so insertion, deletion and lookup each run
 * through one core method. Queries filter on the provider type's getValue code. Every read goes
 * through one conversion routine, which maps a missing row to null.
 */
package com.vmware.ssdc.backendbase.dao.impl;

import com.vmware.ssdc.backendbase.MemberSource;
import com.vmware.ssdc.backendbase.dao.MemberSourceDao;
import com.vmware.ssdc.backendbase.interfaces.MemberProviderType;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.MemberSourceModel;
import com.vmware.vcloud.common.persist.dao.AbstractHibernateDao;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;

public class HibernateMemberSourceDao extends AbstractHibernateDao<MemberSourceModel, BaseObjectId> implements
        MemberSourceDao {

    @Override
    public BaseObjectId add(MemberProviderType providerType, BaseObjectId providerId) {

        MemberSourceModel memberSourceModel = new MemberSourceModel();
        // The enum is stored as its getValue code, and convertModel maps it back with fromValue,
        // so the two mappings must stay in step.
        memberSourceModel.setProviderType(providerType.getValue());
        memberSourceModel.setProviderId(providerId);
        insert(memberSourceModel);

        // The id is read only after insert, because the model had no id set before that call.
        return memberSourceModel.getId();
    }

    @Override
    public BaseObjectId add(MemberProviderType providerType, EntityRef providerRef) {

        return add(providerType, BaseObjectId.from(providerRef));
    }

    @Override
    public void delete(EntityRef sourceRef) {
        delete(BaseObjectId.from(sourceRef));
    }

    @Override
    public void delete(MemberSource source) {
        delete(source.getId());
    }

    @Override
    public void delete(BaseObjectId sourceId) {

        MemberSourceModel model = get(sourceId);

        // Deleting an id that has no stored row does nothing instead of raising an error.
        if (null != model) {
            delete(model);
        }
    }

    @Override
    public MemberSource getById(BaseObjectId id) {
        return convertModel(get(id));
    }

    protected Class<MemberSourceModel> getModelClass() {
        return MemberSourceModel.class;
    }

    private MemberSource convertModel(MemberSourceModel model) {

        // get returns null for an unknown id, and that null becomes the result of getById and
        // getByProviderIdAndType.
        if (null == model) {
            return null;
        }

        MemberSource memberSource = new MemberSource();

        memberSource.setId(model.getId());
        memberSource.setProviderId(model.getProviderId());
        memberSource.setProviderType(MemberProviderType.fromValue(model.getProviderType()));
        memberSource.setEntityRef(model.createEntityRef());

        return memberSource;
    }

    @Override
    public List<MemberSource> getByType(MemberProviderType providerType) {

        Criteria criteria = createCriteria();
        criteria.add(Restrictions.eq("providerType", providerType.getValue()));

        List<MemberSourceModel> models = criteria.list();

        List<MemberSource> sources = new ArrayList<MemberSource>();

        for (MemberSourceModel model : models) {
            sources.add(convertModel(model));
        }

        return sources;
    }

    @Override
    public MemberSource getByProviderIdAndType(BaseObjectId providerId, MemberProviderType providerType) {

        Criteria criteria = createCriteria();
        criteria.add(Restrictions.eq("providerId", providerId));
        criteria.add(Restrictions.eq("providerType", providerType.getValue()));

        // uniqueResult gives null when nothing matches, which convertModel passes on. More than
        // one row for the same id and type pair makes Hibernate throw.
        return convertModel((MemberSourceModel) criteria.uniqueResult());
    }

    @Override
    public MemberSource getByProviderRefAndType(EntityRef providerRef, MemberProviderType providerType) {
        return getByProviderIdAndType(BaseObjectId.from(providerRef), providerType);
    }
}
