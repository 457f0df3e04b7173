/*
 * Registers the running cell in the cells table and answers cell queries. init() retries
 * register() in isolated conversations until the insert wins the instance-id constraint;
 * register() either frees a configured instance id or takes the highest plus one, then inserts the
 * row and commits. The read methods share read(), which wraps each query in its own conversation
 * and transaction and converts rows with toSpec().
 */
package com.vmware.vcloud.common.cell;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.hibernate.exception.ConstraintViolationException;

import com.vmware.vcloud.api.presentation.entity.system.CellSpec;
import com.vmware.vcloud.common.RunnableContext;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.CellModel;
import com.vmware.vcloud.common.persist.Conversation;
import com.vmware.vcloud.common.persist.ConversationFactory;
import com.vmware.vcloud.common.persist.dao.HibernateCellDaoImpl;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;
import com.vmware.vcloud.product.ProductInfo;

/**
 * This cell (one running server of the installation), declared as Spring bean "cellManager" with
 * init-method "init". Each start is one run of the cell: it gets a new id and uuid, and init()
 * registers it in the cells table, active, with the next free instance id (the highest registered
 * plus one) unless an instance id is configured; a configured instance id replaces the row an
 * earlier run left under it. HeartbeatService then keeps the row's heartbeat current. The name is
 * the host name unless configured. Also answers the cells of the installation as read from the
 * table, and hands out the product information of the cell.
 */
public class CellManager {

   private static final Logger log = LoggerHelper.getLogger(CellManager.class);

   /**
    * Four retries at most: attempts 1 to 4 go again after a conflict, and the fifth conflict is
    * thrown.
    */
   private static final int REGISTRATION_ATTEMPTS = 5;

   /**
    * Fixed when the bean is built, so each start is a new run with a new id and uuid.
    */
   private final BaseObjectId cellId = BaseObjectId.generate();
   private final String cellUuid = UUID.randomUUID().toString();
   /**
    * Until init() runs this is 1 or the configured value; register() overwrites it when none is
    * configured.
    */
   private int instanceId = 1;
   private boolean instanceIdConfigured;
   private String cellName;
   private String primaryIp;
   /**
    * Written into the cell row as it stands.
    */
   private int maxVcProxies = -1;
   private ProductInfo productInfo;

   public void setCellName(String cellName) {
      this.cellName = cellName;
   }

   /**
    * Any value, 1 included, marks the id as configured, so register() replaces rather than
    * allocates.
    */
   public void setInstanceId(int instanceId) {
      this.instanceId = instanceId;
      this.instanceIdConfigured = true;
   }

   public void setProductInfo(ProductInfo productInfo) {
      this.productInfo = productInfo;
   }

   /**
    * Registers this run in the cells table. Two cells starting together may pick the same
    * instance id; the loser of the unique constraint tries again with the next one.
    */
   public void init() {
      for (int attempt = 1; ; attempt++) {
         try {
            // Each attempt gets a fresh conversation, so the session of a failed attempt is not
            // reused.
            ConversationFactory.executeIsolated(new RunnableContext<Void>() {
               @Override
               public Void run() {
                  register();
                  return null;
               }
            });
            break;
         } catch (ConstraintViolationException e) {
            // A configured id is never retried, since the next attempt would claim the same id
            // again.
            if (instanceIdConfigured || attempt >= REGISTRATION_ATTEMPTS) {
               throw e;
            }
            log.debug("Instance id {0} was taken meanwhile, trying again", instanceId);
         }
      }
      log.info("Cell {0} registered: id {1}, uuid {2}, instance id {3}", getCurrentCellName(),
            cellId, cellUuid, instanceId);
   }

