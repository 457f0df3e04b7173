/*
 * SAML entry point that attaches message storage to the context before sending an authentication
 * request over the ECP or browser SSO profile. The storage comes from the injected
 * SAMLMessageStorageFactory, falling back to HTTP-session storage when no factory is set, and lets
 * the sent request be recorded for later matching with the response. Browser SSO uses the
 * holder-of-key profile when the assertion consumer service selected by the profile options has
 * the HoK binding and that profile is configured; otherwise it uses the plain WebSSO profile.
 */
package com.vmware.vcloud.backendbase.federation.impl;

import com.vmware.vcloud.backendbase.federation.SAMLMessageStorageFactory;

import javax.servlet.http.HttpServletRequest;

import org.opensaml.common.SAMLException;
import org.opensaml.saml2.metadata.AssertionConsumerService;
import org.opensaml.saml2.metadata.SPSSODescriptor;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.ws.message.encoder.MessageEncodingException;
import org.opensaml.ws.transport.http.HttpServletRequestAdapter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.saml.SAMLEntryPoint;
import org.springframework.security.saml.context.SAMLMessageContext;
import org.springframework.security.saml.storage.HttpSessionStorage;
import org.springframework.security.saml.storage.SAMLMessageStorage;
import org.springframework.security.saml.util.SAMLUtil;
import org.springframework.security.saml.websso.WebSSOProfileOptions;

public class CustomSamlEntryPoint extends SAMLEntryPoint {
    protected SAMLMessageStorageFactory messageStorageFactory;

    @Override
    protected void initializeECP(SAMLMessageContext context, AuthenticationException e)
            throws MetadataProviderException, SAMLException, MessageEncodingException {

        // The inbound transport must be an HttpServletRequestAdapter; the cast throws otherwise.
        HttpServletRequest request = ((HttpServletRequestAdapter) context.getInboundMessageTransport()).getWrappedRequest();
        SAMLMessageStorage storage = null;


        if (messageStorageFactory != null) {
            // Storage must be on the context before the profile sends the request, since the
            // profile records the outgoing message there.
            storage = messageStorageFactory.createMessageStore(request);
        } else {
            storage = new HttpSessionStorage(request);
        }
        context.setMessageStorage(storage);

        // Profile options are built by the superclass from the context and the triggering
        // exception.
        WebSSOProfileOptions options = getProfileOptions(context, e);

        logger.debug("Processing SSO using ECP profile");
        webSSOprofileECP.sendAuthenticationRequest(context, options);
        samlLogger.log("AuthNRequest", "SUCCESS", context, e);
    }

    @Override
    protected void initializeSSO(SAMLMessageContext context, AuthenticationException e)
            throws MetadataProviderException, SAMLException, MessageEncodingException {

        HttpServletRequest request = ((HttpServletRequestAdapter) context.getInboundMessageTransport()).getWrappedRequest();
        SAMLMessageStorage storage = null;

        if (messageStorageFactory != null) {
            storage = messageStorageFactory.createMessageStore(request);
        } else {
            storage = new HttpSessionStorage(request);
        }
        context.setMessageStorage(storage);

        WebSSOProfileOptions options = getProfileOptions(context, e);

        // The consumer service is looked up in the local SP metadata using the assertion consumer
        // index from the options.
        AssertionConsumerService consumerService = SAMLUtil.getConsumerService((SPSSODescriptor) context.getLocalEntityRoleMetadata(), options.getAssertionConsumerIndex());

        if ("urn:oasis:names:tc:SAML:2.0:profiles:holder-of-key:SSO:browser".equals(consumerService.getBinding())) {
            // If HoK is requested but not configured, the method falls through to the plain WebSSO
            // profile instead of failing.
            if (webSSOprofileHoK != null) {
                // Use the WebSSO HolderOfKey profile
                logger.debug("Processing SSO using WebSSO HolderOfKey profile");
                webSSOprofileHoK.sendAuthenticationRequest(context, options);
                samlLogger.log("AuthNRequest", "SUCCESS", context, e);
                return;
            } else {
                logger.warn("WebSSO HoK profile was specified to be used, but profile is not configured in the EntryPoint, HoK will be skipped");
            }
        }

        // Use the WebSSO profile
        logger.debug("Processing SSO using WebSSO profile");
        webSSOprofile.sendAuthenticationRequest(context, options);
        samlLogger.log("AuthNRequest", "SUCCESS", context, e);
    }

    @Autowired
    public void setMessageStorageFactory(SAMLMessageStorageFactory messageStorageFactory) {
        this.messageStorageFactory = messageStorageFactory;
    }
}
