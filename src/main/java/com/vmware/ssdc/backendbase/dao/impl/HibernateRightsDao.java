/*
 * Manages Rights records: it reads them by name, category, namespace or id list, and it updates or
 * removes them while refusing read-only rights. Reads use the base class session helpers. Delete,
 * update and deleteRightsForCategory each open a transaction on the current conversation, commit
 * on success, and in finally roll back if the transaction is still active, so an exception leaves
 * nothing committed. A single shared instance is created at class load and returned by
 * getInstance.
 */
package com.vmware.ssdc.backendbase.dao.impl;

import com.vmware.ssdc.backendbase.dao.RightsDao;
import com.vmware.vcloud.api.presentation.entity.security.OperationDeniedException;
import com.vmware.vcloud.api.presentation.service.MessageId;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.Rights;
import com.vmware.vcloud.common.persist.Conversation;
import com.vmware.vcloud.common.persist.dao.AbstractHibernateDao;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projection;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

/**
 * @see RightsDao
 */
public class HibernateRightsDao extends AbstractHibernateDao<Rights, BaseObjectId> implements RightsDao {

    /**
     * Built once at class load, and getInstance always returns this same object.
     */
    private final static RightsDao instance = new HibernateRightsDao();

    public static RightsDao getInstance() {
        return instance;
    }

    protected Class<Rights> getModelClass() {
        return Rights.class;
    }

    @Override
    public Rights findRightByName(String name) {
        // Matches the name column exactly through the base class unique-lookup helper.
        return findUniqueByCriteria("name", name);
    }

    /**
     * Deletes the right in its own transaction; read-only rights are refused.
     */
    @Override
    public void delete(Rights right) {
        Conversation conversation = getConversation();
        conversation.beginTransaction();
        try {
            // A null right still opens and then commits a transaction that does no work.
            if (right != null) {
                // check if the right hasn't already been deleted
                boolean stillExists = conversation.refresh(right);
                if (right.isReadonly()) {
                    // The flag is read after the refresh, from the stored row, so a stale instance
                    // cannot bypass the check; the throw is rolled back by the finally block.
                    throw new OperationDeniedException(MessageId.CANNOT_DELETE_READONLY_RIGHT,
                            new Object[]{right.getName()});
                }
                
                // Only a right that the refresh found still stored is deleted. One that is already
                // gone is skipped without error, and the flush sends the delete before the commit.
                if (stillExists) {
                    conversation.delete(right);
                    conversation.flush();
                }
            }
            conversation.commitTransaction();
        } finally {
            // After a successful commit the transaction is no longer active, so this rolls back
            // only when an exception left it open.
            conversation.rollBackTransactionIfActive();
        }
    }

    /**
     * Updates an existing, non read-only right in its own transaction. The stored copy is
     * evicted from the session before the given instance is attached.
     */
    @Override
    public void update(Rights right) {
        Conversation conversation = getConversation();
        conversation.beginTransaction();
        try {
            // first need to get the original instance
            Rights populated = get(right.getRightId());
            // An id with no stored row is refused with its own message, before the read-only
            // check.
            if (populated == null) {
                throw new OperationDeniedException(MessageId.CANNOT_UPDATE_NONEXISTENT_RIGHT,
                        new Object[]{right.getName()});
            }
            // now can check the read-only flag
            if (populated.isReadonly()) {
                throw new OperationDeniedException(MessageId.CANNOT_UPDATE_READONLY_RIGHT,
                        new Object[]{right.getName()});
            }
            // now can carefully update
            conversation.evict(populated);
            // The eviction has to come first: while the loaded copy stays in the session,
            // attaching the caller's instance with the same id would raise Hibernate's non-unique
            // object error.
            conversation.update(right);
            conversation.flush();
            conversation.commitTransaction();
        } finally {
            conversation.rollBackTransactionIfActive();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<Rights> getAllRights() {
        Criteria criteria = createCriteria();
        // order: service namespace -> category -> right description
        criteria.addOrder( Order.asc("serviceNamespace" ));
        criteria.addOrder( Order.asc("category"));
        criteria.addOrder( Order.asc("description"));
        return criteria.list();
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<Rights> getRightsByCategory(String category) {
        // Exact match on category through the base class list helper. getRightsByServiceNamespace
        // does the same for its own column.
        return findListByCriteria("category", category);
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<Rights> getRightsByServiceNamespace(String serviceNamespace) {
        return findListByCriteria("serviceNamespace", serviceNamespace);
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<Rights> getRights(List<BaseObjectId> rightIds) {
        // A null or empty id list returns an immutable empty list without querying, so no empty in
        // clause is built.
        if (rightIds == null || rightIds.size() == 0) {
            return Collections.emptyList();
        }
        Criteria rightsCriteria = createCriteria();
        rightsCriteria.add(Restrictions.in("rightId", rightIds));
        List<Rights> rightsList = rightsCriteria.list();
        return rightsList;
    }

    /**
     * Deletes all rights of the given category in its own transaction.
     */
    @Override
    public void deleteRightsForCategory(String categoryName) {
        // A null or empty category returns at once, so no transaction is opened and nothing is
        // deleted.
        if (StringUtils.isEmpty(categoryName)) {
            return;
        }
        
        Conversation conversation = getConversation();
        conversation.beginTransaction();
        try {
            Criteria criteria = createCriteria();
            criteria.add(Restrictions.eq("category", categoryName));
            @SuppressWarnings("unchecked")
            List<Rights> rightsFromCategory = (List<Rights>) criteria.list();
            for (Rights right : rightsFromCategory) {
                // Each loaded right is deleted through the session one at a time, without the
                // read-only check that delete(Rights) applies.
                conversation.delete(right);
            }
            conversation.commitTransaction();
        } finally {
            conversation.rollBackTransactionIfActive();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<Rights> getRightsByNames(Collection<String> rightNames) {
        // Same empty guard as getRights: no names means an empty immutable list and no query.
        if (rightNames == null || rightNames.isEmpty()) {
            return Collections.emptyList();
        }

        Criteria criteria = createCriteria(getModelClass());
        criteria.add(Restrictions.in("name", rightNames));
        List<Rights> result = criteria.list();
        return result;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Set<String> getAllServiceNamespaces() {
        // The distinct projection makes the database return each namespace once, and the HashSet
        // would also drop any repeats.
        Projection projection = Projections.distinct(Projections.property("serviceNamespace"));
        Criteria criteria = createCriteria();
        criteria.setProjection(projection);
        // The result is a new, mutable HashSet with no defined order.
        return new HashSet<String>(criteria.list()); 
    }
}