   private void register() {
      Conversation conversation = ConversationFactory.getConversation();
      conversation.beginTransaction();
      try {
         HibernateCellDaoImpl cellDao = new HibernateCellDaoImpl();
         if (instanceIdConfigured) {
            CellModel earlier = cellDao.findCellByInstanceId(instanceId);
            if (earlier != null) {
               log.info("Replacing the registration of an earlier run with instance id {0}: {1}",
                     instanceId, earlier);
               cellDao.delete(earlier);
               // Hibernate runs pending inserts before deletes at flush, so without this flush the
               // new row's insert would meet the old row still holding the instance id.
               conversation.flush();
            }
         } else {
            // With instance ids 1, 2 and 4 registered this picks 5; gaps are not reused.
            instanceId = cellDao.findMaxInstanceId() + 1;
         }
         CellModel cell = new CellModel();
         cell.setCellId(cellId);
         cell.setUuid(cellUuid);
         cell.setName(getCurrentCellName());
         cell.setPrimaryIp(getPrimaryIp());
         cell.setInstanceId(instanceId);
         cell.setIsActive(true);
         cell.setHeartbeat(new Date());
         cell.setMaxVcProxies(maxVcProxies);
         cellDao.insert(cell);
         // Flushed first so the row exists in the database before updateHeartbeat() touches it.
         conversation.flush();
         cellDao.updateHeartbeat(cellUuid);
         conversation.commitTransaction();
      } finally {
         // After a commit nothing is active; if anything threw before it, the transaction is
         // rolled back here.
         conversation.rollBackTransactionIfActive();
      }
   }

   /**
    * Resolved once and cached; an unresolvable host gives the loopback address 127.0.0.1.
    */
   private synchronized String getPrimaryIp() {
      if (primaryIp == null) {
         try {
            primaryIp = InetAddress.getLocalHost().getHostAddress();
         } catch (UnknownHostException e) {
            primaryIp = "127.0.0.1";
         }
      }
      return primaryIp;
   }

   public int getCurrentCellInstanceId() {
      return instanceId;
   }

   /**
    * Lazily defaults to the host name, or to localhost when it cannot be resolved; a configured
    * name wins.
    */
   public synchronized String getCurrentCellName() {
      if (cellName == null) {
         try {
            cellName = InetAddress.getLocalHost().getHostName();
         } catch (UnknownHostException e) {
            cellName = "localhost";
         }
      }
      return cellName;
   }

   public BaseObjectId getCurrentCellId() {
      return cellId;
   }

   public String getCurrentCellUuid() {
      return cellUuid;
   }

   public ProductInfo getProductInfo() {
      return productInfo;
   }

   /** Runs the read in a transaction of its own, in a conversation of its own. */
   private static <T> T read(final RunnableContext<T> reading) {
      return ConversationFactory.executeIsolated(new RunnableContext<T>() {
         @Override
         public T run() {
            Conversation conversation = ConversationFactory.getConversation();
            conversation.beginTransaction();
            try {
               T result = reading.run();
               conversation.commitTransaction();
               return result;
            } finally {
               conversation.rollBackTransactionIfActive();
            }
         }
      });
   }

   /** This run as registered (its active flag as the other cells left it), or null if not registered. */
   public CellSpec getCurrentCell() {
      // Null before init() has registered this run.
      return getCell(cellId);
   }

   /** The cell run with this id, or null. */
   public CellSpec getCell(final BaseObjectId id) {
      return read(new RunnableContext<CellSpec>() {
         @Override
         public CellSpec run() {
            return toSpec(new HibernateCellDaoImpl().get(id));
         }
      });
   }

   /** The cell run with this instance id, or null. */
   public CellSpec findCellByInstanceId(final int cellInstanceId) {
      return read(new RunnableContext<CellSpec>() {
         @Override
         public CellSpec run() {
            return toSpec(new HibernateCellDaoImpl().findCellByInstanceId(cellInstanceId));
         }
      });
   }

   /** The cell runs that count as active, this one included while it does, by instance id. */
   public List<CellSpec> getActiveCells() {
      return read(new RunnableContext<List<CellSpec>>() {
         @Override
         public List<CellSpec> run() {
            List<CellSpec> result = new ArrayList<CellSpec>();
            // Each active row becomes a spec; no active rows give an empty list.
            for (CellModel cell : new HibernateCellDaoImpl().findCellsByActiveState(true)) {
               result.add(toSpec(cell));
            }
            return result;
         }
      });
   }

   /**
    * Null-safe; the cell id becomes its string form.
    */
   private static CellSpec toSpec(CellModel cell) {
      if (cell == null) {
         return null;
      }
      CellSpec spec = new CellSpec();
      spec.setCellId(cell.getCellId().toString());
      spec.setCellName(cell.getName());
      spec.setCellUuid(cell.getUuid());
      spec.setPrimaryIP(cell.getPrimaryIp());
      spec.setCellInstanceId(cell.getInstanceId());
      spec.setActive(cell.getIsActive());
      spec.setMaxVcProxies(cell.getMaxVcProxies());
      return spec;
   }
}
