package com.vmware.vcloud.backendbase.event;

import com.vmware.ssdc.backendbase.interfaces.Constants;
import com.vmware.ssdc.backendbase.interfaces.HttpInfo;
import com.vmware.ssdc.backendbase.interfaces.SecurityContext;
import com.vmware.ssdc.backendbase.security.SecurityContextHolder;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.service.InternalServerErrorException;
import com.vmware.vcloud.api.presentation.service.MessageId;
import com.vmware.vcloud.common.event.Event;
import com.vmware.vcloud.common.event.EventDispatchException;
import com.vmware.vcloud.common.event.EventHelper;
import com.vmware.vcloud.common.event.builder.AbstractEventBuilder;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.EntityRefFactory;
import com.vmware.vcloud.common.system.SystemConstants;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

/**
 * Picks crucial request properties such as organization/user ids/names and the target entity
 * and puts them into the event context.
 */
public abstract class BackendEventBuilder extends AbstractEventBuilder {
    private static final Logger log = LoggerHelper.getLogger(BackendEventBuilder.class.getName());

    /**
     * Cached per build and cleared by reset(), so the next build reads the thread-local holder
     * again unless a setter is called.
     */
    private SecurityContext securityContext;
    private HttpInfo httpInfo;

    /**
     * Builds event which has entity type same as name prefix, 'id' and 'name' attributes.
     *
     * @param sourcesWithRemapers list of event property sources
     */
    protected BackendEventBuilder(EventPropertySource ... sourcesWithRemapers) {
        super(sourcesWithRemapers);
    }

    /**
     * Returns target object/entity type.
     */
    protected abstract String getEntityType();

    /**
     * Returns target object/entity name extracted from event.
     */
    protected String extractEntityName(Event event) {
        // With prefix "vm" this reads "vm.name".
        final String context = getEventPrefix() + '.';
        return event.getStringProperty(context + "name");
    }

    /**
     * Returns target entity ref extracted from event.
     */
    protected EntityRef extractEntityRef(Event event) {
        final String context = getEventPrefix() + '.';
        final Object entityId = event.getProperty(context + "id");

        // With no id property, the ref still carries the entity type but has an empty id.
        if (entityId == null)
            return new EntityRef("", getEntityType(), extractEntityName(event));

        // An id that is already an EntityRef is used unchanged, keeping its own type and name.
        if (entityId instanceof EntityRef)
            return (EntityRef)entityId;

        return new EntityRef(entityId.toString(), getEntityType(), extractEntityName(event));
    }

    /**
     * Null-ify instance variables used for building event.
     */
    @Override
    protected void reset() {
        super.reset();
        httpInfo = null;
        securityContext = null;
    }

    /**
     * Builds event and populates entity, current user and default properties.
     */
    @Override
    protected Event buildEvent() {
        // Order matters: entity and user data go in first, and the defaults only fill what those
        // steps left null. A failure is logged and the event is still returned, possibly only
        // partly populated.
        Event event = super.buildEvent();
        try {
            populateBackendEntityInfo(event);
            populateCurrentUserInfo(event);
	        populateDefaultEventProperties(event);
        } catch (Exception e) {
            log.warn(e, "Error populating backend event: {0}", event);
        }
        return event;
    }

