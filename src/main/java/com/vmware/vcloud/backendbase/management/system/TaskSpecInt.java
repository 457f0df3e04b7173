/*
 * A mutable bean describing a task to be created. It holds the operation, the owner, org and user
 * references, a task owner, the retriable and progress-collection flags, and a free-form parameter
 * map. Extra inputs go into the map under string keys. Constants name the default parameter, the
 * org id parameter and an embedded EntitySpec. The constructors that take an operation pass the
 * operation's enum name to EntitySpec as the spec name.
 */
package com.vmware.vcloud.backendbase.management.system;

import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.entity.common.EntitySpec;
import com.vmware.vcloud.common.model.TaskOperation;
import com.vmware.vcloud.common.model.tasks.TaskModel;

import java.util.HashMap;
import java.util.Map;

/**
 * Task specification.
 */
public class TaskSpecInt extends EntitySpec {

   private static final long serialVersionUID = 1L;

   /**
    * Keys into paramsMap. The two-argument constructor writes DEFAULT_PARAM and setSpec writes
    * SPEC_PARAM. ORG_ID_PARAM is only defined here, for callers to use.
    */
   public static final String DEFAULT_PARAM = "taskSpecInt.defaultParam";
   public static final String ORG_ID_PARAM = "taskSpecInt.orgIdParam";
   public static final String SPEC_PARAM = "taskSpecInt.specParam";
   private EntityRef owner;
   private EntityRef org;
   private EntityRef user;
   /**
    * Starts empty and is never replaced. setParam overwrites any value already under the same key.
    * getParamsMap hands out this live map, so a caller's edits change the spec.
    */
   private Map<String, Object> paramsMap = new HashMap<String, Object>();
   private TaskOperation operation;
   /**
    * Both flags are false unless set.
    */
   private boolean retriable = false;
   private boolean progressCollectionEnabled = false;
   private TaskModel.TaskOwner taskOwner;

   /**
    * Leaves the operation null and sets no spec name, so callers must set the operation
    * separately.
    */
   public TaskSpecInt() {
   }

   /**
    * The operation must be non-null, because name() is called on it before anything is assigned.
    */
   public TaskSpecInt(final TaskOperation operation) {
      super(operation.name(), "");
      this.operation = operation;
   }

   /**
    * The param is stored under DEFAULT_PARAM, and a null value is kept as an entry because HashMap
    * allows null.
    */
   public TaskSpecInt(final TaskOperation operation, final Object param) {
      super(operation.name(), "");
      this.operation = operation;
      setParam(DEFAULT_PARAM, param);
   }

   public EntityRef getOrg() {
      return org;
   }

   public EntityRef getUser() {
      return user;
   }

   public EntityRef getOwner() {
      return owner;
   }

   public Map<String, Object> getParamsMap() {
      return paramsMap;
   }

   public boolean isRetriable() {
      return retriable;
   }

   public void setOrg(final EntityRef anOrg) {
      this.org = anOrg;
   }

   public void setUser(final EntityRef anUser) {
      this.user = anUser;
   }

   public void setOwner(final EntityRef anOwner) {
      this.owner = anOwner;
   }

   public void setParam(final String name, final Object value) {
      this.paramsMap.put(name, value);
   }

   public TaskOperation getOperation() {
      return operation;
   }

   /**
    * Changes only the field. The spec name given to EntitySpec by the constructor stays the same.
    */
   public void setOperation(TaskOperation operation) {
      this.operation = operation;
   }

   public void setRetriable(final boolean anRetriable) {
      this.retriable = anRetriable;
   }

   public void setProgressCollectionEnabled(boolean progressCollectionEnabled) {
      this.progressCollectionEnabled = progressCollectionEnabled;
   }

   public boolean isProgressCollectionEnabled() {
      return progressCollectionEnabled;
   }

   public TaskModel.TaskOwner getTaskOwner() {
      return taskOwner;
   }

   public void setTaskOwner(TaskModel.TaskOwner taskOwner) {
      this.taskOwner = taskOwner;
   }

   /**
    * The spec is kept in paramsMap under SPEC_PARAM, not in a field of its own, and it replaces
    * any spec stored before.
    */
   public void setSpec(final EntitySpec spec) {
      this.paramsMap.put(SPEC_PARAM, spec);
   }

}
