package com.vmware.vcloud.backendbase.event;

import com.vmware.ssdc.backendbase.CJob;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.entity.common.TaskSpec;
import com.vmware.vcloud.common.event.Event;
import com.vmware.vcloud.common.event.EventHelper;
import com.vmware.vcloud.common.event.builder.AbstractEventBuilder;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.tasks.TaskModel;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

/**
 * Massaging Utility Class to build the VcdEvent objects for TaskModel objects.
 */
public class TaskEventBuilder extends BackendEventBuilder {

   private final static Logger log = LoggerHelper.getLogger(TaskEventBuilder.class.getName());
   private static final String PREFIX = "task";
   /**
    * Both sources fill the same event properties under the task prefix, each from its own property
    * names. TaskModel gives taskName, targetId and targetType. CJob gives a nested operation name,
    * objectId and entityType, plus externalObject for extOwner.
    */
   private static final EventPropertySource taskModelSource = createEventPropertySource(
         TaskModel.class, PREFIX, mapping("name", "taskName"), mapping("ownerId", "targetId"),
         mapping("ownerType", "targetType"));
   private static final EventPropertySource jobModelSource = createEventPropertySource(CJob.class,
         PREFIX, mapping("name", "operation.operationName"), mapping("ownerId", "objectId"),
         mapping("ownerType", "entityType"), mapping("extOwner", "externalObject"));

   /**
    * @see AbstractEventBuilder#AbstractEventBuilder(EventPropertySource...)
    */
   public TaskEventBuilder() {
      // Registering both sources lets one builder accept either a TaskModel or a CJob as the event
      // source.
      super(taskModelSource, jobModelSource);
   }

   @Override
   protected String getEntityType() {
      return "com.vmware.vcloud.entity.task";
   }

   @Override
   protected String getEventPrefix() {
      return PREFIX;
   }

   /**
    * The overloads differ only in where the id comes from. TaskModel builds its reference with
    * createEntityRef(); the others return one from getEntityRef().
    */
   Event buildTaskEvent(String eventType, TaskModel model, boolean status) {
      // Build the event specific to the entity
      return eventOfType(eventType).fromSource(model).withStatus(status).withId(model
            .createEntityRef()).build();
   }

   Event buildTaskEvent(String eventType, CJob model, boolean status) {
      // Build the event specific to the entity
      return eventOfType(eventType).fromSource(model).withStatus(status).withId(
            model.getEntityRef()).build();
   }

   Event buildTaskEvent(String eventType, TaskSpec model, boolean status) {
      // Build the event specific to the entity
      return eventOfType(eventType).fromSource(model).withStatus(status).withId(
            model.getEntityRef()).build();
   }

   /**
    * Posts vcloud event for {@link EntityState#PENDING} state of the <code>taskModel</code>
    * queued/created.
    * 
    * @param the task model to generate event.
    */
   public static void postCreateEvent(TaskModel taskModel) {
      // Build the task created event
      Event event =
            new TaskEventBuilder().buildTaskEvent("com/vmware/vcloud/event/task/create", taskModel, true);
      // Only the create event passes true as the second postEvent argument; every other post in
      // this class passes false.
      EventHelper.getInstance().postEvent(event, true);
   }

   /**
    * Posts vcloud event for {@link EntityState#START} state of the <code>taskModel</code> queued
    * state.
    * 
    * @param the task model to generate event.
    */
   public static void postStartEvent(TaskModel taskModel) {
      // Build the task start event
      Event event =
            new TaskEventBuilder().buildTaskEvent("com/vmware/vcloud/event/task/start", taskModel, true);
      EventHelper.getInstance().postEvent(event, false);
   }

   /**
    * Posts vcloud event for {@link EntityState#ABORT} state of the <code>taskModel</code>
    * aborted/crashed.
    * 
    * @param the task model to generate event.
    */
   public static void postAbortEvent(TaskModel taskModel) {
      // Build the task abort event
      Event event =
            new TaskEventBuilder().buildTaskEvent("com/vmware/vcloud/event/task/abort", taskModel, true);
      EventHelper.getInstance().postEvent(event, false);
   }

   /**
    * Posts vcloud event for {@link EntityState#COMPLETE} state of the <code>taskModel</code> failed.
    * 
    * @param the task model to generate event.
    */
   public static void postErrorEvent(TaskModel taskModel) {
      // Build the task error event
      Event event =
            new TaskEventBuilder().buildTaskEvent("com/vmware/vcloud/event/task/complete", taskModel, false);
      // Error and success share the complete event type and differ only in the status flag: false
      // here, true in postSucceedEvent.
      EventHelper.getInstance().postEvent(event, false);
   }

   /**
    * Posts vcloud event for {@link EntityState#COMPLETE} state of the <code>taskModel</code> success.
    * 
    * @param the task model to generate event.
    */
   public static void postSucceedEvent(TaskModel taskModel) {
      // Build the task success event
      Event event =
            new TaskEventBuilder().buildTaskEvent("com/vmware/vcloud/event/task/complete", taskModel, true);
      EventHelper.getInstance().postEvent(event, false);
   }

