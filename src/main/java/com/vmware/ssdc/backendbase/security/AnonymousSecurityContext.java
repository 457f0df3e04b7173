/*
 * Security context for requests with no user. It always reports itself as anonymous and never as
 * admin, and every user, role, member and operation accessor or mutator throws
 * UnsupportedOperationException. Callers must therefore check isAnonymous before touching identity
 * data.
 */
package com.vmware.ssdc.backendbase.security;

import com.vmware.ssdc.backendbase.interfaces.SecurityContext;
import com.vmware.vcloud.common.model.BaseObjectId;

import java.util.List;

public class AnonymousSecurityContext extends SecurityContext {

    private static final long serialVersionUID = 1L;

    @Override
    public boolean isAdmin() {
        return false;
    }

    /**
     * Ignored rather than rejected, so isAdmin stays false whatever is passed in.
     */
    @Override
    public void setAdmin(boolean isAdmin) {
        // Do nothing
    }

    @Override
    public boolean isAnonymous() {
        return true;
    }

    @Override
    public void setOperations(List<Operation> operations) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<BaseObjectId> getOrgMemberIdList() {
        // AclManagerImpl.findAvailableOperationsBasedOnAcl calls this and would therefore throw
        // for an anonymous caller.
        throw new UnsupportedOperationException();
    }

    @Override
    public List<String> getRoles() {
        throw new UnsupportedOperationException();
    }

    @Override
    public BaseObjectId getUserId() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getUserName() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setOrganizationName(String organizationName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setRoles(List<String> roles) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setUserId(BaseObjectId userId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setUserName(String userName) {
        throw new UnsupportedOperationException();
    }

}
