/*
 * Consumes holder-of-key SAML web SSO responses, adjusting the base checks according to whether
 * the tenant in the current multitenant security context is the system org. Before the base
 * verification, system-org assertions have their delegation restriction conditions replaced by an
 * audience restriction naming the local entity ID. For other orgs, the certificate found in the
 * holder-of-key confirmation must verify a signature that earlier request processing left in
 * request attributes. verifyAssertion turns the assertion's NotOnOrAfter into a per-thread count
 * of seconds. While the base verification runs, getMaxAssertionTime and getMaxAuthenticationAge
 * return that count, and it is cleared afterwards.
 */
package com.vmware.vcloud.backendbase.federation.impl;

import com.vmware.spring.security.multitenancy.context.MultitenantSecurityContext;
import com.vmware.ssdc.backendbase.interfaces.Constants;
import com.vmware.ssdc.util.Convert;
import com.vmware.ssdc.util.crypto.X509Util;
import com.vmware.vcloud.common.configuration.ConfigurationService;
import com.vmware.vcloud.common.security.context.TenantData;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.opensaml.common.SAMLException;
import org.opensaml.common.SAMLObject;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Audience;
import org.opensaml.saml2.core.AudienceRestriction;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.core.Condition;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.KeyInfoConfirmationDataType;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.SubjectConfirmation;
import org.opensaml.saml2.core.SubjectConfirmationData;
import org.opensaml.saml2.core.impl.AudienceBuilder;
import org.opensaml.saml2.core.impl.AudienceRestrictionBuilder;
import org.opensaml.samlext.saml2delrestrict.DelegationRestrictionType;
import org.opensaml.ws.transport.http.HttpServletRequestAdapter;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.encryption.DecryptionException;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.validation.ValidationException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.saml.context.SAMLMessageContext;
import org.springframework.security.saml.util.SAMLUtil;
import org.springframework.security.saml.websso.WebSSOProfileConsumerHoKImpl;

/**
 * Holder-of-key web SSO profile consumer with tenant-specific adjustments. Overrides
 * various methods:
 * <ul>
 * <li>For the system org, the method verifyAssertionConditions removes delegation
 * restriction conditions and adds an audience restriction for the local entity ID
 * before the conditions are verified.
 * <li>The method getUserAgentBase64Certificate takes the certificate from the Key Info
 * Confirmation Data of the holder-of-key subject confirmation in the assertion. For
 * orgs other than the system org, the holder-of-key signature passed in the request
 * attributes is verified against that certificate. If the assertion holds no such
 * certificate, the default lookup is used.
 * <li>In the verifyAssertion method we set assertion timeout based on conditions
 * in the assertion.
 * </ul>
 */
public class WebSSOProfileConsumerHokFixed extends WebSSOProfileConsumerHoKImpl
{

    /**
     * Per thread because one consumer instance serves concurrent requests. A null value means the
     * base limits apply.
     */
    private final ThreadLocal<Integer> conditionTimeout = new ThreadLocal<>();
    private final Base64 base64 = new Base64();

    @Autowired
    private ConfigurationService configurationService;

    /**
     * Fixes the audience restriction if necessary.
     */
    @Override
    protected void verifyAssertionConditions(Conditions conditions, SAMLMessageContext context,
                                             boolean audienceRequired)
                    throws SAMLException
    {
        if (this.isSystemOrg())
        {
            // Matches are gathered first and removed after the loop, so the live conditions list
            // is not changed while it is being iterated.
            List<Condition> conditionsToRemove = new LinkedList<Condition>();
            for (Condition condition : conditions.getConditions())
            {
                if (condition instanceof DelegationRestrictionType)
                {
                    conditionsToRemove.add(condition);
                }
            }

            conditions.getConditions().removeAll(conditionsToRemove);

            AudienceRestrictionBuilder audResBuilder = new AudienceRestrictionBuilder();
            AudienceRestriction audRes = audResBuilder.buildObject();
            AudienceBuilder audienceBuilder = new AudienceBuilder();
            Audience audience = audienceBuilder.buildObject();

            // The base audience check compares audiences against the local entity ID, so this
            // added restriction lets system-org assertions pass it.
            audience.setAudienceURI(context.getLocalEntityId());
            audRes.getAudiences().add(audience);
            conditions.getAudienceRestrictions().add(audRes);
        }
        // Runs for every org; only the system org gets the edits above.
        super.verifyAssertionConditions(conditions, context, audienceRequired);
    }

