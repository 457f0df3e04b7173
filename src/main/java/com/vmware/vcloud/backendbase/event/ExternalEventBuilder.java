package com.vmware.vcloud.backendbase.event;

import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.entity.common.EventCreationParams;
import com.vmware.vcloud.api.presentation.entity.common.ExternalObjectEntityRef;
import com.vmware.vcloud.common.event.Event;
import com.vmware.vcloud.common.event.EventDispatchException;
import com.vmware.vcloud.common.event.EventHelper;
import com.vmware.vcloud.common.event.builder.AbstractEventBuilder;

/**
 * Event builder for external events.
 */
public class ExternalEventBuilder extends AbstractEventBuilder {
    private static final String PREFIX = "event";
    /**
     * Built once and shared by every ExternalEventBuilder instance.
     */
    private static final EventPropertySource externalEventModelSource =
            createEventPropertySource(EventCreationParams.class, PREFIX);

    public ExternalEventBuilder() {
        super(externalEventModelSource);
    }

    @Override
    protected String getEventPrefix() {
        return PREFIX;
    }

    /**
     * Builds event to post from {@link EventCreationParams} object.
     */
    private Event build(EventCreationParams properties) {
        Event event = eventOfType(properties.getType())
                .fromSource(properties)
                .withStatus(properties.isSucceeded())
                .withServiceName(properties.getServiceName())
                .build();

        // user info
        populateUserInfo(event, properties);

        // target object information
        populateOwnerInfo(event, properties);

        // additional info
        populateAdditionalInfo(event, properties);

        return event;
    }

    /**
     * Builds event from given {@link EventCreationParams} object and posts it outside the transaction.
     *
     * @param params event parameters
     */
    public void postExternalEvent(EventCreationParams params) throws EventDispatchException {
        // Builds on a new ExternalEventBuilder, not on this instance, and posts with postEvent.
        Event event = new ExternalEventBuilder().build(params);
        EventHelper.getInstance().postEvent(event);
    }

    /**
     * Extracts user id and other user related properties from EntityCreationParams.
     *
     * @param event
     *         event to fill
     * @param params
     *         source of properties
     */
    private void populateUserInfo(Event event, EventCreationParams params) {
        // The asserts run only with -ea. Otherwise a null params fails with NullPointerException
        // on the first getter call.
        assert event != null;
        assert params != null;

        // User and organization must be non-null because getName() is called on both. The org user
        // ref may be null.
        EntityRef userRef = params.getUser();
        EntityRef orgRef = params.getOrganization();
        EntityRef orgUserRef = params.getOrgUser();

        // current user
        event.setEntityRefProperty("currentContext.user.id", userRef);
        event.setEntityRefProperty("currentContext.login.user.id", userRef);
        event.setStringProperty("currentContext.user.name", userRef.getName());
        // current org
        event.setEntityRefProperty("currentContext.org.id", orgRef);
        event.setEntityRefProperty("currentContext.login.org.id", orgRef);
        event.setStringProperty("currentContext.org.name", orgRef.getName());
        // org member
        event.setEntityRefProperty("currentContext.login.member.id", orgUserRef);
    }

    /**
     * Extracts target object's id, type and name from EntityCreationParams.
     *
     * @param event
     *            event to fill
     * @param params
     *            source of properties
     */
    private void populateOwnerInfo(Event event, EventCreationParams params) {
        String entityName = null;
        String entityType = null;

        EntityRef entity = params.getEntity();
        ExternalObjectEntityRef externalEntity = params.getExternalEntity();

        // The entity takes precedence over the external entity. If both are null, entity.type and
        // entity.name are set to null.
        if (entity != null) {
            event.setEntity(entity);
            entityName = entity.getName();
            entityType = entity.getType();
        } else if (externalEntity != null) {
            event.setExternalEntity(externalEntity);
            entityName = externalEntity.getName();
            entityType = externalEntity.getType();
        }

        event.setProperty("entity.type", entityType);
        event.setProperty("entity.name", entityName);
    }

    /**
     * Extracts additional properties from EntityCreationParams:
     * <ul>
     * <li>Full event type.</li>
     * </ul>
     *
     * @param event
     *            target event to fill
     * @param params
     *            source of properties
     */
    private void populateAdditionalInfo(Event event, EventCreationParams params) {
        // Copies the full type string unchanged.
        event.setProperty("event.fullType", params.getTypeFull());
    }

}