   /**
    * Posts vcloud event for {@link EntityState#FAIL} state of the <code>taskModel</code> failed.
    * 
    * @param the task model to generate event.
    */
   public static void postFailEvent(TaskModel taskModel) {
      // Build the task fail event
      Event event = new TaskEventBuilder().buildTaskEvent("com/vmware/vcloud/event/task/fail", taskModel, true);
      EventHelper.getInstance().postEvent(event, false);
   }


   /**
    * Posts vcloud event for {@link EntityState#PENDING} state of the <code>job</code> queued/created.
    *
    * @param the job to generate event.
    */
   public static void postCreateEvent(final CJob job) {
      log.trace("BEGIN: postCreateEvent");

      postEvent(job, "com/vmware/vcloud/event/task/create", true);

      log.trace("END: postCreateEvent");
   }

   /**
    * Posts vcloud event for {@link EntityState#START} state of the <code>job</code> queued state
    *
    * @param the job to generate event.
    */
   public static void postStartEvent(final CJob job) {
      log.trace("BEGIN: postStartEvent");

      postEvent(job, "com/vmware/vcloud/event/task/start", true);

      log.trace("END: postStartEvent");
   }

   /**
    * Posts vcloud event for {@link EntityState#ABORT} state of the <code>job</code>
    * aborted/crashed.
    *
    * @param the job to generate event.
    */
   public static void postAbortEvent(final CJob job) {
      log.trace("BEGIN: postAbortEvent");

      postEvent(job, "com/vmware/vcloud/event/task/abort", true);

      log.trace("END: postAbortEvent");
   }

   /**
    * Posts vcloud event for {@link EntityState#COMPLETE} state of the <code>job</code> failed.
    *
    * @param the job to generate event.
    */
   public static void postErrorEvent(final CJob job) {
      log.trace("BEGIN: postErrorEvent");

      postEvent(job, "com/vmware/vcloud/event/task/complete", false);

      log.trace("END: postErrorEvent");
   }

   /**
    * Posts vcloud event for {@link EntityState#COMPLETE} state of the <code>job</code> success.
    *
    * @param the job to generate event.
    */
   public static void postSucceedEvent(final CJob job) {
      log.trace("BEGIN: postSucceedEvent");

      postEvent(job, "com/vmware/vcloud/event/task/complete", true);

      log.trace("END: postSucceedEvent");
   }

   /**
    * Posts vcloud event for {@link EntityState#FAIL} state of the <code>job</code> failed.
    *
    * @param the job to generate event.
    */
   public static void postFailEvent(final CJob job) {
      log.trace("BEGIN: postFailEvent");

      postEvent(job, "com/vmware/vcloud/event/task/fail", true);

      log.trace("END: postFailEvent");
   }

   /**
    * Every CJob post goes through here: build the event, then overwrite its current-context
    * properties from the job. The TaskModel methods above post without that override.
    */
   private static void postEvent(final CJob job, final String eventType, final boolean postSuccess) {
      // Assertions run only with -ea. Without it, a null job fails later with a
      // NullPointerException inside buildTaskEvent.
      assert (job != null);

      // Build the task event
      final Event event =
            new TaskEventBuilder().buildTaskEvent(eventType, job, postSuccess);
      // Runs after build() so the job's user, org and member references are the last values
      // written for these keys.
      overrideEventProperties(event, job);
      EventHelper.getInstance().postEvent(event, false);
   }

   private static void overrideEventProperties(final Event event, final CJob job) {
      assert (event != null);
      assert (job != null);

      // userId
      final BaseObjectId jobOwnerUserId = job.getUserId();
      final String jobOwnerUsername = job.getUserName();
      // getUserId(), getOrgId() and getOrgMemberId() must not be null. Each is dereferenced by
      // toString(), and a throw here means postEvent never posts the event.
      final EntityRef userRef =
            new EntityRef(jobOwnerUserId.toString(), "com.vmware.vcloud.entity.user", jobOwnerUsername);

      // orgId
      final BaseObjectId jobOrgId = job.getOrgId();
      final String jobOrgName = job.getOrgName();
      final EntityRef orgRef =
            new EntityRef(jobOrgId.toString(), "com.vmware.vcloud.entity.org", jobOrgName);

      // member ID
      final BaseObjectId jobMemberId = job.getOrgMemberId();
      // The member reference keeps the user entity type and the owner's username, but carries the
      // org member id instead of the user id.
      final EntityRef orgUserRef =
            new EntityRef(jobMemberId.toString(), "com.vmware.vcloud.entity.user", jobOwnerUsername);

      // set the properties on the event
      event.setEntityRefProperty("currentContext.user.id", userRef);
      // The job owner is recorded both as the current user and as the logged-in user. The org
      // below is set the same way.
      event.setEntityRefProperty("currentContext.login.user.id", userRef);
      event.setStringProperty("currentContext.user.name", jobOwnerUsername);

      event.setEntityRefProperty("currentContext.org.id", orgRef);
      event.setEntityRefProperty("currentContext.login.org.id", orgRef);
      event.setStringProperty("currentContext.org.name", jobOrgName);

      // The member id gets only a login key; there is no plain currentContext.member.id
      // counterpart.
      event.setEntityRefProperty("currentContext.login.member.id", orgUserRef);
   }
}
