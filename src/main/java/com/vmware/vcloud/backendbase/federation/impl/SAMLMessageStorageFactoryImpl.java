/*
 * Supplies the SAMLMessageStorage that the entry point attaches to each SAML message context,
 * chosen by the storage type fixed at construction. In-memory mode creates a fresh
 * HttpSessionStorage bound to the request each time. Persistent mode returns the one injected
 * PersistentMessageStorage, shared across all requests.
 */
package com.vmware.vcloud.backendbase.federation.impl;

import com.vmware.vcloud.backendbase.federation.SAMLMessageStorageFactory;
import com.vmware.vcloud.backendbase.federation.StorageType;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Required;
import org.springframework.security.saml.storage.HttpSessionStorage;
import org.springframework.security.saml.storage.SAMLMessageStorage;

/**
 * Configurable factory for enabling switching type of Storages at runtime.
 * <p/>
 * Objects of this class should be constructed by Spring in case persistent
 * storage is used, or the constructor taking a type should be used for
 * in-memory storage.
 */
public class SAMLMessageStorageFactoryImpl implements SAMLMessageStorageFactory {
    // storage type chosen at construction
    private final StorageType type;

    private PersistentMessageStorage persistentMessageStorage;

    /**
     * By default persistent storage is enabled.
     */
    public SAMLMessageStorageFactoryImpl() {
        type = StorageType.PERSISTENT;
    }

    /**
     * Constuctor for other modes of operation.
     *
     * @param type type of Storage used (persistent or http session)
     */
    public SAMLMessageStorageFactoryImpl(StorageType type) {
        // A null type makes the switch in createMessageStore throw NullPointerException.
        this.type = type;
    }

    @Override
    public SAMLMessageStorage createMessageStore(HttpServletRequest request) {
        switch (type) {
            case IN_MEMORY:
                return new HttpSessionStorage(request);
            case PERSISTENT:
                // Returns null if no persistent storage has been injected.
                return persistentMessageStorage;
            default:
                // Any other StorageType value yields null.
                return null;
        }
    }

    @Override
    public StorageType getType() {
        return type;
    }

    @Required
    public void setPersistentMessageStorage(PersistentMessageStorage persistentMessageStorage) {
        this.persistentMessageStorage = persistentMessageStorage;
    }
}
