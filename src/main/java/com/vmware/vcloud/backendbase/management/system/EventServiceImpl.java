/*
 * Lets a system administrator post an external event after its references are checked. postEvent
 * resolves the organization and org user through the security manager, writes names and the acting
 * user into the caller's params, then hands them to the events manager. A reference that cannot be
 * resolved, or a user outside the organization, ends in ResourceNotFoundException before anything
 * is posted.
 */
package com.vmware.vcloud.backendbase.management.system;

import com.vmware.ssdc.backendbase.interfaces.IOrganization;
import com.vmware.ssdc.backendbase.interfaces.IOrganizationUser;
import com.vmware.ssdc.backendbase.security.Operation;
import com.vmware.ssdc.backendbase.services.ExternalEventsManager;
import com.vmware.ssdc.library.exceptions.LMCouldNotFindObjectWithID;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.entity.common.EventCreationParams;
import com.vmware.vcloud.api.presentation.service.EventService;
import com.vmware.vcloud.api.presentation.service.ResourceNotFoundException;
import com.vmware.vcloud.backendbase.annotation.security.Secure;
import com.vmware.vcloud.backendbase.common.validate.ValidationUtil;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import org.springframework.beans.factory.annotation.Required;

public class EventServiceImpl extends AbstractService implements EventService {

    private static final Logger logger = LoggerHelper
            .getLogger(EventServiceImpl.class.getName());

    private ExternalEventsManager externalEventsManager;

    @Required
    public void setExternalEventsManager(
            ExternalEventsManager externalEventsManager) {

        this.externalEventsManager = externalEventsManager;
    }

    @Secure(Operation.SYS_ADMIN_ONLY)
    public void postEvent(EventCreationParams params) {

        // Check that org references are valid
        EntityRef orgUserRef = params.getOrgUser();
        EntityRef orgRef = params.getOrganization();
        BaseObjectId orgId = BaseObjectId.from(orgRef);
        IOrganization org = getSecurityManager().findOrg(orgId);
        // A missing organization is reported with the caller's own reference. When the
        // organization is found, its name is written back into that reference, so params change.
        if (org == null) {
            throw new ResourceNotFoundException(orgRef);
        } else {
            // Fill in the org name
            orgRef.setName(org.getName());
        }

        IOrganizationUser orgUser = null;
        // The lookup can fail by throwing or by returning null; both lead to the same not-found
        // error below.
        try {
            BaseObjectId orgMemberId = BaseObjectId.from(orgUserRef);
            orgUser = getSecurityManager().findOrgUser(orgMemberId);
        } catch (LMCouldNotFindObjectWithID ex) {
            logger.debug(ex, "Cannot find {0} with ID {1}",
                    orgUserRef.getType(), orgUserRef.getId());
            throw new ResourceNotFoundException(orgUserRef);
        }
        // If the user is missing or not valid for the given org, throw not
        // found.
        if (orgUser == null
                || !ValidationUtil.isValidUserForOrg(
                        orgUser.getOrganizationId(), org.getOrganizationId())) {
            // Reached when the user is null or ValidationUtil rejects the user's organization id
            // against the organization's.
            throw new ResourceNotFoundException(orgUserRef);
        }

        // Fill in the user name
        orgUserRef.setName(orgUser.getMemberName());
        // The acting user reference is built from the member id, the user entity type and the
        // member name, and is stored on params before posting.
        BaseObjectId userId = orgUser.getMemberId();
        EntityRef userRef = new EntityRef(userId.getId(),
                "com.vmware.vcloud.entity.user", orgUser.getMemberName());
        params.setUser(userRef);

        // Post the event
        externalEventsManager.post(params);
    }

    @Override
    protected Logger getClassLogger() {

        return logger;
    }
}
