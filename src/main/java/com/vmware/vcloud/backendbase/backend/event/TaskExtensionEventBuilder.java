/*
 * Builds and posts events for blocking-task callouts. Each static post method creates a fresh
 * builder and builds a create, resume, abort or fail event from the collaboration and its task. It
 * then posts that event through EventHelper. Properties come from the collaboration's entity
 * reference and from the task, with the task's ownerId and ownerType mapped to targetId and
 * targetType under the "blockingTask" prefix. A timeout flag and the task's entity reference are
 * set on the event after it is built.
 */
package com.vmware.vcloud.backendbase.backend.event;

import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.backendbase.event.BackendEventBuilder;
import com.vmware.vcloud.common.event.Event;
import com.vmware.vcloud.common.event.EventHelper;
import com.vmware.vcloud.common.event.builder.AbstractEventBuilder;
import com.vmware.vcloud.common.model.callout.CalloutCollaborationModel;
import com.vmware.vcloud.common.model.tasks.TaskModel;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

public class TaskExtensionEventBuilder extends BackendEventBuilder {
    private static final Logger logger = LoggerHelper.getLogger(TaskExtensionEventBuilder.class.getName());
    public static final String PREFIX = "blockingTask";
    public static final String IS_TIMEOUT_PROP = ".isTimeout";

    /**
     * When a TaskModel is used as a source, its ownerId and ownerType are exposed as
     * blockingTask-prefixed targetId and targetType properties, not under their own names.
     */
    private static final AbstractEventBuilder.EventPropertySource
        taskModelSource = createEventPropertySource( TaskModel.class, PREFIX,
                mapping("ownerId", "targetId"),
                mapping("ownerType","targetType"));

    public TaskExtensionEventBuilder() {
        super(taskModelSource);
    }

    @Override
    protected String getEntityType() {
        return "com.vmware.vcloud.entity.blockingTask";
    }

    @Override
    protected String getEventPrefix() {
        return PREFIX;
    }

    /**
     * A create event always carries isTimeout false. Only the resume, abort and fail variants pass
     * the caller's flag through.
     */
    public static void postTaskExtensionRequestEvent(CalloutCollaborationModel collaboration) {
        Event e = new TaskExtensionEventBuilder()
            .buildTaskExtensionEvent(collaboration, "com/vmware/vcloud/event/blockingtask/create", false);
        EventHelper.getInstance().postEvent(e, false);
    }

    public static void postTaskExtensionRequestResumeEvent(CalloutCollaborationModel collaboration,
        boolean isTimeout) {
        Event e = new TaskExtensionEventBuilder()
            .buildTaskExtensionEvent(collaboration, "com/vmware/vcloud/event/blockingtask/resume", isTimeout);
        EventHelper.getInstance().postEvent(e, false);

    }

    public static void postTaskExtensionRequestAbortEvent(CalloutCollaborationModel collaboration,
        boolean isTimeout) {
        Event e = new TaskExtensionEventBuilder()
            .buildTaskExtensionEvent(collaboration, "com/vmware/vcloud/event/blockingtask/abort", isTimeout);
        EventHelper.getInstance().postEvent(e, false);
    }

    public static void postTaskExtensionRequestFailEvent(CalloutCollaborationModel collaboration,
        boolean isTimeout) {
        Event e = new TaskExtensionEventBuilder()
            .buildTaskExtensionEvent(collaboration, "com/vmware/vcloud/event/blockingtask/fail", isTimeout);
        EventHelper.getInstance().postEvent(e, false);
    }

    public Event buildTaskExtensionEvent(CalloutCollaborationModel collaboration,
        String eventType, boolean isTimeout) {


        EntityRef requestRef = collaboration.createEntityRef();
        TaskModel task = collaboration.getTask();

        // The collaboration reference and the task are both event sources. Status is fixed to true
        // whatever the task outcome, and the event id is taken from the collaboration reference,
        // not the task.
        Event event = eventOfType(eventType).fromSource(requestRef)
                .fromSource(task)
                .withStatus(true)
                .withId(requestRef).build();

        // The resulting property names are "blockingTask.isTimeout" and "blockingTask.task.id".
        // The task id property holds the task's EntityRef object.
        event.setBooleanProperty(PREFIX+IS_TIMEOUT_PROP, isTimeout);
        EntityRef taskRef = task.createEntityRef();
        event.setProperty(PREFIX + ".task.id", taskRef);

        logger.debug("Created event {0}", event);

        return event;
    }
}
