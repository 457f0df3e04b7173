/*
 * Bridges two factory interfaces of the same name: the Spring Security SAML one it implements and
 * the program's own, which it delegates to.
 */
package com.vmware.vcloud.backendbase.federation.impl;

import com.vmware.vcloud.backendbase.federation.SAMLMessageStorageFactory;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Required;
import org.springframework.security.saml.storage.SAMLMessageStorage;

/**
 * Hands the library's SAML context provider the storage of the program's
 * SAMLMessageStorageFactory, so the response side finds the requests the entry point stored.
 */
public class MessageStorageFactoryAdapter implements org.springframework.security.saml.storage.SAMLMessageStorageFactory {

    private SAMLMessageStorageFactory messageStorageFactory;

    @Override
    public SAMLMessageStorage getMessageStorage(HttpServletRequest request) {
        // Each call asks the program's factory with the current request; the delegate must be set
        // before the first request, or this throws NullPointerException.
        return messageStorageFactory.createMessageStore(request);
    }

    @Required
    public void setMessageStorageFactory(SAMLMessageStorageFactory messageStorageFactory) {
        this.messageStorageFactory = messageStorageFactory;
    }
}
