/*
 * Business object that holds one model object and writes it through the thread's Conversation from
 * ConversationFactory. insert, update and delete each begin a transaction, write, commit, and then
 * call rollBackTransactionIfActive in a finally block, so a failed write never leaves its
 * transaction open. Constraint violations raised inside pass through translate. Subclasses supply
 * the default model in initializeModelObject and may check it in validateModelObject, which insert
 * and update call first but delete does not.
 */
package com.vmware.vcloud.common.persist.impl;

import org.hibernate.exception.ConstraintViolationException;

import com.vmware.vcloud.common.persist.Conversation;
import com.vmware.vcloud.common.persist.ConversationFactory;
import com.vmware.vcloud.common.persist.exception.DBDuplicateKeyException;

/**
 * Base of the business objects that wrap one persistent model object.
 * <p>
 * insert(), update() and delete() write the model through the thread's conversation, in the
 * active transaction or in one of their own, and flush it there: a unique-key violation is thrown
 * as {@link DBDuplicateKeyException}.
 */
public abstract class BaseObjectImpl<T> {

   /** PostgreSQL's SQLSTATE for unique_violation. */
   private static final String UNIQUE_VIOLATION = "23505";

   /**
    * Stays null until initializeModelObject, the constructor or a setter supplies it; the write
    * methods pass it to the conversation as it is.
    */
   private T modelObject;

   /** Starts with a new model object from {@link #initializeModelObject()}. */
   protected BaseObjectImpl() {
      // This overridable method runs from the base constructor, before the subclass's own field
      // initializers, so an override must not rely on those fields.
      initializeModelObject();
   }

   /** Wraps the given model object as it is. */
   protected BaseObjectImpl(T modelObject) {
      this.modelObject = modelObject;
   }

   /** Sets a new, default model object through {@link #setModelObject(Object)}. */
   protected abstract void initializeModelObject();

   /** Called before the model is written; subclasses fix or check it here. */
   protected void validateModelObject() {
   }

   public T getModelObject() {
      return modelObject;
   }

   public void setModelObject(T modelObject) {
      this.modelObject = modelObject;
   }

   public void insert() {
      // Validation runs before the transaction begins, so an exception thrown here leaves no
      // transaction to roll back.
      validateModelObject();
      Conversation conversation = ConversationFactory.getConversation();
      conversation.beginTransaction();
      try {
         conversation.save(modelObject);
         // The violation may surface in save or here at the commit's flush; both are inside the
         // try block, so either one is translated.
         conversation.commitTransaction();
      } catch (ConstraintViolationException e) {
         throw translate(e);
      } finally {
         // After a commit there is nothing left to roll back. After any exception the write is
         // rolled back before the exception leaves.
         conversation.rollBackTransactionIfActive();
      }
   }

   public void update() {
      validateModelObject();
      Conversation conversation = ConversationFactory.getConversation();
      conversation.beginTransaction();
      try {
         conversation.saveOrUpdate(modelObject);
         conversation.commitTransaction();
      } catch (ConstraintViolationException e) {
         throw translate(e);
      } finally {
         conversation.rollBackTransactionIfActive();
      }
   }

   public void delete() {
      Conversation conversation = ConversationFactory.getConversation();
      conversation.beginTransaction();
      try {
         conversation.delete(modelObject);
         conversation.commitTransaction();
      } catch (ConstraintViolationException e) {
         throw translate(e);
      } finally {
         conversation.rollBackTransactionIfActive();
      }
   }

   private static RuntimeException translate(ConstraintViolationException e) {
      // getSQLState() is the driver's SQLSTATE. Only a unique violation becomes
      // DBDuplicateKeyException; foreign-key, not-null and other violations are rethrown
      // unchanged.
      if (UNIQUE_VIOLATION.equals(e.getSQLState())) {
         return new DBDuplicateKeyException(e);
      }
      return e;
   }
}