	/**
	 * Creates {@link EntityRef} objects for default event propertis based on
	 * SSDC's own entities.
	 *
	 * @param event the {@link Event} where default entity values are populated into.
	 */
	private void populateDefaultEventProperties(Event event) {
        // current context specific entity references
	    setPropertyIfNull(event, "entity.id",
                new EntityRef(SystemConstants.INVALID_ID.toString(), "", ""));

	    // The placeholder refs below carry INVALID_* ids but keep an entity type, so consumers
	    // never see null for these keys.
	    setPropertyIfNull(event, "currentContext.cell.uuid", "");

        setPropertyIfNull(event, "currentContext.user.clientIpAddress", "");

        setPropertyIfNull(event, "currentContext.login.org.id",
                new EntityRef(Constants.INVALID_ORG_ID.toString(), "com.vmware.vcloud.entity.org", ""));

        setPropertyIfNull(event, "currentContext.login.user.id",
                new EntityRef(Constants.INVALID_USER_ID.toString(), "com.vmware.vcloud.entity.user", ""));

        // An unknown login member falls back to an invalid user-typed ref, like the current user.
        setPropertyIfNull(event, "currentContext.login.member.id",
                new EntityRef(Constants.INVALID_USER_ID.toString(), "com.vmware.vcloud.entity.user", ""));

        setPropertyIfNull(event, "currentContext.org.id",
                new EntityRef(Constants.INVALID_ORG_ID.toString(), "com.vmware.vcloud.entity.org", ""));

		setPropertyIfNull(event, "currentContext.org.name", "");

		// current user

        setPropertyIfNull(event, "currentContext.user.proxyAddress", "");

        setPropertyIfNull(event, "currentContext.user.id",
                new EntityRef(Constants.INVALID_USER_ID.toString(), "com.vmware.vcloud.entity.user", ""));

		setPropertyIfNull(event, "currentContext.user.name", "");
	}

    /**
     * Fills only missing or null values and never overrides one set earlier.
     */
    private void setPropertyIfNull(Event event, String key, Object value) {
        if (event.getProperty(key) == null) {
            event.setProperty(key, value);
        }
    }

    /**
	 * Populate backend event entity from given entity type returned from helper or
	 * created when request has been created by EntityRefFactory.
	 * <p/>
	 * @param event the {@link Event} where backend entity reference is set
	 */
	protected void populateBackendEntityInfo(Event event) {
		// The entity is resolved in this order: the event's own entity, then an EntityRefFactory
		// source, then the prefix.id property.
		EntityRef entityRef = event.getEntity();

		if (entityRef == null) {
			// create information from an EntityRefFactory source if available
			EntityRefFactory entityRefFactory = (EntityRefFactory) findSourceObjectOfType(EntityRefFactory.class);
			if (entityRefFactory != null) {
				entityRef = entityRefFactory.createEntityRef(getEntityType());
			}
		}
		if (entityRef == null) {
			entityRef = extractEntityRef(event);
		}

		// entityRef is non-null here because extractEntityRef always returns a ref. entity.type
		// and entity.name are always overwritten.
		event.setEntity(entityRef);
		event.setProperty("entity.type", entityRef.getType());
		event.setProperty("entity.name", entityRef.getName());
	}

