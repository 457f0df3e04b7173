/*
 * Base for Spring-wired services. It holds a security manager and a session manager set through
 * setters, plus an autowired operations manager, and each subclass supplies its own logger.
 * Subclasses such as the event and right services reach these collaborators through the getters.
 */
package com.vmware.vcloud.backendbase.management.system;

import com.vmware.ssdc.backendbase.interfaces.ISecurityManager;
import com.vmware.ssdc.backendbase.interfaces.SessionManager;
import com.vmware.ssdc.backendbase.services.OperationsManager;
import com.vmware.vcloud.api.presentation.entity.common.AccessControllableEntity;
import com.vmware.vcloud.api.presentation.entity.common.EntitySpec;
import com.vmware.vcloud.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;

public abstract class AbstractService {

    private ISecurityManager securityManager;
    private SessionManager sessionManager;

    @Autowired
    OperationsManager operationsManager;

    protected AbstractService() {

    }

    public void setSecurityManager(ISecurityManager securityManager) {

        this.securityManager = securityManager;
    }

    public ISecurityManager getSecurityManager() {

        return this.securityManager;
    }

    /**
     * Lets the operations manager fill in the operations the entity allows. operationsManager is
     * set only by autowiring, so this needs an instance that Spring has built.
     */
    protected void setAllowedOperations(EntitySpec entity) {

        // The entity must really be an AccessControllableEntity at run time, or this throws
        // ClassCastException.
        operationsManager.populateSpecOperations((AccessControllableEntity) entity);
    }

    protected abstract Logger getClassLogger();

    @Required
    public void setSessionManager(SessionManager sessionManager) {

        this.sessionManager = sessionManager;
    }

    public SessionManager getSessionManager() {

        return sessionManager;
    }

}
