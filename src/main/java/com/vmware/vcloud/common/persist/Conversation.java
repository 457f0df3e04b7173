/*
 * Wraps one lazily opened Hibernate session and one database transaction, with a stack of levels
 * that lets nested callers share it. beginTransaction pushes a level, starting the database
 * transaction only for the first; commitTransaction marks the top level done, flushing or
 * committing; rollBackTransactionIfActive pops it and rolls back or marks rollback-only. The write
 * helpers open their own level only when none is active, and restart or close discard levels,
 * transaction and session together.
 */
package com.vmware.vcloud.common.persist;

import java.io.Serializable;
import java.util.LinkedList;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.TransactionException;
import org.hibernate.UnresolvableObjectException;

import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

/**
 * One Hibernate session, bound to a thread by {@link ConversationFactory}.
 * <p>
 * Transactions nest: each beginTransaction() opens a level, which ends with its
 * commitTransaction() or, failing that, with its rollBackTransactionIfActive() (called from a
 * finally block, where it is a no-op after the commit). Only the outermost level commits or rolls
 * back the database transaction. An inner commit flushes the session; an inner rollback marks the
 * transaction rollback-only, so the outermost commit rolls back instead (and says so).
 * <p>
 * Writes made while no transaction is active run in a short transaction of their own.
 */
public class Conversation {

   private static final Logger log = LoggerHelper.getLogger(Conversation.class);

   private final SessionFactory sessionFactory;

   private Session session;

   private org.hibernate.Transaction transaction;

   /**
    * Set when an inner level rolls back while outer levels remain open; reset whenever a fresh
    * transaction starts or a rollback runs.
    */
   private boolean rollbackOnly;

   /** One entry per begun level, innermost last; true once that level has committed. */
   private final LinkedList<Boolean> levels = new LinkedList<Boolean>();

   Conversation(SessionFactory sessionFactory) {
      this.sessionFactory = sessionFactory;
   }

   private Session getSession() {
      if (session == null) {
         session = sessionFactory.openSession();
      }
      return session;
   }

   // -- Transactions

   public void beginTransaction() {
      // With levels already open the field is set and the new level shares it, so rollbackOnly is
      // reset only when a fresh transaction starts.
      if (transaction == null) {
         transaction = getSession().beginTransaction();
         rollbackOnly = false;
      }
      levels.addLast(Boolean.FALSE);
   }

   public void commitTransaction() {
      if (levels.isEmpty() || levels.getLast()) {
         // Nothing open at this level: it was already committed, or the conversation was
         // restarted or rolled back underneath it.
         return;
      }
      // Example: levels [FALSE, FALSE] means an outer level is still open, so committing the top
      // only flushes; with [FALSE] alone, or [TRUE, FALSE], the top is the outermost open level
      // and the database commit happens.
      if (hasOpenLevelBelowTop()) {
         getSession().flush();
      } else if (rollbackOnly) {
         rollBack();
         // Marks the level committed before throwing, so the rollBackTransactionIfActive in the
         // caller's finally block pops it without rolling back again.
         levels.set(levels.size() - 1, Boolean.TRUE);
         throw new TransactionException(
               "Transaction rolled back because an inner transaction level rolled back");
      } else if (transaction != null) {
         transaction.commit();
         transaction = null;
      }
      // The level stays on the stack as TRUE; popping it is left to rollBackTransactionIfActive,
      // which every level's finally block calls.
      levels.set(levels.size() - 1, Boolean.TRUE);
   }

   public void rollBackTransactionIfActive() {
      if (levels.isEmpty()) {
         return;
      }
      boolean committed = levels.removeLast();
      if (committed) {
         return;
      }
      // Example: after popping an inner FALSE, a remaining [FALSE] means the outer level is open,
      // so only rollbackOnly is set and the outer commit will roll back and throw; with no FALSE
      // left, the rollback happens now.
      if (hasOpenLevel()) {
         rollbackOnly = true;
      } else {
         rollBack();
      }
   }

   public boolean isTransactionActive() {
      return transaction != null && transaction.isActive();
   }

