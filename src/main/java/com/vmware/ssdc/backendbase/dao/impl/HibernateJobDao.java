/*
 * Persists and queries job records through Hibernate criteria and HQL: lookups by target object,
 * owner, organisation, status, cell instance and service name; bulk progress updates; and purging
 * of old rows through the inherited periodic-cleaner support. Alongside the job table it keeps one
 * LastJobs row per object, which points at a job and copies its status, operation and user details
 * with a stop time the caller supplies. The class keeps no mutable state of its own beyond the
 * static logger, so every method builds a fresh criteria or query from the current conversation.
 */
package com.vmware.ssdc.backendbase.dao.impl;

import com.vmware.ssdc.backendbase.dao.JobDao;
import com.vmware.ssdc.util.JobStatus;
import com.vmware.ssdc.util.Utils;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.Jobs;
import com.vmware.vcloud.common.model.LastJobs;
import com.vmware.vcloud.common.persist.dao.AbstractHibernatePeriodicCleanerDaoBase;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projection;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

public class HibernateJobDao  extends AbstractHibernatePeriodicCleanerDaoBase<Jobs, BaseObjectId>
        implements JobDao {
    private static final Logger log = LoggerHelper.getLogger(HibernateJobDao.class.getName());

    @Override
    protected Class<Jobs> getModelClass() {
        return Jobs.class;
    }

    @Override
    public Jobs findLastPendingJobByObjectTypeAndId(EntityRef object) {
        // Only jobs whose status is one of the two in-progress values count, and they are sorted
        // by starttime, newest first. setMaxResults(1) keeps uniqueResult from failing when
        // several jobs are running for the same object. The result is null when none are running.
        return (Jobs) createCriteria(getModelClass())
                .add(Restrictions.eq("objectType", object.getType()))
                .add(Restrictions.eq("object", object))
                .add(Restrictions.in("status", Arrays.asList(JobStatus.STATUS_PROGRESS.getValue(), JobStatus.STATUS_PROGRESS_PREPROCESS.getValue())))
                .addOrder(Order.desc("starttime"))
                .setMaxResults(1).uniqueResult();
    }

    @Override
    public LastJobs findLastJob(EntityRef object) {
        LastJobs result;
        // Matches on both the EntityRef used as id and its type. uniqueResult returns null when
        // there is no row and throws if more than one row matches.
        result = (LastJobs)this.getConversation().createCriteria(LastJobs.class)
                .add(Restrictions.eq("id", object))
                .add(Restrictions.eq("objectType", object.getType())).uniqueResult();
        return result;
    }

    @Override
    public void insertLastJob(Jobs job, EntityRef lastJobObject, Date lastJobStoptime) {
        // The stop time comes from the caller rather than from the job. The other copied fields
        // mirror the job at the moment of the call.
        LastJobs lastJobs = new LastJobs();
        lastJobs.setId(lastJobObject);
        lastJobs.setStoptime(lastJobStoptime);
        lastJobs.setJobs(job);
        lastJobs.setStatus(job.getStatus());
        lastJobs.setOperation(job.getOperation());
        lastJobs.setUserDetails(job.getUserDetails());
        this.getConversation().saveOrUpdate(lastJobs);
    }

    @Override
    public void updateLastJob(LastJobs lastJob, Jobs job, Date lastJobStoptime) {
        // Mutates the passed record in place and reattaches it with update(). The record must
        // already exist in the database, for example one returned by findLastJob. Otherwise use
        // insertLastJob.
        lastJob.setJobs(job);
        lastJob.setStoptime(lastJobStoptime);
        lastJob.setStatus(job.getStatus());
        lastJob.setOperation(job.getOperation());
        lastJob.setUserDetails(job.getUserDetails());
        this.getConversation().update(lastJob);
    }

    @Override
    public void deleteJobsOlderThanDate(Date deleteDate) {
        log.debug("Attempting to delete entries from jobs older than {0}", deleteDate);
        // Age is measured on starttime, not stoptime. A job that started before deleteDate is
        // removed even if it stopped afterwards.
        int jobsDeleted = this.deleteActivityOlderThanDate(deleteDate, "id", "starttime");
        log.debug("Deleted {0} entries from jobs", jobsDeleted);
    }

    /**
     * Builds an id IN restriction. When there are more than 1000 ids, it ORs together several IN
     * lists, one per sub-list returned by Utils.splitCollection, chaining them left to right. For
     * example, 1000 ids give one plain IN, while 1001 ids take the splitting path.
     */
    private Criterion buildTaskCriterion(Collection<BaseObjectId> taskIds) {
        //Cut off after which the id list is split
        final int MAX_NUMBER_EXPRESSIONS = 1000;

        if(taskIds.size() <= MAX_NUMBER_EXPRESSIONS)
            return Restrictions.in("id", taskIds);
        else
        {
            //Combine several smaller IN lists with OR
            Criterion taskCriterion = null;
            List< List <BaseObjectId> > lists = Utils.splitCollection(taskIds, MAX_NUMBER_EXPRESSIONS);
            for(List <BaseObjectId> i : lists)
            {
                Criterion c = Restrictions.in("id", i);
                if(taskCriterion == null)
                    taskCriterion = c;
                else
                    taskCriterion = Restrictions.or( taskCriterion, c);
            }
            return taskCriterion;
        }
    }

    @Override
    public List<Jobs> getJobs(BaseObjectId userId, BaseObjectId orgId, EntityRef object, boolean active, Collection<BaseObjectId> taskIds, Date startDate, Date endDate) {
        Criteria criteria = this.getConversation().createCriteria(Jobs.class);
        if(userId != null) {
            criteria.add(Restrictions.eq("userId", userId));
        }

        if(orgId != null) {
            criteria.add(Restrictions.eq("orgId", orgId));
        }

        if(object != null) {
            if(!StringUtils.isEmpty(object.getType())) {
                criteria.add(Restrictions.eq("objectType", object.getType()));
            }

            if(object.getId() != null) {
                criteria.add(Restrictions.eq("object", object));
            }
        }

        if(active) {
            criteria.add(Restrictions.in("status", Arrays.asList(JobStatus.STATUS_PROGRESS.getValue(),JobStatus.STATUS_PROGRESS_PREPROCESS.getValue())));
        }

        if(taskIds.size() > 0) {
            criteria.add(this.buildTaskCriterion(taskIds));
        }

        // The two dates bound different columns: starttime >= startDate and stoptime <= endDate.
        // Under SQL null comparison, a job with no stoptime is excluded whenever endDate is given.
        if(startDate != null) {
            criteria.add(Restrictions.ge("starttime", startDate));
        }

        if(endDate != null) {
            criteria.add(Restrictions.le("stoptime", endDate));
        }

        // criteria.list() returns a raw List, which is assigned unchecked.
        List < Jobs > list = criteria.list();
        return list;
    }

    @Override
    public List<Jobs> getJobs(int cellInstanceId, int status) {
        Criteria criteria = this.getConversation().createCriteria(this.getModelClass());
        criteria.add(Restrictions.eq("cellInstanceId", cellInstanceId));
        criteria.add(Restrictions.eq("status", status));
        List < Jobs > list = criteria.list();
        return list;
    }

    @Override
    public List<Jobs> getJobs(int cellInstanceId, int status, String serviceName) {
        Criteria criteria = this.getConversation().createCriteria(this.getModelClass());
        criteria.add(Restrictions.eq("cellInstanceId", cellInstanceId));
        criteria.add(Restrictions.eq("status", status));
        // Same as the two-argument overload, with an extra exact match on serviceName.
        criteria.add(Restrictions.eq("serviceName", serviceName));
        List < Jobs > list = criteria.list();
        return list;
    }

    @Override
    public void updateJobProgress(BaseObjectId jobId, int progressPercentage) {
        // This is an HQL bulk update. It writes straight to the database and does not refresh Jobs
        // instances already loaded in the current session, and the affected-row count is
        // discarded.
        Query query = createQuery("update Jobs job set job.progress = :progress where id = :id");
        query.setParameter("id", jobId);
        query.setInteger("progress", progressPercentage);
        query.executeUpdate();
    }

    @Override
    public Set<String> getAllServiceNamespaces() {
        // The database applies DISTINCT, and the HashSet also drops any repeats.
        Projection projection = Projections.distinct(Projections.property("serviceName"));
        Criteria criteria = createCriteria();
        criteria.setProjection(projection);
        return new HashSet< String>(criteria.list());
    }

    @Override
    public Set<String> getAllExternalHrefs() {
        // Unlike getAllServiceNamespaces there is no DISTINCT in the query, so duplicate hrefs are
        // collapsed only by the HashSet. Null hrefs are filtered out in the query.
        Projection projection = Projections.property("externalObject.href");
        Criteria criteria = createCriteria();
        criteria.setProjection(projection);
        criteria.add(Restrictions.isNotNull("externalObject.href"));
        return new HashSet< String>(criteria.list());
    }
}
