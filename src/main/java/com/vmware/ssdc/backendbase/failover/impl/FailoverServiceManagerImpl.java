/*
 * Detects failed cells and moves vCenter listener proxies off them, for a cluster of cells that
 * share one database. Spring injects the collaborators, and afterPropertiesSet publishes them into
 * the Quartz scheduler context. init registers this bean as a message listener, schedules a
 * repeating coordinator service and starts a monitor timer. checkFailover runs only when the
 * current cell's own heartbeat history looks healthy; it marks peers with stale heartbeats
 * inactive and copies them into failed-cell records. doFailover then schedules lock recovery for
 * each unscheduled failed cell, clears vCenter ownership held by failed or invalid cell instances,
 * and sends start messages that place unowned READY vCenters on the least loaded active cells.
 * Proxy start and stop requests travel between cells as service-action messages, which onMessage
 * runs locally and answers with a boolean result.
 */
package com.vmware.ssdc.backendbase.failover.impl;

import com.vmware.ssdc.backendbase.failover.AbstractFailoverServiceJob;
import com.vmware.ssdc.backendbase.failover.FailoverMessageListener;
import com.vmware.ssdc.backendbase.failover.FailoverMessageService;
import com.vmware.ssdc.backendbase.failover.FailoverServiceData;
import com.vmware.ssdc.backendbase.failover.FailoverServiceException;
import com.vmware.ssdc.backendbase.failover.FailoverServiceHelper;
import com.vmware.ssdc.backendbase.failover.FailoverServiceManager;
import com.vmware.ssdc.backendbase.failover.FailoverServiceType;
import com.vmware.ssdc.backendbase.failover.IMessage;
import com.vmware.ssdc.backendbase.failover.ServiceAction;
import com.vmware.ssdc.backendbase.failover.ServiceActionMessage;
import com.vmware.ssdc.backendbase.failover.VimProxyServiceActionMessage;
import com.vmware.ssdc.backendbase.failover.VimProxyServiceData;
import com.vmware.ssdc.library.db.DbConfig;
import com.vmware.ssdc.library.exceptions.LMInternalException;
import com.vmware.ssdc.util.LMException;
import com.vmware.vcloud.api.presentation.entity.system.CellSpec;
import com.vmware.vcloud.common.RunnableContext;
import com.vmware.vcloud.common.cell.CellFailoverUtility;
import com.vmware.vcloud.common.cell.CellManager;
import com.vmware.vcloud.common.cell.CellRecoveryJob;
import com.vmware.vcloud.common.configuration.ConfigurationService;
import com.vmware.vcloud.common.event.Event;
import com.vmware.vcloud.common.event.EventDispatchException;
import com.vmware.vcloud.common.event.EventHelper;
import com.vmware.vcloud.common.event.builder.CellEventBuilder;
import com.vmware.vcloud.common.lock.ObjectLockService;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.CellModel;
import com.vmware.vcloud.common.model.FailedCellModel;
import com.vmware.vcloud.common.model.ResourceCreationStatus;
import com.vmware.vcloud.common.model.VcListenerState;
import com.vmware.vcloud.common.model.VcenterRuntimeModel;
import com.vmware.vcloud.common.model.VirtualCenterModel;
import com.vmware.vcloud.common.persist.Conversation;
import com.vmware.vcloud.common.persist.ConversationContextExecutor;
import com.vmware.vcloud.common.persist.ConversationFactory;
import com.vmware.vcloud.common.persist.dao.CellDao;
import com.vmware.vcloud.common.persist.dao.HibernateCellDaoImpl;
import com.vmware.vcloud.common.persist.dao.HibernateFailedCellDaoImpl;
import com.vmware.vcloud.common.persist.dao.HibernateVirtualCenterDaoImpl;
import com.vmware.vcloud.common.persist.dao.VirtualCenterDao;
import com.vmware.vcloud.common.persist.exception.DBDuplicateKeyException;
import com.vmware.vcloud.heartbeat.HeartbeatService;
import com.vmware.vcloud.heartbeat.LastHeartbeatInfo;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;
import com.vmware.vcloud.vimproxy.VimProxyService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.TimeoutException;

import org.hibernate.Query;
import org.hibernate.exception.ConstraintViolationException;
import org.quartz.JobDetail;
import org.quartz.ObjectAlreadyExistsException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Required;

/**
 * Implements the manager contract, listens for service-action messages from other cells, and
 * implements InitializingBean so that Spring calls afterPropertiesSet once all setters have run.
 */