   private boolean hasOpenLevel() {
      return levels.contains(Boolean.FALSE);
   }

   private boolean hasOpenLevelBelowTop() {
      // Every level except the innermost; callers have already made sure the list is not empty.
      return levels.subList(0, levels.size() - 1).contains(Boolean.FALSE);
   }

   /**
    * Rolls the database transaction back and clears the session, whose objects no longer match
    * the database.
    */
   private void rollBack() {
      if (transaction == null) {
         return;
      }
      try {
         transaction.rollback();
         session.clear();
      } catch (HibernateException e) {
         // After a failed rollback the session is closed, so the next getSession opens a fresh
         // one.
         log.warn(e, "Rollback failed; discarding the session");
         closeSession();
      } finally {
         transaction = null;
         rollbackOnly = false;
      }
   }

   /**
    * Discards everything not committed: rolls back any transaction, forgets the open levels and
    * starts over with a new session.
    */
   public void restart() {
      // Clearing the levels first makes later commit or rollback calls from callers whose levels
      // were dropped return at once.
      levels.clear();
      rollBack();
      closeSession();
   }

   /** Rolls back whatever is still open and closes the session. */
   void close() {
      restart();
   }

   private void closeSession() {
      if (session != null) {
         Session s = session;
         // Fields are cleared before close, so even a failing close leaves the conversation ready
         // to open a new session.
         session = null;
         transaction = null;
         try {
            s.close();
         } catch (HibernateException e) {
            log.warn(e, "Closing the session failed");
         }
      }
   }

   /** Opens a transaction level only when none is active; returns whether it did. */
   private boolean beginIfNone() {
      if (isTransactionActive()) {
         return false;
      }
      beginTransaction();
      return true;
   }

   /**
    * Pops the level beginIfNone opened; after a successful commit that level is marked committed,
    * so this rolls back only when the write or the commit threw.
    */
   private void endOwn(boolean own) {
      if (own) {
         rollBackTransactionIfActive();
      }
   }

   // -- Queries

   public Criteria createCriteria(Class<?> persistentClass) {
      return getSession().createCriteria(persistentClass);
   }

   public Query createQuery(String hql) {
      return getSession().createQuery(hql);
   }

   // -- Reads

   @SuppressWarnings("rawtypes")
   public Object get(Class clazz, Serializable id) {
      return getSession().get(clazz, id);
   }

   @SuppressWarnings("rawtypes")
   public Object load(Class clazz, Serializable id) {
      return getSession().load(clazz, id);
   }

   /**
    * Re-reads the object's state from the database.
    *
    * @return false when its row no longer exists (the object is then evicted)
    */
   public boolean refresh(Object object) {
      if (object == null) {
         return false;
      }
      try {
         getSession().refresh(object);
         return true;
      } catch (UnresolvableObjectException e) {
         if (getSession().contains(object)) {
            getSession().evict(object);
         }
         return false;
      }
   }

   public void evict(Object object) {
      getSession().evict(object);
   }

   public void flush() {
      getSession().flush();
   }

   // -- Writes

   public Serializable save(Object object) {
      // Example: with no active transaction, save opens a level, saves, commits it to the database
      // and pops it in finally; inside a caller's transaction it only saves, and the row is
      // written when that transaction commits or the session flushes.
      boolean own = beginIfNone();
      try {
         Serializable id = getSession().save(object);
         if (own) {
            commitTransaction();
         }
         return id;
      } finally {
         endOwn(own);
      }
   }

   public void update(Object object) {
      boolean own = beginIfNone();
      try {
         getSession().update(object);
         if (own) {
            commitTransaction();
         }
      } finally {
         endOwn(own);
      }
   }

   public void saveOrUpdate(Object object) {
      boolean own = beginIfNone();
      try {
         getSession().saveOrUpdate(object);
         if (own) {
            commitTransaction();
         }
      } finally {
         endOwn(own);
      }
   }

   public void delete(Object object) {
      boolean own = beginIfNone();
      try {
         getSession().delete(object);
         if (own) {
            commitTransaction();
         }
      } finally {
         endOwn(own);
      }
   }
}
