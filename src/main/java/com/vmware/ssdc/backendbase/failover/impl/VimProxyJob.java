/*
 * Keeps the current cell listening to one vCenter for as long as this Quartz job runs. doExecute
 * reads the vCenter id from the job data. listenToVim starts VimProxyService for that id, then
 * blocks on a zero-permit semaphore until interrupt() releases it or the thread is interrupted,
 * and then stops the proxy. Start and stop are each recorded as a parent job. Any
 * RuntimeException, whether from start, stop or a missing service, becomes a JobExecutionException
 * that asks Quartz to refire immediately. jobDetail is set in doExecute and read by
 * getServiceData.
 */
package com.vmware.ssdc.backendbase.failover.impl;

import com.vmware.ssdc.backendbase.JobManager;
import com.vmware.ssdc.backendbase.failover.AbstractFailoverServiceJob;
import com.vmware.ssdc.backendbase.failover.FailoverServiceData;
import com.vmware.ssdc.backendbase.failover.FailoverServiceType;
import com.vmware.ssdc.backendbase.failover.VimProxyServiceData;
import com.vmware.ssdc.backendbase.interfaces.IJob;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.common.RunnableContext;
import com.vmware.vcloud.common.cell.CellManager;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.TaskOperation;
import com.vmware.vcloud.common.model.VirtualCenterModel;
import com.vmware.vcloud.common.persist.ConversationContextExecutor;
import com.vmware.vcloud.common.persist.dao.HibernateVirtualCenterDaoImpl;
import com.vmware.vcloud.common.persist.dao.VirtualCenterDao;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;
import com.vmware.vcloud.vimproxy.VimProxyService;

import java.util.concurrent.Semaphore;

import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;

/**
 * Starts VIM proxy job in the context of this cell so that this cell is fully
 * assigned with listening to vcenter.
 */
public class VimProxyJob extends AbstractFailoverServiceJob {

    private static final Logger log = LoggerHelper.getLogger(VimProxyJob.class.getName());
    private static final String VC_KEY = "vCenterId";

    /**
     * Static, so one DAO instance is shared by every VimProxyJob.
     */
    private static final VirtualCenterDao vcDao = new HibernateVirtualCenterDaoImpl();

    /**
     * Starts with no permits, so acquire blocks until interrupt() releases one; if interrupt()
     * runs first, the permit is kept and acquire returns at once.
     */
    private final Semaphore latch = new Semaphore(0);
    private JobDetail jobDetail;

    private VimProxyService getVimProxyService(JobExecutionContext context) {
        return getService(context, VimProxyService.class);
    }

    private CellManager getCellManager(JobExecutionContext context) {
        return getService(context, CellManager.class);
    }

    private void startListening(VimProxyService vimProxy, BaseObjectId vCenterId, int cellInstanceId) {
        log.info("Cell instance id {0}, Invoking start on VimProxy job for vCenter {1}",
                cellInstanceId, vCenterId);

        VirtualCenterModel vcModel = vcDao.get(vCenterId);
        EntityRef ref = vcModel.createEntityRef();
        // The parent job is created before starting; Success or Failure is recorded on it, and
        // ParentJobReturn runs in the finally block on both paths.
        IJob job = JobManager.CreateParentJob(TaskOperation.JOB_VC_START_CONNECTION, ref);
        try {
            vimProxy.start(vCenterId);
            log.info("Invoked start on VimProxy job for vCenter with id {0}. Started listening....", vCenterId);
            job.Success();
        } catch (RuntimeException e) {
            job.Failure(e);
            throw e;
        } finally {
            JobManager.ParentJobReturn();
        }
    }

    private void stopListening(VimProxyService vimProxy, BaseObjectId vCenterId, int cellInstanceId) {
        log.info("Cell instance id {0}, Invoking stop on VimProxy job for vCenter {1}", cellInstanceId, vCenterId);

        VirtualCenterModel vcModel = vcDao.get(vCenterId);
        EntityRef ref = vcModel.createEntityRef();

        // Same pattern as startListening: the outcome of stop is recorded on a parent job, and
        // exceptions are rethrown after Failure.
        IJob job = JobManager.CreateParentJob(TaskOperation.JOB_VC_STOP_CONNECTION, ref);
        try {
            vimProxy.stop(vCenterId);
            log.info("Invoked stop on VimProxy job for vCenter with id {0}.", vCenterId);
            job.Success();
        } catch (RuntimeException e) {
            job.Failure(e);
            throw e;
        } finally {
            JobManager.ParentJobReturn();
        }
    }

    private void listenToVim(final BaseObjectId vCenterId, JobExecutionContext context) {
        final VimProxyService vimProxy = getVimProxyService(context);
        assert vimProxy != null : "vimProxy is null";
        CellManager cellManager = getCellManager(context);
        assert cellManager != null : "cellManager is null";
        // Read once and passed to both start and stop, where it is used only in log messages.
        final int cellInstanceId = cellManager.getCurrentCellInstanceId();

        // first start and then block the same thread until interrupted
        ConversationContextExecutor.execute(new RunnableContext<Void>() {
            @Override
            public Void run() {
                startListening(vimProxy, vCenterId, cellInstanceId);
                return null;
            }
        });

        try {
            latch.acquire();
        } catch (InterruptedException e) {
            log.info("VimProxy for vCenter {0} interrupted", vCenterId);
            Thread.currentThread().interrupt();
        }

        ConversationContextExecutor.execute(new RunnableContext<Void>() {
            @Override
            public Void run() {
                stopListening(vimProxy, vCenterId, cellInstanceId);
                return null;
            }
        });
    }

    @Override
    protected void doExecute(final JobExecutionContext jobContext) throws JobExecutionException {

        log.info("doExecute() invoked by quartz for VimProxyJob");
        BaseObjectId vCenterId = null;

        try {
            jobDetail = jobContext.getJobDetail();
            JobDataMap jobDataMap = jobDetail.getJobDataMap();
            // The vCenter id is stored as a BaseObjectId object; a value of another type fails the
            // cast with ClassCastException, which the catch below turns into a refire.
            vCenterId = (BaseObjectId) jobDataMap.get(VC_KEY);
            assert (vCenterId != null) : "vCenterId is null";
            // Listen to vim events for the vcId
            listenToVim(vCenterId, jobContext);
        } catch (RuntimeException e) {
            log.error(e, "Failed to start VC Proxy for vcId = {0}. This is expected during cell startup. "
                    + "Job will be rescheduled to start again...", vCenterId);
            /*
             * VimProxyService takes some time to be ready. In such cases
             * requeue job for re-execution immediately.
             */
            JobExecutionException ex = new JobExecutionException(e);
            // Refire applies to every RuntimeException caught here, including one thrown by
            // stopListening after the job was interrupted.
            ex.setRefireImmediately(true);
            throw ex;
        }
    }

    @Override
    public FailoverServiceType getServiceType() {
        return FailoverServiceType.VimListenerProxy;
    }

    @Override
    public FailoverServiceData getServiceData() {
        // Reads the same job data key as doExecute and needs jobDetail, so it is only valid after
        // doExecute has started.
        return new VimProxyServiceData((BaseObjectId) this.jobDetail.getJobDataMap().get(VC_KEY));
    }

    @Override
    public boolean isInterruptible() {
        return true;
    }

    @Override
    public void interrupt() throws UnableToInterruptJobException {
        log.info("Interrupting vim proxy job");
        // Adds the one permit that listenToVim waits for, which lets that thread continue on to
        // stopListening.
        latch.release();
        log.info("VimProxy job interrupted");
    }
}
