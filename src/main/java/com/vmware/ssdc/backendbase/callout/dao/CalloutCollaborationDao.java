/*
 * Declares the persistence operations for callout collaboration records, keyed by BaseObjectId on
 * top of the generic BaseDao. Lookups go by task (the active record, a count, or one position), by
 * endpoint (active or processed sets), and by date cut-offs that select expired or released
 * records for later handling.
 */
package com.vmware.ssdc.backendbase.callout.dao;

import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.callout.CalloutCollaborationModel;
import com.vmware.vcloud.common.model.callout.CalloutEndpointModel;
import com.vmware.vcloud.common.model.tasks.TaskModel;
import com.vmware.vcloud.common.persist.dao.BaseDao;

import java.util.Collection;
import java.util.Date;

public interface CalloutCollaborationDao extends BaseDao<CalloutCollaborationModel, BaseObjectId> {
   @Deprecated
   public CalloutCollaborationModel get(BaseObjectId id);

   public CalloutCollaborationModel findActiveCollaborationForTask(TaskModel task);

   public int getCollaborationsCountForTask(TaskModel task);

   /**
    * The position is a plain int, and the signature sets no range for it.
    */
   public CalloutCollaborationModel findByTaskAndOrder(TaskModel task, int order);

   public Collection<CalloutCollaborationModel> findActiveCollaborationsByEndpoint(CalloutEndpointModel endpoint);

   /**
    * Takes raw ids for both task and endpoint, whereas the neighbouring lookups take a loaded
    * TaskModel or CalloutEndpointModel.
    */
   public CalloutCollaborationModel findByTaskAndEndpoint(BaseObjectId taskId, BaseObjectId endpointId);

   public Collection<CalloutCollaborationModel> findExpiredCollaborationsForAbortOrFail(Date latestCreatedOn);

   public Collection<CalloutCollaborationModel> findReleasedCollaborations(Date latestUpdatedOn);

   /**
    * Unlike the other date-based queries, this one also takes maxResults, so a caller can bound
    * how many records one pass returns.
    */
   public Collection<CalloutCollaborationModel> findExpiredCollaborationsForResume(Date latestCreatedOn, int maxResults);

   public Collection<CalloutCollaborationModel> findProcessedCollaborationsByEndpoint(CalloutEndpointModel endpoint);
}
