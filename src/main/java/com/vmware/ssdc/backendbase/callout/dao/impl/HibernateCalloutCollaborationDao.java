/*
 * Every query starts from createCriteria on the entity class returned by getModelClass and filters
 * on task, endpoint, status and time properties. The private expired builder is shared by the two
 * expiry queries. They differ only in the timeout actions they accept and in whether the batch is
 * capped. findReleasedCollaborations adds a subquery so that tasks still held by an ACTIVE
 * collaboration are left out.
 */
package com.vmware.ssdc.backendbase.callout.dao.impl;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;

import com.vmware.ssdc.backendbase.callout.dao.CalloutCollaborationDao;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.callout.CalloutCollaborationModel;
import com.vmware.vcloud.common.model.callout.CalloutCollaborationStatus;
import com.vmware.vcloud.common.model.callout.CalloutEndpointModel;
import com.vmware.vcloud.common.model.callout.CalloutTimeoutAction;
import com.vmware.vcloud.common.model.tasks.TaskModel;
import com.vmware.vcloud.common.persist.dao.AbstractHibernateDao;

/**
 * Callout collaborations over Hibernate. Writes join the caller's transaction. A collaboration
 * expires when it is ACTIVE and its expiration time is before the given date.
 */
public class HibernateCalloutCollaborationDao extends AbstractHibernateDao<CalloutCollaborationModel, BaseObjectId>
      implements CalloutCollaborationDao {

   /**
    * The statuses that findReleasedCollaborations accepts; ACTIVE and PENDING are deliberately
    * absent.
    */
   private static final Collection<CalloutCollaborationStatus> RELEASED = Arrays.asList(
         CalloutCollaborationStatus.RESUMED, CalloutCollaborationStatus.ABORTED, CalloutCollaborationStatus.FAILED);

   public HibernateCalloutCollaborationDao() {
   }

   /**
    * Tells the base DAO which entity createCriteria and the other inherited operations work on.
    */
   @Override
   protected Class<CalloutCollaborationModel> getModelClass() {
      return CalloutCollaborationModel.class;
   }

   @Override
   public CalloutCollaborationModel findActiveCollaborationForTask(TaskModel task) {
      // uniqueResult returns null when nothing matches and throws when more than one row does, so
      // this depends on a task having at most one ACTIVE collaboration.
      return (CalloutCollaborationModel) createCriteria()
            .add(Restrictions.eq("task", task))
            .add(Restrictions.eq("status", CalloutCollaborationStatus.ACTIVE))
            .uniqueResult();
   }

   @Override
   public int getCollaborationsCountForTask(TaskModel task) {
      // The rowCount projection returns a single number; the null guard turns a missing result
      // into 0.
      Number count = (Number) createCriteria()
            .add(Restrictions.eq("task", task))
            .setProjection(Projections.rowCount())
            .uniqueResult();
      return count == null ? 0 : count.intValue();
   }

   @Override
   public CalloutCollaborationModel findByTaskAndOrder(TaskModel task, int order) {
      // Same uniqueness rule: a task must not have two collaborations with the same order.
      return (CalloutCollaborationModel) createCriteria()
            .add(Restrictions.eq("task", task))
            .add(Restrictions.eq("order", order))
            .uniqueResult();
   }

   @Override
   @SuppressWarnings("unchecked")
   public Collection<CalloutCollaborationModel> findActiveCollaborationsByEndpoint(CalloutEndpointModel endpoint) {
      return createCriteria()
            .add(Restrictions.eq("endpoint", endpoint))
            .add(Restrictions.eq("status", CalloutCollaborationStatus.ACTIVE))
            .list();
   }

   @Override
   public CalloutCollaborationModel findByTaskAndEndpoint(BaseObjectId taskId, BaseObjectId endpointId) {
      // Filters on the id paths, so the caller needs only ids and the task and endpoint entities
      // are not loaded first.
      return (CalloutCollaborationModel) createCriteria()
            .add(Restrictions.eq("task.id", taskId))
            .add(Restrictions.eq("endpoint.id", endpointId))
            .uniqueResult();
   }

   @Override
   @SuppressWarnings("unchecked")
   public Collection<CalloutCollaborationModel> findExpiredCollaborationsForAbortOrFail(Date latestCreatedOn) {
      // No cap: every expired ABORT or FAIL collaboration is returned in one list.
      return expired(latestCreatedOn, CalloutTimeoutAction.ABORT, CalloutTimeoutAction.FAIL).list();
   }

   @Override
   @SuppressWarnings("unchecked")
   public Collection<CalloutCollaborationModel> findExpiredCollaborationsForResume(Date latestCreatedOn, int maxResults) {
      // The cap applies after the oldest-first ordering, so with 25 expired and maxResults 10, the
      // 10 earliest expirations come back.
      return expired(latestCreatedOn, CalloutTimeoutAction.RESUME).setMaxResults(maxResults).list();
   }

   /** The ACTIVE collaborations expired before the date whose endpoint has one of the actions, oldest first. */
   private Criteria expired(Date date, CalloutTimeoutAction... actions) {
      // The alias joins the endpoint so that its timeoutAction can be filtered. lt is strict, so a
      // collaboration expiring exactly at the given date is not yet expired.
      return createCriteria()
            .createAlias("endpoint", "e")
            .add(Restrictions.eq("status", CalloutCollaborationStatus.ACTIVE))
            .add(Restrictions.lt("expirationTime", date))
            .add(Restrictions.in("e.timeoutAction", actions))
            .addOrder(Order.asc("expirationTime"));
   }

   /**
    * The RESUMED, ABORTED and FAILED collaborations last updated before the date, of tasks that
    * have no ACTIVE collaboration (a task with one is still held by it).
    */
   @Override
   @SuppressWarnings("unchecked")
   public Collection<CalloutCollaborationModel> findReleasedCollaborations(Date latestUpdatedOn) {
      // This subquery is not correlated: it lists the id of every task that has any ACTIVE
      // collaboration. For example, a task with an old RESUMED row and a current ACTIVE row has
      // its RESUMED row left out.
      DetachedCriteria tasksHeld = DetachedCriteria.forClass(CalloutCollaborationModel.class, "a")
            .add(Restrictions.eq("a.status", CalloutCollaborationStatus.ACTIVE))
            .setProjection(Projections.property("a.task.id"));
      return createCriteria()
            .add(Restrictions.in("status", RELEASED))
            .add(Restrictions.lt("dateLastUpdated", latestUpdatedOn))
            .add(Subqueries.propertyNotIn("task.id", tasksHeld))
            .list();
   }

   /** Every collaboration that is no longer PENDING (active or released). */
   @Override
   @SuppressWarnings("unchecked")
   public Collection<CalloutCollaborationModel> findProcessedCollaborationsByEndpoint(CalloutEndpointModel endpoint) {
      // Matches every status except PENDING, so ACTIVE and released rows come back together.
      return createCriteria()
            .add(Restrictions.eq("endpoint", endpoint))
            .add(Restrictions.ne("status", CalloutCollaborationStatus.PENDING))
            .list();
   }
}
