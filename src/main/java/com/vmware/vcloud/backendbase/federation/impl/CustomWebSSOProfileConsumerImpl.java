/*
 * Extends the Spring SAML response consumer so that an assertion's own NotOnOrAfter condition sets
 * how old the assertion and its authentication may be. Bearer subject confirmations that lack a
 * Recipient get one from the local endpoint before validation. verifyAssertion computes the
 * allowed age into a thread-local, and the superclass validation reads it back through
 * getMaxAssertionTime and getMaxAuthenticationAge. The value is cleared afterwards so it never
 * carries over to the next assertion handled on the same thread.
 */
package com.vmware.vcloud.backendbase.federation.impl;

import com.vmware.ssdc.backendbase.interfaces.Constants;
import com.vmware.ssdc.backendbase.security.SecurityContextHolder;
import com.vmware.ssdc.util.Convert;
import com.vmware.vcloud.common.security.context.TenantData;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.util.Date;

import org.opensaml.common.SAMLException;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.core.Subject;
import org.opensaml.saml2.core.SubjectConfirmation;
import org.opensaml.saml2.core.SubjectConfirmationData;
import org.opensaml.xml.encryption.DecryptionException;
import org.opensaml.xml.validation.ValidationException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.saml.context.SAMLMessageContext;
import org.springframework.security.saml.websso.WebSSOProfileConsumerImpl;

public class CustomWebSSOProfileConsumerImpl extends WebSSOProfileConsumerImpl {
    private final Logger log = LoggerHelper.getLogger(CustomWebSSOProfileConsumerImpl.class.getName());
    /**
     * Per-thread, so concurrent validations each see their own limit; null means the superclass
     * defaults apply.
     */
    private final ThreadLocal<Integer> assertionValidity = new ThreadLocal<Integer>();

    @Override
    protected void verifyAssertion(Assertion assertion, AuthnRequest request, SAMLMessageContext context) throws AuthenticationException, SAMLException, org.opensaml.xml.security.SecurityException, ValidationException, DecryptionException {
        // Derive the allowed assertion age (in seconds) from the assertion's NotOnOrAfter condition
        if (assertion != null && assertion.getConditions() != null && assertion.getConditions().getNotOnOrAfter() != null) {
            Date now = new Date();
            Date end = assertion.getConditions().getNotOnOrAfter().toDate();
            // Remaining milliseconds until NotOnOrAfter; e.g. an assertion valid for another
            // 300000 ms gives a limit of 300 seconds.
            long max = end.getTime() - now.getTime();
            if (max > Integer.MAX_VALUE) {
                // Handle scenarios where IDP sends out assertion with time in the distant future
                assertionValidity.set(2147483);
            } else {
                assertionValidity.set(Convert.toInteger(max) / 1000);
            }
        }
        try {
            super.verifyAssertion(assertion, request, context);
        } finally {
            // Cleared in finally so that an exception during validation still leaves no stale
            // limit on a pooled thread.
            assertionValidity.set(null);
        }
    }

    @Override
    protected void verifySubject(Subject subject, AuthnRequest request, SAMLMessageContext context) throws SAMLException, DecryptionException {
        for (SubjectConfirmation confirmation : subject.getSubjectConfirmations()) {
            if (SubjectConfirmation.METHOD_BEARER.equals(confirmation.getMethod())) {
                SubjectConfirmationData data = confirmation.getSubjectConfirmationData();

                // Only bearer confirmations are patched; the endpoint's Location is preferred,
                // with ResponseLocation as the fallback, so the superclass recipient check has a
                // value to compare.
                if (data.getRecipient() == null) {
                    log.debug("Recipient is null for SubjectConfirmationData, fixing it.");
                    if(context.getLocalEntityEndpoint().getLocation() != null) {
                        data.setRecipient(context.getLocalEntityEndpoint().getLocation());
                    } else {
                        data.setRecipient(context.getLocalEntityEndpoint().getResponseLocation());
                    }
                }
            }
        }

        super.verifySubject(subject, request, context);
    }

    @Override
    public int getMaxAssertionTime() {
        // Both limits return the same assertion-derived seconds while a verification is in
        // progress on this thread.
        if (assertionValidity.get() != null) {
            return assertionValidity.get().intValue();
        } else {
            return super.getMaxAssertionTime();
        }
    }

    @Override
    public int getMaxAuthenticationAge() {
        if (assertionValidity.get() != null) {
            return assertionValidity.get().intValue();
        } else {
            return super.getMaxAuthenticationAge();
        }
    }

    private boolean isSystemOrg() {
        TenantData tenant = SecurityContextHolder.getTenant();
        return (tenant.getOrganization() != null && Constants.SYS_ORG_ID.equals(tenant.getOrganization().getOrgId()));
    }
}
