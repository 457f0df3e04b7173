/*
 * Hibernate-backed store for audit events. It purges events older than a cutoff through the
 * inherited periodic-cleaner delete, and it reads distinct service names and non-null external
 * entity hrefs through criteria projections. The model class returned by getModelClass is the
 * entity that createCriteria queries in both read methods.
 */
package com.vmware.vcloud.backendbase.audit.dao.impl;

import com.vmware.vcloud.backendbase.audit.dao.AuditEventDao;
import com.vmware.vcloud.common.model.event.AuditEvent;
import com.vmware.vcloud.common.persist.dao.AbstractHibernatePeriodicCleanerDaoBase;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.hibernate.Criteria;
import org.hibernate.criterion.Projection;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

/**
 * Hibernate implementation of the {@link AuditEventDao} interface.
 */
public class HibernateAuditEventDao extends AbstractHibernatePeriodicCleanerDaoBase<AuditEvent, String>
    implements AuditEventDao {

    private static final Logger log = LoggerHelper.getLogger(HibernateAuditEventDao.class.getName());

    /**
     * {@inheritDoc}
     */
    protected Class<AuditEvent> getModelClass() {
        return AuditEvent.class;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteAuditEventsOlderThanDate(Date deleteDate) {
        log.debug("Attempting to delete entries from audit_event older than {0}", deleteDate);
        // Delegates to the inherited bulk delete, naming "internalId" as the identifier property
        // and "timestamp" as the date property to compare against the cutoff. The returned row
        // count is only logged.
        int auditsDeleted = deleteActivityOlderThanDate(deleteDate, "internalId", "timestamp");
        log.debug("Deleted {0} entries from audit_event", auditsDeleted);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Set<String> getAllServiceNamespaces() {
        // The distinct projection removes duplicate service names in the query itself, so the
        // HashSet only changes the collection type.
        Projection projection = Projections.distinct(Projections.property("serviceName"));
        Criteria criteria = createCriteria();
        criteria.setProjection(projection);
        return new HashSet<String>(criteria.list());
    }

    @Override
    @SuppressWarnings("unchecked")
    public Set<String> getAllExternalHrefs() {
        // There is no distinct projection here, so repeated hrefs come back from the query and the
        // HashSet collapses them. Rows without an href are excluded by the restriction below.
        Projection projection = Projections.property("externalEntity.href");
        Criteria criteria = createCriteria();
        criteria.setProjection(projection);
        criteria.add(Restrictions.isNotNull("externalEntity.href"));
        return new HashSet<String>(criteria.list());
    }
}
