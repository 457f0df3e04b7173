/*
 * Declares the task lookups layered on the generic BaseDao: by target, by user, by organization
 * and by job, plus one query that combines several optional filters.
 */
package com.vmware.vcloud.backendbase.management.system.dao;

import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.tasks.TaskModel;
import com.vmware.vcloud.common.persist.dao.BaseDao;

import java.util.Collection;
import java.util.List;

/**
 * REST Task entity DAO interface
 */
public interface TaskDao extends BaseDao<TaskModel, BaseObjectId> {

    @Deprecated
    TaskModel get(BaseObjectId taskId);

    List<TaskModel> findTasksForTarget(BaseObjectId ownerId);

    List<TaskModel> findTasksForUser(BaseObjectId userId);

    List<TaskModel> findTasksForOrg(BaseObjectId orgId);

    /**
     * In HibernateTaskDao, a null id, an empty targetType or an empty taskIds adds no filter.
     * Setting active keeps only tasks with RUNNING status, and the remaining filters are ANDed
     * together.
     */
    List<TaskModel> getTasks(BaseObjectId userId, BaseObjectId orgId, BaseObjectId targetId, String targetType,
            boolean active, Collection<BaseObjectId> taskIds);

    TaskModel findTaskForJob(BaseObjectId jobId);

    List<TaskModel> findTasksForJobs(Collection<BaseObjectId> jobIdList);
}