public class FailoverServiceManagerImpl implements FailoverServiceManager,
      FailoverMessageListener, InitializingBean {
   private static final Logger log = LoggerHelper.getLogger(FailoverServiceManagerImpl.class.getName());
   /**
    * Searched by job name in getInterruptibleJob; the constructor creates it empty, and it is
    * final, so the list object itself is never replaced.
    */
   private final List<AbstractFailoverServiceJob> interruptibleJobs;

   /**
    * Repeat interval handed to the coordinator service data in startCoordinatorService; 60000 ms
    * puts one minute between coordinator runs.
    */
   private final long COORDINATOR_REPEAT_INTERVAL_MS = 60000;

   /** spring injected */
   private CellManager cellManager = null;
   /** spring injected */
   private Scheduler scheduler = null;
   /** spring injected */
   private ObjectLockService objectLockService = null;
   /** spring injected */
   private VimProxyService vimProxyService = null;
   /** spring injected */
   private FailoverMessageService failoverMessageService;
   /** spring injected */
   private HeartbeatService heartbeatService;
   /** spring injected */
   private ConfigurationService configService;
   /** spring injected */
   private List<CellRecoveryJob> cellRecoveryJobList;
   /** loaded from config at startup */
   private long minimumSinceLastFailureMsecs;
   /** loaded from config at startup */
   private int minimumSuccessCount;

   /**
    * Package-private and null until init assigns it, so doFailover and the proxy start and stop
    * paths that dereference it depend on init having run first.
    */
   VirtualCenterDao vcDao = null;

   /**
    * Key under which the injected recovery job list is stored in the scheduler context, next to
    * the collaborators that are keyed by class name.
    */
   public static final String CELL_RECOVERY_JOB_LIST = "cellRecoveryJobList";

   @Required
   public void setCellManager(CellManager cellManager) {
      this.cellManager = cellManager;
   }

   @Required
   public void setScheduler(Scheduler scheduler) {
      this.scheduler = scheduler;
   }

   @Required
   public void setObjectLockService(ObjectLockService objectLockService) {
      this.objectLockService = objectLockService;
   }

   @Required
   public void setVimProxyService(VimProxyService vimProxyService) {
      this.vimProxyService = vimProxyService;
   }

   @Required
   public void setFailoverMessageService(FailoverMessageService failoverMessageService) {
      this.failoverMessageService = failoverMessageService;
   }

   @Required
   public void setHeartbeatService(HeartbeatService heartbeatService) {
      this.heartbeatService = heartbeatService;
   }

   @Required
   public void setConfigService(ConfigurationService configService) {
      this.configService = configService;
   }

   @Required
   public void setCellRecoveryJobList(List<CellRecoveryJob> cellRecoveryJobList) {
      this.cellRecoveryJobList = cellRecoveryJobList;
   }

   @Override
   public void afterPropertiesSet() throws Exception {
      try {
         minimumSinceLastFailureMsecs = DbConfig.Failover.getMinimumSinceLastFailureMs();
         log.debug("minimumSinceLastFailureMsecs set to {0}", minimumSinceLastFailureMsecs);
      } catch (Exception e) {
         log.warn("Exception ({0}) retrieving miminumSinceLastFailureMsecs from db config, defaulting to {1}",
               e.getMessage(), minimumSinceLastFailureMsecs);
      }
      try {
         minimumSuccessCount = DbConfig.Failover.getMinimumSuccessCount();
         log.debug("minimumSuccessCount set to {0}", minimumSuccessCount);
      } catch (Exception e) {
         log.warn("Exception ({0}) retrieving minimumSuccessCount from db config, defaulting to {1}",
               e.getMessage(), minimumSuccessCount);
      }

      log.debug("Setting reference inside scheduler context");
      // Quartz builds job instances itself, so the manager and its collaborators are put into the
      // scheduler context under class-name keys, where code holding the scheduler can fetch them.
      scheduler.getContext().put(FailoverServiceManager.class.getName(), this);
      scheduler.getContext().put(VimProxyService.class.getName(), vimProxyService);
      scheduler.getContext().put(ObjectLockService.class.getName(), objectLockService);
      scheduler.getContext().put(CellManager.class.getName(), cellManager);
      scheduler.getContext().put(FailoverMessageService.class.getName(), failoverMessageService);
      scheduler.getContext().put(CELL_RECOVERY_JOB_LIST, cellRecoveryJobList);
   }

   public FailoverServiceManagerImpl() {
      interruptibleJobs = new ArrayList<AbstractFailoverServiceJob>();
   }

   @Override
   public AbstractFailoverServiceJob getInterruptibleJob(FailoverServiceData serviceData) {
      for (AbstractFailoverServiceJob job : interruptibleJobs) {
         if (job.getServiceData().getJobName().equals(serviceData.getJobName())) {
            return job;
         }
      }
      return null;
   }

   private int markStaleCellsAsFailed() {
      // Bulk HQL update that uses the conversation's current session, so it runs inside the
      // transaction opened by deactivateStaleCells. A cell is flipped to inactive when the
      // heartbeat age computed by V_MILLISECONDS_BETWEEN exceeds the heartbeat service's failover
      // timeout. For example, with a 30000 ms timeout, a heartbeat 45000 ms old is flipped and one
      // 20000 ms old is not. Only cells that are still active match, and the current cell's uuid
      // is excluded, so a cell never marks itself.
      Conversation conversation = ConversationFactory.getConversation();
      Query query = conversation.createQuery(
            "UPDATE com.vmware.vcloud.common.model.CellModel c " +
                  "SET c.isActive = :newIsActive " +
                  "WHERE V_MILLISECONDS_BETWEEN(c.heartbeat, V_CURRENT_TIMESTAMP()) > " +
                  ":failoverTimeoutMsecs AND c.isActive = :oldIsActive AND c.uuid != :currentUuid")
            .setBoolean("newIsActive", false)
            .setBoolean("oldIsActive", true)
            .setLong("failoverTimeoutMsecs", heartbeatService.getFailoverTimeoutMsecs())
            .setString("currentUuid", cellManager.getCurrentCellUuid());
      int retval = query.executeUpdate();

      // The cell table is dumped only when at least one row changed; the count is returned so the
      // caller can skip copying when nothing changed.
      if (retval > 0) {
         log.warn("Marked {0} cells inactive due to stale heartbeat", retval);
         CellFailoverUtility.dumpCells();
      } else {
         log.trace("No active cells found with stale heartbeat");
      }

      return retval;
   }

   private void copyFailedCells() {
      // Copies every inactive cell, not only those flipped in this run, into a failed-cell record.
      // Each cell gets its own begin and commit, so a duplicate-key or constraint error for one
      // cell is logged and the loop moves on to the next.
      CellDao cellDao = new HibernateCellDaoImpl();
      List<CellModel> staleCells = cellDao.findCellsByActiveState(false);

      for (CellModel cell : staleCells) {
         Conversation conversation = ConversationFactory.getConversation();
         conversation.beginTransaction();

         try {
            log.info("Cell {0} detected as failed", cell);
            CellFailoverUtility.copyToFailedCell(cell);
            conversation.commitTransaction();
         } catch (ConstraintViolationException e) {
            log.debug("ConstraintViolationException thrown for cell {0} during copyFailedCells.  Continuing to other cells", cell);
         } catch (DBDuplicateKeyException e) {
            log.debug("DBDuplicateKeyException thrown for cell {0} during copyFailedCells.  Continuing to other cells", cell);
         } finally {
            // Rolls back any transaction a failed copy left open; exceptions other than the two
            // caught above still propagate after this rollback.
            conversation.rollBackTransactionIfActive();
         }
      }
   }

   private void deactivateStaleCells() {
      // Runs the mark-and-copy step inside a conversation context with one enclosing transaction.
      // Copying happens only when the update changed rows, and the finally block rolls back if the
      // commit was never reached.
      ConversationContextExecutor.execute(new RunnableContext<Void>() {

         @Override
         public Void run() {
            Conversation conversation = ConversationFactory.getConversation();
            conversation.beginTransaction();

            try {
               if (markStaleCellsAsFailed() > 0) {
                  copyFailedCells();
               }

               conversation.commitTransaction();
            } finally {
               conversation.rollBackTransactionIfActive();
            }

            return null;
         }
      });
   }


   //DO NOT, UNDER ANY CIRCUMSTANCES WRAP THIS METHOD IN A CONVERSATION/TRANSACTION
   private boolean isCurrentCellHealthy() {
      // Three gates are applied in order, and the first one that fails returns false: enough
      // successful heartbeats, enough time since the last heartbeat failure, and the current cell
      // still active in the database. A cell whose own heartbeat is unreliable therefore never
      // declares its peers dead.
      LastHeartbeatInfo lastHeartbeatInfo = heartbeatService.getLastHeartbeatInfo();

      //successCount
      int successCount = lastHeartbeatInfo.getSuccessCount();
      // Example: with minimumSuccessCount 3, a success count of 2 fails this gate and no peers are
      // checked.
      if (successCount < minimumSuccessCount) {
         log.info("Failover evaluation condition (successCount) not met: actual({0}) < constraint({1}). Skipping failover.",
               successCount,
               minimumSuccessCount);
         return false;
      }

      //lastHeartbeatFailure
      long msecsSinceLastFailure = new Date().getTime() - lastHeartbeatInfo.getLastHeartbeatFailure().getTime();
      // Example: if the last failure was 10000 ms ago and the minimum is 60000 ms, then 10000 <
      // 60000 and the evaluation is skipped.
      if (msecsSinceLastFailure < minimumSinceLastFailureMsecs) {
         log.info("Failover evaluation condition (lastFailureMsecs) not met: actual({0}) < constraint({1}). Skipping failover.",
               msecsSinceLastFailure,
               minimumSinceLastFailureMsecs);
         return false;
      }

      //isActive
      HibernateCellDaoImpl cellDao = new HibernateCellDaoImpl();
      // Reads the current cell's own row by uuid; if another cell has already marked this one
      // inactive, this cell must not fail over others.
      CellModel cellModel = cellDao.findCellByUuid(cellManager.getCurrentCellUuid());
      if (!cellModel.getIsActive()) {
         log.info("Failover evaluation condition (isActive) not met: actual({0}) != true. Skipping failover.",
               cellModel.getIsActive());
         return false;
      }

      return true;
   }

   @Override
   public void checkFailover() {
      log.debug("checking for any failed cells from current cell {0} (id = {1}, uuid = {2})",
            cellManager.getCurrentCellName(), cellManager.getCurrentCellId(), cellManager.getCurrentCellUuid());

      //ABSOLUTELY DO NOT, UNDER ANY CIRCUMSTANCES ENTER A CONVERSATION/TRANSACTION BEFORE THIS CALL
      if (isCurrentCellHealthy()) {
         // Runs only after the health check has finished, because the health check must not run
         // inside a conversation or transaction.
         deactivateStaleCells();
      }
   }
   /**
    * Called by coordinator service.
    * todo - consider batching the cell related events
    */
   @Override
   public void doFailover() {

      // Returns failed-cell records whose scheduled flag is still false. A record stays in this
      // list across runs until lock recovery for it is scheduled successfully.
      List<FailedCellModel> failedCells = getRecentlyFailedCells();

      // We need complete list of vCenters because we don't know what resources were
      // owned by failed cell.
      List<VirtualCenterModel> allvCenters = vcDao.findAll();

      // Shared between the two blocks of each iteration: the release block stores the value the
      // scheduling block just set, through setScheduled.
      boolean success = false;
      CellEventBuilder cellEventBuilder = new CellEventBuilder();

      for (FailedCellModel failedCell : failedCells) {

         //one per failed cell - clean up locks and runtime state on Virtual Centers.
         {
            success = false;
            try {
               log.info("Scheduling lock recovery for cell {0}", failedCell);
               startLockRecoveryService(failedCell);
               success = true;
            } catch (RuntimeException e) {
               log.error(e, "Failed to schedule lock revcovery for cell {0}", failedCell);
            } finally {
               // The cell event is posted in the finally block, so it goes out whether scheduling
               // succeeded or failed, with the outcome carried as its status.
               CellSpec cellSpec = cellManager.getCell(failedCell.getCellId());
               postCellEvent(cellEventBuilder, "com/vmware/vcloud/event/cell/failover", cellSpec, success);
            }
         }

         //one per failed cell - release owned vCenters, if any
         {
            Conversation conversation = ConversationFactory.getConversation();
            conversation.beginTransaction();
            try {
               log.trace("releasing vc proxies running on failed cell {0}", failedCell);
               // Runs inside the transaction just begun, which releaseVcProxyOwnershipForCell
               // asserts; a runtime failure here is logged and rolled back, and the next failed
               // cell is still processed.
               releaseVcProxyOwnershipForCell(failedCell, allvCenters);
               // A cell whose lock recovery is scheduled is not picked again by later runs.
               failedCell.setScheduled(success);
               new HibernateFailedCellDaoImpl().update(failedCell);
               conversation.commitTransaction();
            } catch (RuntimeException e) {
               //Catching RuntimeExceptions so that the subsequent failed cells can have their vcs released.
               log.error(e, "Failed to release vc proxy associated with failed cell {0}", failedCell);
            } finally {
               conversation.rollBackTransactionIfActive();
            }
         }
      }

      // Uses the vCenter list loaded before the loop, so it checks ownership and status for every
      // vCenter, including those just released.
      ensureValidStateOwnership(allvCenters);

      // Re-queried after the per-cell commits so that placement works from the stored state, which
      // includes any ownership cleared above.
      List<VirtualCenterModel> validVcList = vcDao.findAllValidVCenters();

      checkVcProxiesState(validVcList);
   }

   /*
    * This method releases ownership of any vCenters that are owned by a cell instance but are not in state READY.
    * It also checks if any vCenters are associated with cell instances that are no longer valid
    *
    * @param vcList - complete list of vCenters in the current database
    */
   private void ensureValidStateOwnership(List<VirtualCenterModel> vcList) {
      // Applies two release rules inside one transaction, then sends stop messages after the
      // commit. Example: with active instance ids {5, 7}, a READY vCenter owned by 9 is released
      // by the second rule, a non-READY vCenter owned by 5 is released by the first rule, and a
      // READY vCenter owned by 5 passes.
      Conversation conversation = ConversationFactory.getConversation();

      List<VirtualCenterModel> releasedVc = new ArrayList<VirtualCenterModel>();

      conversation.beginTransaction();
      try {
         //Get all the vcs which are associated with valid cell instances
         List<CellSpec> activeCells = cellManager.getActiveCells();
         // Sized to the number of active cells with load factor 1, so the set holds every instance
         // id without rehashing.
         Set<Integer> activeCellInstanceIds = new HashSet<Integer>(activeCells.size(), 1f);
         for (CellSpec cell : activeCells) {
            activeCellInstanceIds.add(cell.getCellInstanceId());
         }
         Map<BaseObjectId, VcenterRuntimeModel> vcRuntimeMap =
               vcDao.getVcRuntime(vcList);

         for (VirtualCenterModel vcModel : vcList) {

            // Runtime looked up by vCenter id in the map returned for the same list; the first
            // rule tests this runtime, while the second reads the runtime held on the model.
            VcenterRuntimeModel vcRuntime = vcRuntimeMap.get(vcModel.getId());
            if (vcModel.getStatus() != ResourceCreationStatus.READY &&
                  vcRuntime.getCellInstanceId() != 0) {

               log.info("VC {0} not in READY state found associated with possibly valid cell instance id. Releasing its ownership. VC Runtime = {1}",
                     vcModel, vcRuntime);

               // Release the ownership and record the vc to stop it later.
               releaseOwnershipImpl(vcRuntime);
               releasedVc.add(vcModel);

            } else if (vcModel.getVcenterRuntime().getCellInstanceId() != 0 &&
                  !activeCellInstanceIds.contains(vcModel.getVcenterRuntime().getCellInstanceId())) {

               log.info("VC {0} found associated with inactive cell instance id. Releasing its ownership. VC Runtime = {1}",
                     vcModel, vcRuntime);


               // Release the ownership and record the vc to stop it later.
               releaseOwnershipImpl(vcRuntime);
               releasedVc.add(vcModel);
            } else {
               log.trace("vc {0} passed the status/ownership check.", vcModel);
            }
         }

         conversation.commitTransaction();
         log.trace("transaction committed for vc ownership/state check.");
      } finally {
         conversation.rollBackTransactionIfActive();
      }

      // Runs after the commit, so ownership is already cleared when cells are told to stop. Each
      // stop goes to all cells in its own try block, so one failed send does not skip the rest.
      for (VirtualCenterModel vc : releasedVc) {
         try {
            VimProxyServiceActionMessage stopServiceActionMessage =
                  new VimProxyServiceActionMessage(vc.getId(), ServiceAction.Stop);
            log.info("sending stop signal to all cells for vc {0} as the state is not ready. This vc is not supposed to run on any cell.", vc);
            failoverMessageService.sendAll(stopServiceActionMessage);
         } catch (Exception e) {
            log.debug(e, "error stopping a possibly running vc with invalid state. Ignoring the exception");
         }
      }
   }
   /*
    * This method checks if any active vc proxy is running on the cell instance id of the failed cell
    * and releases ownership for such vc.
    *
    * @param cellModel failed cell
    * @param vcModelList complete list of all the vCenters in the database.
    */
   private void releaseVcProxyOwnershipForCell(FailedCellModel cellModel,
                                               List<VirtualCenterModel> vcModelList) {
      // Checked only when assertions are enabled; callers must already hold an active transaction,
      // because the runtime changes belong to it.
      assert ConversationFactory.isTransactionActive();

      // Matching is done on the failed instance id rather than the cell id, so only ownership
      // recorded under that particular failed instance is cleared.
      int failedCellInstanceId = cellModel.getFailedInstanceId();

      Map<BaseObjectId, VcenterRuntimeModel> vcModelMap =
            vcDao.getVcRuntime(vcModelList);

      // Iterates every runtime returned for the full vCenter list and releases those whose owner
      // is exactly the failed instance.
      for (VcenterRuntimeModel vcRuntime : vcModelMap.values()) {
         if (failedCellInstanceId == vcRuntime.getCellInstanceId()) {
            releaseOwnershipImpl(vcRuntime);
         } else {
            log.trace("Not releasing ownership for vc {0} as cell instance id is valid for current state.",
                  vcRuntime);
         }
      }
   }

   /*
    * Releases ownership of the vCenter.
    * @param vcRuntime
    */
   private void releaseOwnershipImpl(VcenterRuntimeModel vcRuntime) {
      // Protect against vc being managed by admin or unsupported.
      assert !VcListenerState.INVALID_SETTINGS.equals(vcRuntime.getListenerState());
      assert !VcListenerState.UNSUPPORTED.equals(vcRuntime.getListenerState());

      log.info("releasing ownership for vc {0} because either it was not in ready state or detected running on dead cell.",
            vcRuntime);

      // Disconnected
      vcRuntime.setCellInstanceId(0);
      // Setting the owner to instance id 0 means unowned, which makes the vCenter a start
      // candidate in getVcProxiesToStart. An ADMIN_DISCONNECTED state is left untouched so that
      // the administrator's disconnect survives the release; any other state becomes DISCONNECTED.
      if (vcRuntime.getListenerState() != VcListenerState.ADMIN_DISCONNECTED) {
         vcRuntime.setListenerState(VcListenerState.DISCONNECTED);
      }
   }

   private List<FailedCellModel> getRecentlyFailedCells() {
      HibernateFailedCellDaoImpl failedCellDao = new HibernateFailedCellDaoImpl();
      // Selects records by scheduled == false, not by failure time; doFailover flips the flag only
      // after lock recovery is scheduled successfully.
      return failedCellDao.findFailedCellByScheduledState(false);
   }

   private void startLockRecoveryService(FailedCellModel failedCell) {
      // Builds lock-recovery service data from the cell id and the failed instance id, then hands
      // it to startService, where an already existing job of the same name is left in place.
      FailoverServiceData serviceData =
            FailoverServiceHelper.makeLockRecoverySvcData(failedCell.getCellId(),
                  failedCell.getFailedInstanceId());

      startService(serviceData);
   }

   /**
    * This is to detect re-invocations of init method on an already
    * initialized class - typically during initwizard execution.
    */
   private boolean initialized = false;

   /** Runs the ActiveMQ monitor; null while the monitor is off. */
   private Timer activeMQMonitorTimer;

   @Override
   public synchronized void init() {
      minimumSinceLastFailureMsecs =
            configService.getLong("vcloud.failover.minimumSinceLastFailureMsecs");
      minimumSuccessCount = configService.getInteger("vcloud.failover.minimumSuccessCount");
      log.debug("Loaded failover params: minimumSinceLastFailureMsecs = {0}, minimumSuccessCount = {1}",
            minimumSinceLastFailureMsecs, minimumSuccessCount);

      if (initialized) {
         log.warn("Calling init() on an already initialized FailoverServiceManager bean. " +
               "This is fine during initwizard but should not be called during normal backend " +
               "startup");
         return;
      }

      log.info("Invoking Init()");

      vcDao = new HibernateVirtualCenterDaoImpl();
      log.info("Will use JMS scheduling.");

      // Registered before the coordinator is scheduled and before the monitor starts, so
      // service-action messages can be handled from then on.
      failoverMessageService.registerListener(this);

      startCoordinatorService();
      startActiveMQMonitor();

      initialized = true;
   }

   private void startCoordinatorService() {
      log.info("Scheduling coordinator service as part of startup.");
      // Goes through the generic startService path; if a job with the coordinator's name already
      // exists, it is logged and kept rather than replaced.
      FailoverServiceData coordinatorServiceData =
            FailoverServiceHelper.makeCoordinatorSvcData(COORDINATOR_REPEAT_INTERVAL_MS);

      startService(coordinatorServiceData);
   }

   private void startActiveMQMonitor() {
      long checkDelayMs = DbConfig.Monitoring.getActiveMQMonitorCheckDelayMs();
      // A delay of zero or less disables the monitor entirely, leaving the timer field null.
      if (checkDelayMs <= 0) {
         log.info("ActiveMQ monitor is disabled.");
         return;
      }
      long messageTimeout = DbConfig.Monitoring.getActiveMQMonitorMessageTimeoutMs();
      log.info("Starting ActiveMQ monitor. Will check state every {0}ms. Message timeout is {1}ms",
            checkDelayMs, messageTimeout);

      // java.util.Timer with a non-daemon thread: the task runs immediately (delay 0) and then
      // every checkDelayMs until destroy cancels the timer.
      activeMQMonitorTimer = new Timer("activemq-monitor-timer");
      ActiveMQMonitorTimerTask monitorTask =
            new ActiveMQMonitorTimerTask(failoverMessageService, cellManager, messageTimeout);
      // The monitor task is registered as a second listener on the same message service, so it
      // receives messages alongside this manager.
      failoverMessageService.registerListener(monitorTask);

      activeMQMonitorTimer.schedule(monitorTask, 0, checkDelayMs);
   }

   /** Stops the ActiveMQ monitor when the context closes. */
   public void destroy() {
      // The timer is null when the monitor was disabled or init never ran; cancel stops future
      // runs of the task.
      if (activeMQMonitorTimer != null) {
         activeMQMonitorTimer.cancel();
      }
   }

   @Override
   public void registerServiceExecution(AbstractFailoverServiceJob svcJob) {
   }

   @Override
   public void startService(FailoverServiceData serviceData) {
      // Proxy services do not go through Quartz: they are started synchronously by message to a
      // chosen cell, and that path throws if no cell can take the proxy.
      if (serviceData.getServiceType() == FailoverServiceType.VimListenerProxy) {
         BaseObjectId vcId = ((VimProxyServiceData) serviceData).getVCenterId();
         this.startVIMProxyServicesNew(vcId);
         return;
      }

      try {
         log.info("Scheduling service {0}", serviceData);
         SimpleTrigger trigger = createTrigger(serviceData);
         JobDetail jobDetail = createJobDetail(serviceData);
         // Copies the service parameters into the job's data map, where the Quartz job instance
         // can read them when it fires.
         jobDetail.getJobDataMap().putAll(serviceData.getServiceDataMap());

         scheduler.scheduleJob(jobDetail, trigger);
         log.info("Service {0} scheduled for execution.", serviceData);
      } catch (ObjectAlreadyExistsException e) {
         //not a big deal if service already exists
         log.info("Service {0} already scheduled.", serviceData);
      } catch (SchedulerException e) {
         throw new FailoverServiceException(e);
      }
   }

   private SimpleTrigger createTrigger(FailoverServiceData serviceData) {
      // End time null means no end. The repeat count is set only for indefinite services;
      // otherwise it stays at SimpleTrigger's default of 0, so the trigger fires once. The smart
      // misfire policy lets Quartz choose how to handle firings missed while the scheduler was
      // down.
      SimpleTrigger trigger = new SimpleTrigger();
      trigger.setName(serviceData.getTriggerName());
      trigger.setStartTime(serviceData.getStartTime());
      trigger.setEndTime(null);
      trigger.setMisfireInstruction(SimpleTrigger.MISFIRE_INSTRUCTION_SMART_POLICY);
      if (serviceData.isRepeatIndefinitely()) {
         trigger.setRepeatCount(SimpleTrigger.REPEAT_INDEFINITELY);
      }
      trigger.setRepeatInterval(serviceData.getRepeatInterval());

      return trigger;
   }

   private JobDetail createJobDetail(FailoverServiceData serviceData) {
      // Quartz flags: non-volatile keeps the job in a persistent job store, non-durable removes it
      // once no triggers remain, and the recovery flag from the service data asks Quartz to re-run
      // it if the scheduler died during execution.
      boolean volatility = false;
      boolean durability = false;
      boolean recoverability = serviceData.isRecoverable();
      return new JobDetail(serviceData.getJobName(),
            serviceData.getJobGroup(), serviceData.getJobClass(), volatility, durability,
            recoverability);
   }

   @Override
   public void stopService(FailoverServiceData serviceData) {
      // Proxy services are stopped by a synchronous message to the owning cell; this is a no-op
      // when the vCenter has no owner.
      if (serviceData.getServiceType() == FailoverServiceType.VimListenerProxy) {
         BaseObjectId vcId = ((VimProxyServiceData) serviceData).getVCenterId();
         this.stopVIMProxyServicesNew(vcId);
         return;
      }

      try {
         // The job is deleted first so that no new firings start, and the running instance is
         // interrupted afterwards; failures in either step are logged and rethrown wrapped.
         log.info("Invoking stop on service {0}", serviceData);

         //first delete the job
         scheduler.deleteJob(serviceData.getJobName(), serviceData.getJobGroup());
         log.info("Service {0} unscheduled via scheduler. Now interrupting the service for " +
               "termination...", serviceData);

         //now ask the job to stop
         scheduler.interrupt(serviceData.getJobName(), serviceData.getJobGroup());
      } catch (SchedulerException e) {
         log.error(e, "Cannot unschedule service: {0}", serviceData);
         throw new FailoverServiceException("Stopping service failed.", e);
      }
   }

   @Override
   public void unregisterServiceExecution(AbstractFailoverServiceJob svcJob) {
   }

   @Override
   public String getIdentifier() {
      return FailoverServiceManagerImpl.class.getName();
   }

   @Override
   public void onMessage(IMessage msg) {
      // Payloads that are not service actions are ignored without a reply.
      Serializable payload = msg.getPayload();
      if (!(payload instanceof ServiceActionMessage)) {
         return;
      }
      ServiceActionMessage action = (ServiceActionMessage) payload;
      log.info("received service action {0} from cell instance id {1}", action, msg.getSourceInstanceId());
      VimProxyServiceActionResponse response =
            new VimProxyServiceActionResponse();
      // The result starts as FALSE and becomes TRUE only when the local start or stop returns
      // normally. A reply is sent for both Start and Stop, so a sender waiting in
      // sendAndWaitForReply gets an answer instead of timing out; other actions get no reply.
      response.setResult(Boolean.FALSE);
      switch (action.getServiceAction()) {
         case Start:
            try {
               startSvc(action);
               response.setResult(Boolean.TRUE);
            } catch (Exception e) {
               log.error(e, "Exception while executing service action {0}", action);
            }
            failoverMessageService.reply(response, msg);
            break;
         case Stop:
            try {
               stopSvc(action);
               response.setResult(Boolean.TRUE);
            } catch (Exception e) {
               log.error(e, "Exception while executing service action {0}", action);
            }
            failoverMessageService.reply(response, msg);
            break;
      }
   }

   private void startSvc(ServiceActionMessage action) {
      // Only VimListenerProxy services can be started here; any other type throws, and onMessage
      // turns that into a FALSE reply.
      switch (action.getServiceData().getServiceType()) {
         case VimListenerProxy: {
            VimProxyServiceData svcData = (VimProxyServiceData) action.getServiceData();
            BaseObjectId vcId = svcData.getVCenterId();
            vimProxyService.start(vcId);
            return;
         }
         default:
            log.error("Invalid service type {0} was requested to start", action.getServiceData().getServiceType());
            throw new IllegalArgumentException("action");
      }
   }

   private void stopSvc(ServiceActionMessage action) {
      // Mirror of startSvc for stopping: the vCenter id is taken from the proxy service data and
      // passed to the proxy service, and other service types throw.
      switch (action.getServiceData().getServiceType()) {
         case VimListenerProxy: {
            VimProxyServiceData svcData = (VimProxyServiceData) action.getServiceData();
            BaseObjectId vcId = svcData.getVCenterId();
            vimProxyService.stop(vcId);
            return;
         }
         default:
            log.error("Invalid service type {0} was requested to stop", action.getServiceData().getServiceType());
            throw new IllegalArgumentException("action");
      }
   }

   /**
    * Gets (filters out) vcProxies that need to be started by the coordinator
    * service.
    * @param validVcModels The list of valid vc models
    */

   private List<BaseObjectId> getVcProxiesToStart(List<VirtualCenterModel> validVcModels) {
      // Example: a READY vCenter with owner 0 and state DISCONNECTED is selected; one that is
      // ADMIN_DISCONNECTED, still being created (status not READY), or owned by instance 5 is not.
      List<BaseObjectId> vcIdsToStart = new ArrayList<BaseObjectId>();

      for (VirtualCenterModel vcModel : validVcModels) {
         // For the scheduling candidate to start:
         // a) It should not be admin disconnected.
         // b) Its status should be READY. (Since an API could be in progress)
         // c) It should not have any cell instance associated with it.
         if (vcModel.getVcenterRuntime().getListenerState() != VcListenerState.ADMIN_DISCONNECTED &&
               vcModel.getStatus() == ResourceCreationStatus.READY &&
               vcModel.getVcenterRuntime().getCellInstanceId() == 0) {

            vcIdsToStart.add(vcModel.getId());

            log.trace("selected vc {0} as a candidate that needs to be started. Its status is " +
                  "READY and has no cell instance id.", vcModel);
         }
      }

      return vcIdsToStart;
   }


   private void checkVcProxiesState(List<VirtualCenterModel> validVcModels) {
      log.trace("checking for VC proxies running on dead cells");

      // Candidates and active cells are gathered first; the run returns early when there is
      // nothing to start or no active cell to start it on.
      List<BaseObjectId> vcIdsToStart = getVcProxiesToStart(validVcModels);

      List<CellSpec> activeCells = cellManager.getActiveCells();

      if (vcIdsToStart.size() == 0) {
         log.trace("No VC proxies need to be restarted.");
         return;
      }

      if (activeCells.size() == 0) {
         log.error("Unable to find any available cell. Not scheduling any proxy");
         // TODO : Throw Internal Exception???
         return;
      }

      log.debug("Found {0} VC proxies that need to be started on {1} available candidate cells.", vcIdsToStart.size(), activeCells.size());

      List<Recommendation> recommendationList = generateRecommendations(vcIdsToStart, activeCells, validVcModels);

      if (recommendationList.size() == 0) {
         log.debug("No recommendations were generated, returning");
         return;
      }

      log.debug("generated {0} recommendations for VC execution", recommendationList.size());

      // With a single active cell only one recommendation runs per coordinator pass, whatever the
      // configured limit. With more cells, the configured limit applies: zero disables execution,
      // and a negative value removes the cap, because trimming happens only when the limit is
      // positive.
      int batchRecommendationExecutionSize = 1;
      if (activeCells.size() > 1) {
         batchRecommendationExecutionSize = DbConfig.Failover.getMaxRecommedationsPerRun();
      }

      //zero means recommendations are turned off
      if (batchRecommendationExecutionSize == 0) {
         log.warn("Recommendation execution is disabled. No VC proxies will be started");
      } else {
         if (batchRecommendationExecutionSize > 0 &&
               recommendationList.size() > batchRecommendationExecutionSize) {
            // Example: ten recommendations, three active cells and a limit of 4 leave the first
            // four; the other six are not sent in this run.
            recommendationList =
                  recommendationList.subList(0, batchRecommendationExecutionSize);
         }

         log.debug("will execute {0} recommendations in this coordinator run.",
               recommendationList.size());
         executeRecommendations(recommendationList);
      }
   }

   //Starts a vc proxy on the least loaded active cell and waits for the result.
   private void startVIMProxyServicesNew(BaseObjectId vcId) {
      log.info("starting VC proxy {0}", vcId);

      // Loads all valid vCenters so that placement counts the current load on each cell, then
      // reuses generateRecommendations with this single vCenter as the only candidate.
      List<VirtualCenterModel> validVcModels = vcDao.findAllValidVCenters();

      List<BaseObjectId> vcIdToStart = Collections.singletonList(vcId);
      List<CellSpec> activeCells = cellManager.getActiveCells();
      if (activeCells.size() == 0) {
         log.error("Unable to find any available cell. Not scheduling any proxy");
         throw new LMInternalException("Unable to find any available cell to start this listener");
      }

      //todo - move this logic from here and coordinator into one reusable method
      List<Recommendation> recommendationList = generateRecommendations(vcIdToStart, activeCells, validVcModels);

      // No recommendation means every active cell has reached its maximum proxy count.
      if (recommendationList.size() == 0) {
         throw new LMException("FailoverServiceManagerImpl.1", FailoverServiceManagerImpl.class);
      }
      long timeout = DbConfig.Failover.getMessageWaitTimeoutMs();

      // Waits up to the configured message timeout for the target cell's reply; a FALSE reply
      // raises an LMException inside executeRecommendation, and a timeout becomes an LMException
      // here.
      Recommendation recommendation = recommendationList.get(0);
      try {
         executeRecommendation(recommendation, true, timeout);
      } catch (TimeoutException e) {
         log.warn("Timed out while trying to execute recommendation {0}", recommendation);
         throw new LMException("FailoverServiceManagerImpl.3", FailoverServiceManagerImpl.class);
      }
   }

   //Stops a running vc proxy on the cell that owns it and waits for the result.
   private void stopVIMProxyServicesNew(BaseObjectId vcId) {
      // Reads the current owner instance id; 0 means no cell owns the proxy, so there is nothing
      // to stop and the method returns.
      VirtualCenterModel vcModel = vcDao.get(vcId);
      int owningCellInstanceId = vcModel.getVcenterRuntime().getCellInstanceId();

      if (owningCellInstanceId == 0) {
         log.warn("Tried to stop vc proxy {0} which is not associated with any cell ignoring.", vcId);
         return;
      }

      // The owner id is resolved to a cell record, and the stop is sent to that cell's instance id
      // with a wait for its reply.
      CellSpec cellSpec = cellManager.findCellByInstanceId(owningCellInstanceId);

      if (cellSpec == null) {
         log.error("Cell instance id {0} not found in database while trying to stop vc proxy {1}",
               owningCellInstanceId, vcId);
         throw new LMException("FailoverServiceManagerImpl.2", FailoverServiceManagerImpl.class);
      }

      Recommendation recommendation = new Recommendation(vcId, RecommendationType.STOP);
      recommendation.setTargetCellInstanceId(cellSpec.getCellInstanceId());

      long timeout = DbConfig.Failover.getMessageWaitTimeoutMs();
      try {
         executeRecommendation(recommendation, true, timeout);
      } catch (TimeoutException e) {
         log.warn("Timed out while trying to execute recommendation {0}", recommendation);
         throw new LMException("FailoverServiceManagerImpl.4", FailoverServiceManagerImpl.class);
      }
   }

   private void executeRecommendation(Recommendation recommendation, boolean waitForCompletion,
                                      long timeoutMs) throws TimeoutException {
      // Sends the message either fire-and-forget or with a wait. In the waiting path the reply is
      // cast to VimProxyServiceActionResponse, a FALSE result raises LMException, and a
      // TimeoutException from the message service propagates to the caller.
      switch (recommendation.getRecommendationType()) {
         case START: {
            log.info("Starting vc id {0} on cell instance id {1}",
                  recommendation.getVcId(), recommendation.getTargetCellInstanceId());
            VimProxyServiceActionMessage startServiceActionMessage =
                  new VimProxyServiceActionMessage(recommendation.getVcId(), ServiceAction.Start);
            if (waitForCompletion) {
               VimProxyServiceActionResponse response =
                     (VimProxyServiceActionResponse) this.failoverMessageService.sendAndWaitForReply(
                           startServiceActionMessage, recommendation.getTargetCellInstanceId(),
                           timeoutMs);
               Boolean started = response.getResult();

               if (started) {
                  log.info("cell instance id {0} successfully started vc proxy for vc {1}",
                        recommendation.getTargetCellInstanceId(), recommendation.getVcId());
               } else {
                  log.error("cell {0} couldn''t start vc proxy for vc {1}, will schedule it in " +
                        "the next run", recommendation.getTargetCellInstanceId(),
                        recommendation.getVcId());
                  throw new LMException("FailoverServiceManagerImpl.0",
                        FailoverServiceManagerImpl.class);
               }
            } else {
               // No reply is awaited, so a start that fails on the target cell is not seen here;
               // the vCenter stays a candidate only if its owner is still 0 on the next
               // coordinator run.
               this.failoverMessageService.send(startServiceActionMessage,
                     recommendation.getTargetCellInstanceId());
            }
            break;
         }
         case STOP: {
            log.info("Stopping vc id {0} on cell id {1}",
                  recommendation.getVcId(), recommendation.getTargetCellInstanceId());
            VimProxyServiceActionMessage stopServiceActionMessage =
                  new VimProxyServiceActionMessage(recommendation.getVcId(), ServiceAction.Stop);
            if (waitForCompletion) {
               VimProxyServiceActionResponse response =
                     (VimProxyServiceActionResponse) this.failoverMessageService.sendAndWaitForReply(
                           stopServiceActionMessage, recommendation.getTargetCellInstanceId(),
                           timeoutMs);
               Boolean stopped = response.getResult();

               if (stopped) {
                  log.info("cell instance id {0} successfully stopped vc proxy for vc {1}",
                        recommendation.getTargetCellInstanceId(), recommendation.getVcId());
               } else {
                  log.error("cell instance id {0} couldn''t stop vc proxy for vc {1}, will schedule it in the next run",
                        recommendation.getTargetCellInstanceId(), recommendation.getVcId());
                  throw new LMException("FailoverServiceManagerImpl.6",
                        FailoverServiceManagerImpl.class);
               }
            } else {
               this.failoverMessageService.send(stopServiceActionMessage,
                     recommendation.getTargetCellInstanceId());
            }
         }
      }
   }

   private void executeRecommendations(List<Recommendation> recommendations) {
      // The inter-recommendation delay is read once per run. Each recommendation is sent without
      // waiting, and any exception is logged while the loop continues. An interrupt during the
      // sleep ends the loop, so the remaining recommendations are not sent in this run.
      long DelayBetweenRecommendationExecutionMs = DbConfig.Failover.getDelayBetweenRecommendationExecutionMs();
      for (Recommendation recommendation : recommendations) {
         try {
            executeRecommendation(recommendation, false, 0);
         } catch (TimeoutException e) {
            log.warn("Timed out while waiting for recommendation {0} to execute. Will re-try in next coordinator run.",
                  recommendation);
         } catch (Exception e) {
            log.error(e, "Exception caught while executing recommendation {0}. Skipping this recommendation.",
                  recommendation);
         }
         if (DelayBetweenRecommendationExecutionMs <= 0) {
            continue;
         }
         try {
            log.debug("Sleeping for {0}ms before running the next recommendation", DelayBetweenRecommendationExecutionMs);
            Thread.sleep(DelayBetweenRecommendationExecutionMs);
         } catch (InterruptedException e) {
            log.warn(e, "Interrupted while sleeping between recommendation execution.");
            break;
         }
      }
   }

   private List<VirtualCenterModel> filterByCellInstanceId(List<VirtualCenterModel> vcList,
         int cellInstanceId) {
      // Instance id 0 means unowned, so callers pass only real cell instance ids.
      assert (cellInstanceId != 0);

      List<VirtualCenterModel> result = new LinkedList<VirtualCenterModel>();
      for (VirtualCenterModel vcModel : vcList) {
         if (cellInstanceId == vcModel.getVcenterRuntime().getCellInstanceId()) {
            result.add(vcModel);
         }
      }
      return result;
   }
   /*
    * This method generates the list of recommendations of VC proxies that need to be started on a cell
    * instance id depending on the current load on the cell instance id and how many vc proxies the cell
    * instance id can support.
    *
    * @param vcIds List of all the vcs that need to be started on a cell instance id.
    * @param activeCells List of all the active cells.
    * @param validVcModels List of all the valid vcs, used to count the vcs currently running on each cell instance id
    *
    * @return List of all the recommendations of VCs that need to be started on cell ids.
    */
   private List<Recommendation> generateRecommendations(List<BaseObjectId> vcIds,
      List<CellSpec> activeCells,
      List<VirtualCenterModel> validVcModels) {
      // Compute a list of cells and how many vcs are currently running on them
      List<CellWeight> cellWeights = new ArrayList<CellWeight>(activeCells.size());
      for (CellSpec cellSpec : activeCells) {

         // Counts the valid vCenters currently owned by this cell's instance; the count is both
         // the starting weight and the starting proxy count.
         List<VirtualCenterModel> vcsOnThisCell = filterByCellInstanceId(validVcModels, cellSpec.getCellInstanceId());

         CellWeight weight =
               new CellWeight(BaseObjectId.from(cellSpec.getCellId()), cellSpec.getCellInstanceId(),
               vcsOnThisCell.size(), cellSpec.getMaxVcProxies());

         cellWeights.add(weight);
      }

      List<Recommendation> recommendationList = new ArrayList<Recommendation>(vcIds.size());
      // Example: cell A (instance 5) owns 2 proxies with a maximum of 3, and cell B (instance 7)
      // owns 0 with a negative maximum, meaning unlimited. Candidate v1 goes to B (weight 0
      // becomes 1), and v2 goes to B (1 < 2, weight becomes 2). For v3 both weights are 2, so the
      // lower cell id wins. If A is chosen it reaches 3 and is filtered out for later candidates.
      for (BaseObjectId vcId : vcIds) {

         // Re-filtered on every candidate because the previous placement may have filled a cell.
         // When no cell has room the loop stops, returning fewer recommendations than candidates.
         cellWeights = filterOutFullCells(cellWeights);
         if (cellWeights.size() == 0) {
            log.error("No enough capacity to schedule remaining vc proxies");
            break;
         }
         Recommendation recommendation = findRecommendation(vcId, cellWeights);
         recommendationList.add(recommendation);
      }
      return recommendationList;
   }

   private List<CellWeight> filterOutFullCells(List<CellWeight> cellWeights) {
      // Returns a new list, but the CellWeight objects in it are shared with the input, so later
      // increments are seen by every holder.
      List<CellWeight> result = new ArrayList<CellWeight>();
      for (CellWeight cellWeight : cellWeights) {
         if (cellWeight.canIncrementVcProxyCount()) {
            result.add(cellWeight);
         }
      }
      return result;
   }

   private Recommendation findRecommendation(BaseObjectId vcId, List<CellWeight> cellWeights) {
      // Sorts the given list in place, ascending by weight and then by cell id, takes the first
      // entry, and increments its count so the next candidate sees the added load.
      assert cellWeights.size() > 0;

      Recommendation recommendation = new Recommendation(vcId, RecommendationType.START);
      Collections.sort(cellWeights);
      CellWeight candidate = cellWeights.get(0); //take the least loaded cell
      recommendation.setTargetCellInstanceId(candidate.getCellInstanceId());
      candidate.incrementVcProxyCount();
      return recommendation;
   }

   /**
    * Tracks a cell's current proxy count and the weight used for ordering; both start from the
    * cell's current proxy count and rise together by one on each increment.
    */
   private static class CellWeight implements Comparable<CellWeight> {
      private final BaseObjectId cellId;
      private int weight;
      private final int cellInstanceId;
      private int vcProxiesCount;
      private final int maxVcProxiesCount;

      public CellWeight(BaseObjectId cellId, int cellInstanceId, int currentVcProxyCount,
                        int maxVcProxyCount) {
         this.cellId = cellId;
         this.cellInstanceId = cellInstanceId;
         this.vcProxiesCount = currentVcProxyCount;
         this.maxVcProxiesCount = maxVcProxyCount;
         this.weight = currentVcProxyCount;
      }

      public int getCellInstanceId() {
         return cellInstanceId;
      }

      /**
       * Gets the current weight of the cell.
       */
      public int getWeight() {
         return weight;
      }

      private void addWeight(int value) {
         weight += value;
      }

      /**
       * A negative maximum means no limit. Otherwise, for example, a maximum of 3 with 3 proxies
       * returns false, and a maximum of 0 never accepts a proxy.
       */
      public boolean canIncrementVcProxyCount() {
         if (maxVcProxiesCount < 0) {
            return true;
         }
         return vcProxiesCount < maxVcProxiesCount;
      }

      public void incrementVcProxyCount() {
         // Increments are allowed only while there is capacity; findRecommendation relies on
         // filterOutFullCells having already dropped full cells.
         if (!canIncrementVcProxyCount()) {
            throw new IllegalStateException("canIncrementVcProxyCount must be called before calling incrementVcProxyCount");
         }
         vcProxiesCount++;
         addWeight(1);
      }

      @Override
      public int compareTo(CellWeight other) {
         if (this.getWeight() > other.getWeight()) {
            return 1;
         } else if (this.getWeight() < other.getWeight()) {
            return -1;
         } else {
            //NOTE sorting by cell id is arbitrary, but it will
            //play out the same way every time it is called,
            //if the weights are the same.
            return this.cellId.compareTo(other.cellId);
         }
      }
   }

   /**
    * A start or stop request for one vCenter aimed at one cell instance. The target is null until
    * set; findRecommendation builds START entries and stopVIMProxyServicesNew builds STOP entries.
    */
   private static class Recommendation {
      private final BaseObjectId vcId;
      private Integer targetCellInstanceId = null;
      private final RecommendationType recommendationType;

      public Recommendation(BaseObjectId vcId, RecommendationType recommendationType) {
         this.vcId = vcId;
         this.recommendationType = recommendationType;
      }

      public BaseObjectId getVcId() {
         return vcId;
      }

      public void setTargetCellInstanceId(int cellInstanceId) {
         this.targetCellInstanceId = cellInstanceId;
      }

      public Integer getTargetCellInstanceId() {
         return targetCellInstanceId;
      }

      public RecommendationType getRecommendationType() {
         return recommendationType;
      }

      @Override
      public String toString() {
         return String.format(
               "Recommendation [recommendationType=%s, targetCellInstanceId=%d, vcId=%s]",
               recommendationType, targetCellInstanceId, vcId);
      }
   }

   private enum RecommendationType {
      START, STOP;
   }

   private void postCellEvent(CellEventBuilder cellEventBuilder, String eventType, CellSpec cellSpec, boolean success) {
      Event event = null;
      // Builds an event of the given type with the cell as source and the success flag as status.
      // A dispatch failure is only logged, so the failover loop in doFailover continues with its
      // release step.
      event = cellEventBuilder.eventOfType(eventType).fromSource(cellSpec).withStatus(success).build();
      try {
         EventHelper.getInstance().postTransactionalEvent(event);
         log.trace("Cell related event dispatched {0} ", event.toString());
      } catch (EventDispatchException e) {
         log.error(e, "Could not dispatch event {0}", event);
      }
   }
}
