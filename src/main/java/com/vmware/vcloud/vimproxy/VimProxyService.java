/*
 * Open listeners live in an in-memory map keyed by vCenter id, while ownership and listener state
 * live in the stored runtime record, so the two must be kept in step. start and stop run startImpl
 * and stopImpl through ConversationContextExecutor. Both impl methods are synchronized on this
 * instance, so a start and a stop never interleave on one cell.
 */
package com.vmware.vcloud.vimproxy;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.vmware.vcloud.common.RunnableContext;
import com.vmware.vcloud.common.cell.CellManager;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.VcListenerState;
import com.vmware.vcloud.common.model.VcenterRuntimeModel;
import com.vmware.vcloud.common.model.VirtualCenterModel;
import com.vmware.vcloud.common.persist.Conversation;
import com.vmware.vcloud.common.persist.ConversationContextExecutor;
import com.vmware.vcloud.common.persist.ConversationFactory;
import com.vmware.vcloud.common.persist.dao.HibernateVirtualCenterDaoImpl;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;
import com.vmware.vcloud.stub.vcenter.VcenterStandIn;

/**
 * Holds this cell's listeners on vCenter servers, declared as Spring bean "vimProxyService" with
 * property cellManager. start() opens the listener and records this cell as the vCenter's owner
 * (listener state CONNECTED); it refuses a vCenter another cell owns or that may not be listened
 * to. stop() closes the listener and, if this cell owns the vCenter, releases it (DISCONNECTED,
 * unless the administrator disconnected it). Each call runs in a transaction of its own.
 */
public class VimProxyService {

   private static final Logger log = LoggerHelper.getLogger(VimProxyService.class);

   private CellManager cellManager;

   /**
    * Holds only this cell's open listeners; although the map is concurrent, every write to it
    * happens inside the synchronized impl methods.
    */
   private final Map<BaseObjectId, VcenterStandIn.Listener> listeners =
         new ConcurrentHashMap<BaseObjectId, VcenterStandIn.Listener>();

   public void setCellManager(CellManager cellManager) {
      this.cellManager = cellManager;
   }

   public void start(final BaseObjectId vcId) {
      ConversationContextExecutor.execute(new RunnableContext<Void>() {
         @Override
         public Void run() {
            startImpl(vcId);
            return null;
         }
      });
   }

   public void stop(final BaseObjectId vcId) {
      ConversationContextExecutor.execute(new RunnableContext<Void>() {
         @Override
         public Void run() {
            stopImpl(vcId);
            return null;
         }
      });
   }

   /**
    * The listener is opened before the commit but put into the map only after the commit succeeds.
    * If loading, a check, connecting or committing throws, the finally block rolls back and closes
    * any listener opened here, so a failure leaves neither a stray listener nor a changed record.
    */
   private synchronized void startImpl(BaseObjectId vcId) {
      int myInstanceId = cellManager.getCurrentCellInstanceId();
      Conversation conversation = ConversationFactory.getConversation();
      VcenterStandIn.Listener opened = null;
      conversation.beginTransaction();
      try {
         VirtualCenterModel vc = load(vcId);
         VcenterRuntimeModel runtime = vc.getVcenterRuntime();
         VcListenerState state = runtime.getListenerState();
         if (state == VcListenerState.INVALID_SETTINGS || state == VcListenerState.UNSUPPORTED
               || state == VcListenerState.ADMIN_DISCONNECTED) {
            throw new IllegalStateException("vCenter " + vcId + " may not be listened to: " + state);
         }
         // Zero means no owner: cell 3 may take a vCenter whose owner id is 0 or 3, but not one
         // owned by cell 5.
         if (runtime.getCellInstanceId() != 0 && runtime.getCellInstanceId() != myInstanceId) {
            throw new IllegalStateException("vCenter " + vcId + " is owned by cell instance "
                  + runtime.getCellInstanceId());
         }
         // Starting again on the owning cell reuses the open listener and only rewrites the
         // record.
         if (!listeners.containsKey(vcId)) {
            opened = VcenterStandIn.connect(vc.getUrl());
         }
         runtime.setCellInstanceId(myInstanceId);
         runtime.setListenerState(VcListenerState.CONNECTED);
         conversation.commitTransaction();
         if (opened != null) {
            listeners.put(vcId, opened);
            // Cleared so the finally block does not close the listener the map now holds.
            opened = null;
         }
         log.info("Listening to vCenter {0} on cell instance {1}", vcId, myInstanceId);
      } finally {
         conversation.rollBackTransactionIfActive();
         if (opened != null) {
            opened.close();
         }
      }
   }

   private synchronized void stopImpl(BaseObjectId vcId) {
      int myInstanceId = cellManager.getCurrentCellInstanceId();
      // The listener is closed and forgotten before the transaction starts, so it is gone even
      // when the record cannot be loaded or committed.
      VcenterStandIn.Listener listener = listeners.remove(vcId);
      if (listener != null) {
         listener.close();
      }
      Conversation conversation = ConversationFactory.getConversation();
      conversation.beginTransaction();
      try {
         VcenterRuntimeModel runtime = load(vcId).getVcenterRuntime();
         // A record owned by another cell, or by none, is left unchanged, so one cell's stop never
         // releases another cell's vCenter.
         if (runtime.getCellInstanceId() == myInstanceId) {
            runtime.setCellInstanceId(0);
            // An administrator's disconnect outlives a stop, so a later start still refuses this
            // vCenter.
            if (runtime.getListenerState() != VcListenerState.ADMIN_DISCONNECTED) {
               runtime.setListenerState(VcListenerState.DISCONNECTED);
            }
         }
         conversation.commitTransaction();
         log.info("Stopped listening to vCenter {0} on cell instance {1}", vcId, myInstanceId);
      } finally {
         conversation.rollBackTransactionIfActive();
      }
   }

   /** The vCenter as stored now. */
   private VirtualCenterModel load(BaseObjectId vcId) {
      // A new DAO is made on each call; a failed refresh is treated the same as a missing row.
      HibernateVirtualCenterDaoImpl vcDao = new HibernateVirtualCenterDaoImpl();
      VirtualCenterModel vc = vcDao.get(vcId);
      if (vc == null || !vcDao.refresh(vc)) {
         throw new IllegalArgumentException("No vCenter with id " + vcId);
      }
      return vc;
   }
}
