/*
 * Declares storage access for Jobs and for the companion LastJobs records tied to an EntityRef.
 * Reads cover the last pending job or last job for an entity, filtered and paged job listings, and
 * the distinct service namespaces and external hrefs. Writes cover inserting or updating a
 * last-job record with an end time, updating progress, and removing jobs older than a date.
 */
package com.vmware.ssdc.backendbase.dao;

import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.Jobs;
import com.vmware.vcloud.common.model.LastJobs;
import com.vmware.vcloud.common.persist.dao.BaseDao;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

public interface JobDao extends BaseDao<Jobs, BaseObjectId> {
   public Jobs findLastPendingJobByObjectTypeAndId(EntityRef targetRef);

   public LastJobs findLastJob(EntityRef objRef);

   void updateLastJob(LastJobs lastTasks, Jobs tasks, Date endTime);

   public void insertLastJob(Jobs job, EntityRef objectRef, Date endTime);

   public void deleteJobsOlderThanDate(Date dateToDelete);

   List<Jobs> getJobs(BaseObjectId jobId, BaseObjectId userId, EntityRef entityRef,
                      boolean includeAll, Collection<BaseObjectId> authorizedOrgIds, Date startDate, Date endDate);

   /**
    * Paging uses limit and offset; for example, limit 50 with offset 100 asks for rows 101 to 150
    * in the usual limit/offset sense.
    */
   List<Jobs> getJobs(int limit, int offset);

   /**
    * Same paging as above, with a String orgId rather than a BaseObjectId.
    */
   List<Jobs> getJobs(int limit, int offset, String orgId);

   void updateJobProgress(BaseObjectId taskId, int progress);

   public Set<String> getAllServiceNamespaces();

   public Set<String> getAllExternalHrefs();
}