	/**
	 * Populate information about current logged in user, using security context.
	 * <p/>
	 * @param event the {@link Event} where current user information is set
	 */
	protected void populateCurrentUserInfo(Event event) {
		SecurityContext securityContext = getSecurityContext();

        // Without a context, or with an anonymous one, user and org fields are left to the
        // defaults.
        if (securityContext == null) {
            log.debug("{0}: no security context found while building event: {1}", getClass(), event);
        } else if (!securityContext.isAnonymous()) {
			String userName = securityContext.getUserName();

			// Each field is set only if absent, so values already supplied by event sources win.
			if (!event.hasProperty("currentContext.user.id")) {
				BaseObjectId userId = securityContext.getUserId();
				if (userId != null) {
                    EntityRef userRef = new EntityRef(userId.toString(), "com.vmware.vcloud.entity.user", userName);
                    event.setEntityRefProperty("currentContext.user.id", userRef);
                }
			}
			if (!event.hasProperty("currentContext.user.name")) {
				event.setStringProperty("currentContext.user.name", userName);
			}

			String organizationName = securityContext.getOrganizationName();

			if (!event.hasProperty("currentContext.org.id")) {
				BaseObjectId organizationId = securityContext.getOrganizationId();
				if (organizationId != null) {
					String orgId = organizationId.toString();
					EntityRef orgRef = new EntityRef(orgId, "com.vmware.vcloud.entity.org", organizationName);
                    event.setEntityRefProperty("currentContext.org.id", orgRef);
                }
			}
			if (!event.hasProperty("currentContext.org.name")) {
				event.setStringProperty("currentContext.org.name", organizationName);
			}
			
            if (!event.hasProperty("currentContext.login.user.id")) {
                BaseObjectId loginUserId = securityContext.getLoginUserId();
                if (loginUserId != null) {
                    // Login user and login org refs carry no name, unlike the current user and org
                    // refs.
                    EntityRef loginUserRef = new EntityRef(loginUserId.toString(), "com.vmware.vcloud.entity.user", null);
                    event.setEntityRefProperty("currentContext.login.user.id", loginUserRef);
                }
            }
            if (!event.hasProperty("currentContext.login.org.id")) {
                BaseObjectId loginOrgId = securityContext.getLoginOrgId();
                if (loginOrgId != null) {
                    String id = loginOrgId.toString();
                    EntityRef loginOrgRef = new EntityRef(id, "com.vmware.vcloud.entity.org", null);
                    event.setEntityRefProperty("currentContext.login.org.id", loginOrgRef);
                }
            }
			if (!event.hasProperty("currentContext.login.member.id")) {
                BaseObjectId loginMemberId = securityContext.getLoginMemberId();
                if (loginMemberId != null) {
                    String id = loginMemberId.toString();
                    EntityRef loginMemberRef = new EntityRef(id, "com.vmware.vcloud.entity.user", userName);
                    event.setEntityRefProperty("currentContext.login.member.id", loginMemberRef);
                }
			}
		}

        // client address from the HTTP information, if any
        HttpInfo httpInfo = getHttpInfo();
        // The client IP is written even when there is no security context or it is anonymous, and
        // it overwrites any earlier value.
        if (httpInfo != null) {
            event.setStringProperty("currentContext.user.clientIpAddress", httpInfo.getClientIpAddress());
        }
    }

	/**
	 * Getter for security context, it may be normally set directly or retrieved
	 * from thread local holder.
	 * <p/>
	 * @return the {@link SecurityContext} if any
	 */
	private SecurityContext getSecurityContext() {
		// Pulled lazily from the thread-local holder and cached. A context given through the
		// setter takes precedence.
		if (securityContext == null) {
			securityContext = SecurityContextHolder.getSecurityContext();
		}
		return securityContext;
	}

	/**
	 * Explicitly set the security context, it's not mandatory; otherwise it is
	 * retrieved from the thread local holder.
	 * <p/>
	 * @param securityContext the {@link SecurityContext} for user to set
	 */
	public void setSecurityContext(SecurityContext securityContext) {
		// Null is rejected; only reset() clears the field back to the thread-local fallback.
		if (securityContext == null) {
			throw new NullPointerException("securityContext");
		}
		this.securityContext = securityContext;
	}

	/**
	 * Getter for HTTP information, it may be normally set directly or retrieved
	 * from thread local holder.
	 * <p/>
	 * @return the {@link HttpInfo} if any
	 */
	public HttpInfo getHttpInfo() {
		if (httpInfo == null) {
			httpInfo = SecurityContextHolder.getHttpInfo();
		}
		return httpInfo;
	}

	/**
	 * Explicitly set the HTTP information, it's not mandatory; otherwise it is
	 * retrieved from the thread local holder.
	 * <p/>
	 * @param httpInfo the {@link HttpInfo} for user to set
	 */
	public void setHttpInfo(HttpInfo httpInfo) {
		if (httpInfo == null) {
			throw new NullPointerException("httpInfo");
		}
		this.httpInfo = httpInfo;
	}

	/**
	 * Events for successful operations go through the transactional post, and failed ones are
	 * posted directly. Dispatch errors surface as InternalServerErrorException.
	 */
	protected static void postEvent(Event event, boolean success)
	    throws InternalServerErrorException {
		try {
			if (success) {
				EventHelper.getInstance().postTransactionalEvent(event);
			} else {
				EventHelper.getInstance().postEvent(event);
			}
		} catch (EventDispatchException e) {
			log.error(e, "Error dispatching event");
			throw new InternalServerErrorException(e, MessageId.EVENT_DISPATCH_ERROR, "Event");
		}
	}
}
