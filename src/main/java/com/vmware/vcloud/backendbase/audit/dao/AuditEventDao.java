package com.vmware.vcloud.backendbase.audit.dao;

import com.vmware.vcloud.common.model.event.AuditEvent;
import com.vmware.vcloud.common.persist.dao.BaseDao;

import java.util.Date;
import java.util.Set;

/**
 * DAO for AuditEvent rows keyed by a String id. It adds age-based cleanup and distinct-value
 * lookups over namespaces and external hrefs.
 */
public interface AuditEventDao extends BaseDao<AuditEvent, String> {

    /**
     * Deletes all {@link AuditEvent} entities older than a given date.
     * 
     * @param deleteDate entities with an earlier timestamp are deleted
     */
    public void deleteAuditEventsOlderThanDate(Date deleteDate);

    /**
     * Returns all namespaces for {@link AuditEvent} entities in the DB.
     * 
     * @return set of all namespace strings
     */
    Set<String> getAllServiceNamespaces();

    /**
     * Returns all external hrefs for {@link AuditEvent} entities in the DB.
     * 
     * @return set of all external href strings
     */
    Set<String> getAllExternalHrefs();
}
