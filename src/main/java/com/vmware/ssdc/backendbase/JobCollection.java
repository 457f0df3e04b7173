/*
 * Holds job wrappers in a list and meets the collection interface by forwarding almost every
 * operation to that list. getJobs turns the filter's references into ids, queries HibernateJobDao,
 * and then replaces the list's contents with one CJob per returned row. Anything added earlier is
 * discarded on the next getJobs call.
 */
package com.vmware.ssdc.backendbase;

import com.vmware.ssdc.backendbase.dao.impl.HibernateJobDao;
import com.vmware.ssdc.backendbase.interfaces.IJob;
import com.vmware.ssdc.backendbase.interfaces.IJobCollection;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.entity.common.TaskFilterParams;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.Jobs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * This class is the default implementation of the IJobCollection interface.
 */
@Deprecated
public class JobCollection implements IJobCollection {
    /**
     * This is the single store behind both getJobs and all the delegating methods. It is a plain
     * ArrayList with no locking, so sharing one instance across threads shares unsynchronized
     * state.
     */
    protected ArrayList<IJob> jobCollection = new ArrayList<IJob>();

    @Override
    public void getJobs(TaskFilterParams filterParam) {
        // Parse the parameters
        BaseObjectId userId = (filterParam.getUserRef() == null) ? null : BaseObjectId.from(filterParam.getUserRef());
        // Like the user id, each missing reference becomes a null id rather than an exception.
        BaseObjectId orgId = (filterParam.getOrgRef() == null) ? null : BaseObjectId.from(filterParam.getOrgRef());
        BaseObjectId objectId = (filterParam.getTarget() == null) ? null : BaseObjectId.from(filterParam.getTarget());
        boolean active = filterParam.isActive();

        EntityRef target = filterParam.getTarget();
        String objectType = null;
        if (target != null) {
            objectType = target.getType();
        }

        // When no task refs are given, the ids become an empty immutable list, so the DAO never
        // receives null here. For example, two refs give a two-element id list in the same order.
        Collection<EntityRef> entityRefs = filterParam.getTaskRefs();
        Collection<BaseObjectId> taskIds;
        if (entityRefs == null) {
            taskIds = Collections.emptyList();
        } else {
            taskIds = new ArrayList<BaseObjectId>(entityRefs.size());
            for (EntityRef entityRef : entityRefs) {
                taskIds.add(BaseObjectId.from(entityRef));
            }
        }

        Date startDate = filterParam.getStartDate();
        Date endDate = filterParam.getEndDate();

        HibernateJobDao hibernateJobDao = new HibernateJobDao();
        // The DAO gets the target EntityRef itself rather than the converted id, together with the
        // active flag and the date range.
        List<Jobs> jobs = hibernateJobDao.getJobs(userId, orgId, filterParam.getTarget(), active, taskIds, startDate,
                endDate);
        // Because of this clear, repeated getJobs calls replace the contents rather than add to
        // them. A query with no rows leaves the collection empty.
        jobCollection.clear();
        for (Jobs job : jobs) {
            jobCollection.add(new CJob(job));
        }
    }

    @Override
    public boolean add(IJob e) {
        return jobCollection.add(e);
    }

    @Override
    public boolean addAll(Collection<? extends IJob> c) {
        return jobCollection.addAll(c);
    }

    @Override
    public void clear() {
        jobCollection.clear();
    }

    @Override
    public boolean contains(Object o) {
        return jobCollection.contains(o);
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        return jobCollection.containsAll(c);
    }

    @Override
    public boolean isEmpty() {
        return jobCollection.isEmpty();
    }

    @Override
    public Iterator<IJob> iterator() {
        return jobCollection.iterator();
    }

    @Override
    public boolean remove(Object o) {
        return jobCollection.remove(o);
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        return jobCollection.removeAll(c);
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        // This is the one operation not delegated, so generic Collection callers must use
        // removeAll for bulk removal.
        throw new UnsupportedOperationException();
    }

    @Override
    public int size() {
        return jobCollection.size();
    }

    @Override
    public Object[] toArray() {
        return jobCollection.toArray();
    }

    @Override
    public <T> T[] toArray(T[] a) {
        return jobCollection.toArray(a);
    }

}
