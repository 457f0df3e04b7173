package com.vmware.vcloud.backendbase.management.system.dao.impl;

import com.vmware.ssdc.library.db.DbConfig;
import com.vmware.vcloud.api.presentation.entity.common.TaskStatus;
import com.vmware.vcloud.backendbase.management.system.dao.TaskDao;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.tasks.TaskModel;
import com.vmware.vcloud.common.persist.dao.AbstractHibernateDao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;

/**
 * REST Task entity DAO implementation
 */
public class HibernateTaskDao extends AbstractHibernateDao<TaskModel, BaseObjectId> implements TaskDao {

    /** A name of field of the Task entity containing the instance id of the job */
    private static final String JOB_ID_FIELD = "jobId";
    /** A name of field of the Task entity containing the instance id of the organization. */
    private static final String ORG_ID_FIELD = "orgId";
    /** A name of field of the Task entity containing the instance id of the target */
    private static final String TARGET_ID_FIELD = "targetId";
    /** A name of field of the Task entity containing the target's type */
    private static final String TARGET_TYPE_FIELD = "targetType";
    /** A name of field of the Task entity containing the status of the task */
    private static final String STATUS_FIELD = "status";
    /** A name of field of the Task entity containing the instance id of the user */
    private static final String USER_ID_FIELD = "userId";

    /** batch size for task finds */
    private static Integer taskBatchSize = 0;

    @Override
    protected Class<TaskModel> getModelClass() {
        return TaskModel.class;
    }

    @Override
    public List<TaskModel> findTasksForOrg(BaseObjectId orgId) {
        // Fails fast with the argument name, so no query is ever run against a null id.
        if (orgId == null) {
            throw new NullPointerException("orgId");
        }

        return findListByCriteria(ORG_ID_FIELD, orgId);
    }

    @Override
    public List<TaskModel> findTasksForTarget(BaseObjectId ownerId) {
        if (ownerId == null) {
            throw new NullPointerException("ownerId");
        }

        return findListByCriteria(TARGET_ID_FIELD, ownerId);
    }

    @Override
    public List<TaskModel> getTasks(BaseObjectId userId, BaseObjectId orgId, BaseObjectId targetId, String targetType,
            boolean active, Collection<BaseObjectId> taskIds) {

        // Each Restrictions added to a Criteria is ANDed with the others.
        Criteria criteria = getConversation().createCriteria(TaskModel.class);
        if (userId != null) {
            criteria.add(Restrictions.eq(USER_ID_FIELD, userId));
        }
        if (orgId != null) {
            criteria.add(Restrictions.eq(ORG_ID_FIELD, orgId));
        }
        if (targetId != null) {
            criteria.add(Restrictions.eq(TARGET_ID_FIELD, targetId));
        }
        // An empty targetType is ignored, the same as a null one.
        if (!StringUtils.isEmpty(targetType)) {
            criteria.add(Restrictions.eq(TARGET_TYPE_FIELD, targetType));
        }
        // Only tasks whose status is exactly RUNNING are kept; tasks in any other status are
        // excluded.
        if (active) {
            criteria.add(Restrictions.eq(STATUS_FIELD, TaskStatus.RUNNING));
        }
        // An empty taskIds collection means no id filter, not an empty result.
        if (taskIds != null && taskIds.size() > 0) {
            criteria.add(Restrictions.in("id", taskIds));
        }
        @SuppressWarnings("unchecked")
        List<TaskModel> list = criteria.list();
        return list;
    }

    @Override
    public List<TaskModel> findTasksForUser(BaseObjectId userId) {
        if (userId == null) {
            throw new NullPointerException("userId");
        }

        return findListByCriteria(USER_ID_FIELD, userId);
    }

    @Override
    public TaskModel findTaskForJob(BaseObjectId jobId) {
        return findUniqueByCriteria(JOB_ID_FIELD, jobId);
    }

    @Override
    public List<TaskModel> findTasksForJobs(Collection<BaseObjectId> jobIds) {
        // jobIds must not be null, because size() is read before the empty check.
        int jobCount = jobIds.size();
        // Returns early so that no query is built with an empty IN list.
        if (jobIds.isEmpty()) {
            return Collections.emptyList();
        }
        // Large inputs are split into several queries to keep each IN list within the configured
        // batch size. For example, 250 jobs with a batch size of 100 run three queries: 100, 100
        // and 50 ids.
        if (jobCount > getTaskBatchSize()) {
            Collection<BaseObjectId> subset = new ArrayList<BaseObjectId>(getTaskBatchSize());
            List<TaskModel> tasks = new ArrayList<TaskModel>(jobCount);
            // we need to do it in batch
            int count = 0;
            for (BaseObjectId jobId : jobIds) {
                subset.add(jobId);
                count++;
                // Queries when a batch is full, and also at the last id so the partial remainder
                // is not dropped.
                if ((count % getTaskBatchSize() == 0) || count == jobCount) {
                    // time to query
                    tasks.addAll(createCriteria().add(Restrictions.in(JOB_ID_FIELD, subset)).list());
                    subset = new ArrayList<BaseObjectId>(getTaskBatchSize());
                }
            }
            return tasks;
        } else {
            return createCriteria().add(Restrictions.in(JOB_ID_FIELD, jobIds)).list();
        }
    }

    /**
     * A value of 0 means the batch size has not been loaded yet. The configured value is read on
     * first use and then cached in a static field shared by every instance.
     */
    private static int getTaskBatchSize() {
        if (taskBatchSize == 0) {
            taskBatchSize = DbConfig.Tasks.getTaskBatchSize();
        }
        return taskBatchSize;
    }
}
