package com.vmware.vcloud.backendbase.federation;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.saml.storage.SAMLMessageStorage;

/**
 * Interface to describe how how trust relationship storage should be created depending on the SCOPE
 * and CONTEXT of the factory. This basically gives us a way to create a list of message storage
 * providers and then the component that is configured to take advantage of the type of storage, can
 * look this storage factory bean up and ask if for an instance of it.
 */
public interface SAMLMessageStorageFactory {

   /**
    * @return the StorageType it represents, will never be null. This return value serves as a key
    * against which to perform lookups.
    */
   StorageType getType();

   /**
    * As the name implies, creates an instance of SAMLMessageStorage class based on the HTTPReqeust.
    * The reason the request is passed into the method is because certain implementations may need
    * additional information from within the request to create a customised object. An example would
    * be if a distributed store is storing multiple SAML messages, but each message needs to go in a
    * uniquely identified storage bucket. If in HTTPSession storage, potentially the same session
    * could be used to store multiple requests, some info on the request could be used to created a
    * unique storage instance.
    * 
    * @return create the SAMLMessageStorage object, will never be return null.
    */
   SAMLMessageStorage createMessageStore(HttpServletRequest request);
}
