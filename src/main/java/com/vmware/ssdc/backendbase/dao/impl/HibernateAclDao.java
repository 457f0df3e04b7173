/*
 * Reads and deletes ACL rows whose composite id combines an org member, an object type and an
 * object id. Lookups use Hibernate Criteria and removals use HQL bulk deletes, and both build
 * their filters from the same composite-key property paths. Every filter compares the object
 * type's integer value together with the object id, the org member ids, or both. Methods that take
 * a list of org member ids return an empty result without querying when that list is empty.
 */
package com.vmware.ssdc.backendbase.dao.impl;

import com.vmware.ssdc.backendbase.interfaces.ObjectType;
import com.vmware.vcloud.common.model.AclId;
import com.vmware.vcloud.common.model.AclModel;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.persist.dao.AbstractHibernateDao;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

public class HibernateAclDao extends AbstractHibernateDao<AclModel, AclId> {
    /**
     * Property paths into the embedded composite id, used both by the Criteria restrictions and
     * inside the HQL strings, so a rename of a key property in AclModel has to be made here for
     * both query styles.
     */
    private final String ORG_MEMBER_ID_FIELD = "id.orgMemberId";
    private final String OBJECT_TYPE_FIELD = "id.objectType";
    private final String OBJECT_ID_FIELD = "id.objectId";

    @Override
    protected Class<AclModel> getModelClass() {
        return AclModel.class;
    }

    public List<AclModel> findAclBySharableTypeAndOrgMemberIds(ObjectType objectType, List<BaseObjectId> orgMemberIds) {
        // Returning early keeps an empty IN list from ever reaching the database and gives the
        // caller a fresh mutable list.
        if (orgMemberIds.isEmpty()) {
            return new ArrayList<AclModel>();
        }
        Criteria criteria = createCriteria();

        criteria.add(Restrictions.eq(OBJECT_TYPE_FIELD, objectType.getValue()));
        criteria.add(Restrictions.in(ORG_MEMBER_ID_FIELD, orgMemberIds));

        @SuppressWarnings("unchecked")
        List<AclModel> list = criteria.list();
        return list;
    }

    public List<AclModel> findAclByObject(ObjectType objectType, BaseObjectId objectId) {

        Criteria criteria = createCriteria();

        criteria.add(Restrictions.eq(OBJECT_TYPE_FIELD, objectType.getValue()));
        criteria.add(Restrictions.eq(OBJECT_ID_FIELD, objectId));

        @SuppressWarnings("unchecked")
        List<AclModel> list = criteria.list();
        return list;
    }

    public int getAclCountByObject(ObjectType objectType, BaseObjectId objectId) {
        Criteria criteria = createCriteria();

        criteria.add(Restrictions.eq(OBJECT_TYPE_FIELD, objectType.getValue()));
        criteria.add(Restrictions.eq(OBJECT_ID_FIELD, objectId));
        // The rowCount projection makes uniqueResult return the single count of matching rows
        // instead of entities; with no matching rows the count is zero.
        criteria.setProjection(Projections.rowCount());
        return (Integer)criteria.uniqueResult();
    }

    /**
     * Gathers the role id of every ACL row that grants one of the given members access to the
     * object; the HashSet merges repeats, so two members holding the same role give one id.
     */
    public Set<BaseObjectId> findSharingRoleIdsByObjectAndOrgMemberIds(ObjectType objectType, BaseObjectId objectId, List<BaseObjectId> orgMemberIds) {
        Set<BaseObjectId> roles = new HashSet<BaseObjectId>();
        if(orgMemberIds.size() > 0) {
            Criteria criteria = createCriteria();

            criteria.add(Restrictions.eq(OBJECT_TYPE_FIELD, objectType.getValue()));
            criteria.add(Restrictions.eq(OBJECT_ID_FIELD, objectId));
            criteria.add(Restrictions.in(ORG_MEMBER_ID_FIELD, orgMemberIds));

            // Unlike the other list methods, this raw list is used without a SuppressWarnings
            // annotation, so it raises an unchecked warning.
            List<AclModel> aclModels = criteria.list();
            for (AclModel aclModel : aclModels) {
                BaseObjectId sharingRoleId = aclModel.getRoleId();
                roles.add(sharingRoleId);
            }
        }
        return roles;
    }

    public void deleteAcl(ObjectType objectType, BaseObjectId objectId) {
        // Bulk HQL delete that removes every ACL row for the object whatever the member;
        // executeUpdate acts in the database without loading the rows as entities.
        Query query = createQuery(
                "delete from " +
                        AclModel.class.getSimpleName() +
                        " where " +
                        OBJECT_TYPE_FIELD +
                        " = :objectType " +
                        "and " +
                        OBJECT_ID_FIELD +
                        " = :objectId ");

        // The type is bound by its integer value, matching how the Criteria lookups compare it.
        query.setInteger("objectType", objectType.getValue());
        query.setParameter("objectId", objectId);
        query.executeUpdate();
    }

    public void deleteAcl(ObjectType objectType, BaseObjectId objectId, BaseObjectId orgMemberId) {
        // Same bulk delete narrowed to one org member; the positional placeholders insert the
        // entity name and key paths, while the values are bound as named parameters.
        String queryString = String.format(
                "delete from %1$s where %2$s = :orgMemberId and %3$s = :objectType and %4$s = :objectId",
                AclModel.class.getSimpleName(),
                ORG_MEMBER_ID_FIELD,
                OBJECT_TYPE_FIELD,
                OBJECT_ID_FIELD);
        Query query = createQuery(queryString);
        query.setParameter("orgMemberId",orgMemberId);
        query.setInteger("objectType", objectType.getValue());
        query.setParameter("objectId", objectId);
        query.executeUpdate();
    }
}
