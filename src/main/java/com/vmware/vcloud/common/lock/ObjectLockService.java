/*
 * Writes one ObjectLock row per distinct key in lock, and removes rows by id list in unlock or by
 * cell instance id in cleanupLocks through the shared delete helper. Each write runs inside
 * ConversationFactory.executeIsolated, where a transaction is begun, committed and, if still open,
 * rolled back. The LDAP overloads only wrap the single key from keyOf and call the collection
 * methods. setCellManager must be called before lock, because lock reads the current cell instance
 * id from it.
 */
package com.vmware.vcloud.common.lock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.exception.ConstraintViolationException;

import com.vmware.ssdc.library.exceptions.LMObjectBusyException;
import com.vmware.vcloud.common.RunnableContext;
import com.vmware.vcloud.common.cell.CellManager;
import com.vmware.vcloud.common.model.IdentifiableRef;
import com.vmware.vcloud.common.model.IdentifiableType;
import com.vmware.vcloud.common.model.LdapProviderModel;
import com.vmware.vcloud.common.persist.Conversation;
import com.vmware.vcloud.common.persist.ConversationFactory;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

/**
 * Locks objects across all cells, declared as Spring bean "objectLockService". A lock is a row
 * of the object_lock table, written in a transaction of its own (whatever the caller's
 * transaction does) and tagged with the instance id of the locking cell. Locking an object that
 * is already locked, by any cell or thread, fails with LMObjectBusyException; the keys of one
 * call are locked all or none. Locks are not re-entrant.
 */
public class ObjectLockService {

   private static final Logger log = LoggerHelper.getLogger(ObjectLockService.class);

   /**
    * Set through setCellManager; lock throws NullPointerException while it is unset.
    */
   private CellManager cellManager;

   public void setCellManager(CellManager cellManager) {
      this.cellManager = cellManager;
   }

   public void lock(Collection<LockKey> keys) {
      // Keyed by ObjectLock.idOf, so a key given twice in one call yields one row instead of
      // colliding with itself; insertion order keeps the caller's order for the saves.
      final Map<String, ObjectLock> locks = new LinkedHashMap<String, ObjectLock>();
      // Read once, so every row of the call carries the same cell instance id.
      int cellInstanceId = cellManager.getCurrentCellInstanceId();
      for (LockKey key : keys) {
         locks.put(ObjectLock.idOf(key), new ObjectLock(key, cellInstanceId));
      }
      try {
         ConversationFactory.executeIsolated(new RunnableContext<Void>() {
            @Override
            public Void run() {
               Conversation conversation = ConversationFactory.getConversation();
               conversation.beginTransaction();
               try {
                  for (ObjectLock lock : locks.values()) {
                     conversation.save(lock);
                  }
                  // If a save or the commit throws, the finally block rolls back every row of this
                  // call, which gives the all-or-none rule.
                  conversation.commitTransaction();
               } finally {
                  conversation.rollBackTransactionIfActive();
               }
               return null;
            }
         });
      } catch (ConstraintViolationException e) {
         // A constraint violation, such as a row with the same lock id already present, is
         // reported as the object being busy; other exceptions are not caught here.
         log.debug("Lock refused, already held: {0}", keys);
         throw new LMObjectBusyException(keys.toString());
      }
   }

   public void unlock(Collection<LockKey> keys) {
      List<String> ids = new ArrayList<String>();
      for (LockKey key : keys) {
         ids.add(ObjectLock.idOf(key));
      }
      // An empty collection returns before any query, so no delete with an empty in-list is run.
      if (ids.isEmpty()) {
         return;
      }
      int deleted = delete("delete from ObjectLock where lockId in (:ids)", "ids", ids);
      // Counts rows, not keys: unlocking three keys, one of them never locked, deletes 2 and logs
      // "Unlocked 2 of 3". A key listed twice also counts twice in ids.size(). Rows are deleted by
      // id, whichever cell wrote them.
      if (deleted < ids.size()) {
         log.warn("Unlocked {0} of {1} locks; the others were not held: {2}", deleted, ids.size(), keys);
      }
   }

   /** Locks the LDAP provider (e.g. for the duration of a sync). */
   public void lock(LdapProviderModel model) {
      lock(Collections.singleton(keyOf(model)));
   }

   public void unlock(LdapProviderModel model) {
      unlock(Collections.singleton(keyOf(model)));
   }

   /**
    * lock(LdapProviderModel) and unlock(LdapProviderModel) both build their key here, so they name
    * the same provider id, LDAP type and EXCLUSIVE lock type.
    */
   private static LockKey keyOf(LdapProviderModel model) {
      return new LockKey(IdentifiableRef.from(model.getId(), IdentifiableType.LDAP), LockType.EXCLUSIVE);
   }

   /** Removes every lock held by the cell instance (after that cell failed). */
   public void cleanupLocks(int cellInstanceId) {
      // Deletes by instance id alone, whatever keys those rows hold; the count is logged even when
      // it is 0.
      int deleted = delete("delete from ObjectLock where cellInstanceId = :cell", "cell", cellInstanceId);
      log.info("Removed {0} locks of cell instance {1}", deleted, cellInstanceId);
   }

   private int delete(final String hql, final String parameter, final Object value) {
      return ConversationFactory.executeIsolated(new RunnableContext<Integer>() {
         @Override
         public Integer run() {
            Conversation conversation = ConversationFactory.getConversation();
            conversation.beginTransaction();
            try {
               org.hibernate.Query query = conversation.createQuery(hql);
               // The in-list of unlock needs setParameterList; the int of cleanupLocks arrives
               // boxed as Integer and takes setParameter.
               if (value instanceof Collection) {
                  query.setParameterList(parameter, (Collection<?>) value);
               } else {
                  query.setParameter(parameter, value);
               }
               int count = query.executeUpdate();
               // The count is returned only after the commit succeeds; a failed commit throws, and
               // the finally block rolls back.
               conversation.commitTransaction();
               return count;
            } finally {
               conversation.rollBackTransactionIfActive();
            }
         }
      });
   }
}