    /**
     * Takes the certificate from the holder-of-key subject confirmation of the first
     * assertion, verifying the holder-of-key signature for orgs other than the system
     * org. Falls back to the default lookup if the assertion holds no certificate.
     *
     * @param samlContext
     *            saml message context with request
     * @return base-64 encoded certificate
     * @throws SAMLException
     *                if certificate retrieval or signature verification fails
     */
    @Override
    protected String getUserAgentBase64Certificate(final SAMLMessageContext samlContext)
                    throws SAMLException
    {
        // Assumes a servlet-based inbound transport; any other adapter type fails with a
        // ClassCastException.
        HttpServletRequest request =
                        ((HttpServletRequestAdapter)samlContext.getInboundMessageTransport())
                                        .getWrappedRequest();
        String subjectCert = null;
        SAMLObject message = samlContext.getInboundSAMLMessage();
        Response response = (Response)message;
        // Only the first assertion is examined, and the response must contain at least one.
        Assertion assertion = response.getAssertions().get(0);
        // Later matches overwrite earlier ones: from each KeyInfo the first certificate is taken,
        // and the last KeyInfo that has any certificate wins. For example, KeyInfos holding [A1,
        // A2] and [B1] yield B1.
        for (SubjectConfirmation confirmation : assertion.getSubject().getSubjectConfirmations())
        {
            if (SubjectConfirmation.METHOD_HOLDER_OF_KEY.equals(confirmation.getMethod()))
            {
                SubjectConfirmationData data = confirmation.getSubjectConfirmationData();
                if (data != null && data instanceof KeyInfoConfirmationDataType)
                {
                    KeyInfoConfirmationDataType keyConfirm = (KeyInfoConfirmationDataType)data;
                    for (XMLObject xmlInfo : keyConfirm.getKeyInfos())
                    {
                        KeyInfo keyInfo = (KeyInfo)xmlInfo;
                        List<String> certificates = SAMLUtil.getBase64EncodeCertificates(keyInfo);
                        if (certificates != null && certificates.size() > 0)
                        {
                            subjectCert = certificates.get(0);
                        }
                    }
                }
            }
        }
        if (subjectCert != null)
        {
            if (this.isSystemOrg())
            {
                // The system org is trusted on the certificate alone, with no signature check.
                return subjectCert;
            }
            String signature = (String)request.getAttribute("hok.signature");
            String signatureAlg = (String)request.getAttribute("hok.signature.alg");
            String tokenToVerify = (String)request.getAttribute("saml.original.token");
            // Throws a SAMLException on any failure, so the certificate is returned only after its
            // signature has been verified.
            verifySignature(subjectCert, signature, signatureAlg, tokenToVerify);
            return subjectCert;
        }

        // With no holder-of-key certificate in the assertion, the base class's own lookup decides.
        return super.getUserAgentBase64Certificate(samlContext);
    }

    @Override
    protected void verifyAssertion(final Assertion assertion, final AuthnRequest authnRequest,
                                   final SAMLMessageContext context)
                    throws AuthenticationException, SAMLException, org.opensaml.xml.security.SecurityException,
                    ValidationException, DecryptionException
    {
        if (assertion != null && assertion.getConditions() != null
                        && assertion.getConditions().getNotOnOrAfter() != null)
        {
            Date now = new Date();
            Date end = assertion.getConditions().getNotOnOrAfter().toDate();
            // Milliseconds until NotOnOrAfter, stored below in whole seconds. Integer division
            // truncates, so 1,999 ms becomes 1 s.
            long skew = (end.getTime() - now.getTime());

            if (skew > Integer.MAX_VALUE)
            {
                // Clamps windows longer than Integer.MAX_VALUE ms, about 24.8 days, to 2,147,483
                // seconds, so the conversion to int cannot overflow.
                this.conditionTimeout.set(Integer.MAX_VALUE / 1000);
            }
            else
            {
                this.conditionTimeout.set(Convert.toInteger(skew) / 1000);
            }
        }
        try
        {
            super.verifyAssertion(assertion, authnRequest, context);
        }
        finally
        {
            // Cleared in finally, even when verification throws, so a window from this assertion
            // is never applied to a later request on the same pooled thread.
            this.conditionTimeout.set(null);
        }
    }

    @Override
    public int getMaxAssertionTime()
    {
        // Both limits report the same window while a verification on this thread is running.
        if (this.conditionTimeout.get() != null)
        {
            return this.conditionTimeout.get();
        }
        return super.getMaxAssertionTime();
    }

    @Override
    public int getMaxAuthenticationAge()
    {
        if (this.conditionTimeout.get() != null)
        {
            return this.conditionTimeout.get();
        }
        return super.getMaxAuthenticationAge();
    }

    private boolean isSystemOrg()
    {
        TenantData tenant =
                        (TenantData)((MultitenantSecurityContext)SecurityContextHolder.getContext())
                                        .getTenant();
        // Expects the context to hold a non-null tenant; without an organization, the tenant is
        // not the system org.
        return tenant.getOrganization() != null
                        && Constants.SYS_ORG_ID.equals(tenant.getOrganization().getOrgId());
    }

    private void verifySignature(String subjectCert, String signature, String signatureAlg,
                                 String tokenToVerify)
                    throws SAMLException
    {
        // Missing inputs are rejected before any cryptographic work, with a message that differs
        // from a failed verification.
        if (StringUtils.isBlank(signature) || StringUtils.isBlank(signatureAlg))
        {
            throw new SAMLException(
                            "Signature or signature algorithm not provided for holder-of-key verification.");
        }
        try
        {
            // The certificate is DER bytes encoded in Base64, which X509Util parses into a
            // certificate.
            byte[] certBytes = base64.decode(subjectCert.getBytes());
            Certificate cert = X509Util.createCertificate(certBytes);
            // The algorithm name from the request is used as a JCA signature name, such as
            // SHA256withRSA. An unknown name raises NoSuchAlgorithmException, which is wrapped
            // below.
            Signature sigVerifier = Signature.getInstance(signatureAlg);
            sigVerifier.initVerify(cert);
            // The token is hashed as platform-default-charset bytes, so the signer must have
            // signed the same byte encoding.
            sigVerifier.update(tokenToVerify.getBytes());
            byte[] signatureBytes = base64.decode(signature);
            // A well-formed signature that does not match produces a false result rather than an
            // exception, and so is reported separately.
            if (!sigVerifier.verify(signatureBytes))
            {
                throw new SAMLException("Invalid holder-of-key signature.");
            }
        }
        catch (NoSuchAlgorithmException | CertificateException | InvalidKeyException | SignatureException e)
        {
            // Checked JCA and certificate failures are wrapped, so callers see only SAMLException.
            throw new SAMLException("Unable to verify holder-of-key signature.", e);
        }
    }
}
