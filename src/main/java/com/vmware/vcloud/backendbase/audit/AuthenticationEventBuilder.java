package com.vmware.vcloud.backendbase.audit;

import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.backendbase.event.BackendEventBuilder;
import com.vmware.vcloud.common.event.Event;

import org.apache.commons.lang.StringUtils;

/**
 * This is a utility class used to populate a userevent with context information based on metadata
 * around the login mechanism
 */
public class AuthenticationEventBuilder extends BackendEventBuilder {

    private static final String PREFIX = "user";

    private final EntityRef userRef;
    private final EntityRef orgUserRef;
    private final EntityRef orgRef;
    private final String clientIpAddress;
    private final String proxyAddress;

    public AuthenticationEventBuilder(EntityRef newUserRef, EntityRef newOrgUserRef, EntityRef newOrgRef,
            String newClientIpAddress, String newProxyAddress) {
        super();

        userRef = newUserRef;
        orgUserRef = newOrgUserRef;
        orgRef = newOrgRef;
        clientIpAddress = newClientIpAddress;
        proxyAddress = newProxyAddress;
    }

    @Override
    protected String getEventPrefix() {
        return AuthenticationEventBuilder.PREFIX;
    }

    @Override
    protected String getEntityType() {
        // Ensure the event is bound to the member of the organization being logged on, rather than the org.
        // This ensures authentication events are able to be filtered correctly when reporting from the user's
        // organization level.
        return "com.vmware.vcloud.entity.user";
    }

    @Override
    protected EntityRef extractEntityRef(Event event) {
        // The entity is the org member ref, matching the user entity type above, rather than the
        // org or the user ref.
        return orgUserRef;
    }

    @Override
    protected String extractEntityName(Event event) {
        // userRef must be non-null, since its name is dereferenced here and in
        // populateCurrentUserInfo.
        return userRef.getName();
    }

    @Override
    protected void populateCurrentUserInfo(Event event) {
        // Populate user context info
        event.setEntityRefProperty("currentContext.user.id", userRef);
        // At login the current and login user are the same ref, so the audit record shows one user
        // for both.
        event.setEntityRefProperty("currentContext.login.user.id", userRef);
        // When userRef has a name, AuditEventHandler uses it as the user name.
        event.setStringProperty("currentContext.user.name", userRef.getName());
        // Populate organization context info
        event.setEntityRefProperty("currentContext.org.id", orgRef);
        event.setEntityRefProperty("currentContext.login.org.id", orgRef);
        event.setEntityRefProperty("currentContext.login.member.id", orgUserRef);
        // Populate other context info
        event.setStringProperty("currentContext.user.clientIpAddress", clientIpAddress);
        // The proxy property is omitted when null or empty, so its absence means no proxy address
        // was given.
        if (StringUtils.isNotEmpty(proxyAddress)) {
            event.setStringProperty("currentContext.user.proxyAddress", proxyAddress);
        }
    }
}
