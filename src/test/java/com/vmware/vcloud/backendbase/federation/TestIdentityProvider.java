/*
 * Plays the identity provider for federation tests: each instance gets a random entity ID and a
 * private key with its certificate from a freshly generated key store. metadata() publishes the
 * entity ID, the signing certificate and an SSO location derived from that ID, so a service
 * provider that loads it can check signatures made with the key. response() assembles an OpenSAML
 * Response object tree with one assertion, marshals it to DOM, signs the assertion, and returns
 * the XML base64 encoded. Every builder call goes through the shared OpenSAML Configuration, so
 * that library must be bootstrapped before any method here runs.
 */
package com.vmware.vcloud.backendbase.federation;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.List;
import java.util.UUID;

import javax.xml.namespace.QName;

import org.apache.commons.codec.binary.Base64;
import org.joda.time.DateTime;
import org.opensaml.common.SAMLVersion;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.Audience;
import org.opensaml.saml2.core.AudienceRestriction;
import org.opensaml.saml2.core.AuthnContext;
import org.opensaml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml2.core.AuthnStatement;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.KeyInfoConfirmationDataType;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.Status;
import org.opensaml.saml2.core.StatusCode;
import org.opensaml.saml2.core.Subject;
import org.opensaml.saml2.core.SubjectConfirmation;
import org.opensaml.saml2.core.SubjectConfirmationData;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureConstants;
import org.opensaml.xml.signature.Signer;
import org.opensaml.xml.signature.X509Certificate;
import org.opensaml.xml.signature.X509Data;
import org.opensaml.xml.util.XMLHelper;
import org.w3c.dom.Element;

import com.vmware.ssdc.backendbase.util.FederationUtil;

/**
 * The identity provider's part in the tests: its metadata, and signed SAML Responses built with
 * OpenSAML (bearer or holder-of-key).
 */
final class TestIdentityProvider {

   /**
    * Random per instance, so two providers in one test never share an issuer; the Issuer values,
    * the metadata entityID and the SSO Location all derive from it.
    */
   final String entityId = "http://idp-" + UUID.randomUUID() + ".example/idp";
   final PrivateKey key;
   final java.security.cert.X509Certificate certificate;

   /**
    * Key and certificate come from one store, so the certificate in metadata() always matches the
    * key that signs response().
    */
   TestIdentityProvider() throws Exception {
      KeyStore store = FederationUtil.deserializeKeyStore(FederationUtil.generateKeyStore("idp"));
      key = FederationUtil.getPrivateKey(store);
      certificate = FederationUtil.getCertificate(store);
   }

   String metadata() throws Exception {
      return "<md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\" entityID=\"" + entityId + "\">"
            + "<md:IDPSSODescriptor protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\">"
            + "<md:KeyDescriptor use=\"signing\"><ds:KeyInfo xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"><ds:X509Data>"
            + "<ds:X509Certificate>" + Base64.encodeBase64String(certificate.getEncoded()) + "</ds:X509Certificate>"
            + "</ds:X509Data></ds:KeyInfo></md:KeyDescriptor>"
            + "<md:SingleSignOnService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect\" Location=\"" + entityId + "/sso\"/>"
            + "</md:IDPSSODescriptor></md:EntityDescriptor>";
   }

   /**
    * A Response with one signed assertion for the user and the groups (in the named attribute),
    * base64 encoded as the POST binding sends it. With a holder certificate the subject is confirmed holder-of-key, otherwise bearer.
    */
   String response(String destination, String audience, String inResponseTo, String user, String groupAttributeName,
         List<String> groups, java.security.cert.X509Certificate holder) throws Exception {
      // One instant serves every issue time, the authentication time and both validity windows, so
      // all times in one Response agree.
      DateTime now = new DateTime();
      Response response = build(Response.DEFAULT_ELEMENT_NAME);
      // The "_" prefix keeps the ID a valid XML NCName, which cannot start with a digit the way a
      // UUID string can.
      response.setID("_" + UUID.randomUUID());
      response.setVersion(SAMLVersion.VERSION_20);
      response.setIssueInstant(now);
      response.setDestination(destination);
      response.setInResponseTo(inResponseTo);
      // issuer() builds a new Issuer on each call because an OpenSAML XMLObject can have only one
      // parent, and the response and the assertion each need one.
      response.setIssuer(issuer());
      Status status = build(Status.DEFAULT_ELEMENT_NAME);
      StatusCode code = build(StatusCode.DEFAULT_ELEMENT_NAME);
      code.setValue(StatusCode.SUCCESS_URI);
      status.setStatusCode(code);
      response.setStatus(status);

      Assertion assertion = build(Assertion.DEFAULT_ELEMENT_NAME);
      assertion.setID("_" + UUID.randomUUID());
      assertion.setVersion(SAMLVersion.VERSION_20);
      assertion.setIssueInstant(now);
      assertion.setIssuer(issuer());

      Subject subject = build(Subject.DEFAULT_ELEMENT_NAME);
      NameID nameId = build(NameID.DEFAULT_ELEMENT_NAME);
      nameId.setFormat(NameID.UNSPECIFIED);
      nameId.setValue(user);
      subject.setNameID(nameId);
      SubjectConfirmation confirmation = build(SubjectConfirmation.DEFAULT_ELEMENT_NAME);
      SubjectConfirmationData data;
      // A null holder gives a bearer confirmation; any certificate switches to holder-of-key.
      if (holder == null) {
         confirmation.setMethod(SubjectConfirmation.METHOD_BEARER);
         data = build(SubjectConfirmationData.DEFAULT_ELEMENT_NAME);
      } else {
         confirmation.setMethod(SubjectConfirmation.METHOD_HOLDER_OF_KEY);
         // Holder-of-key needs the KeyInfoConfirmationDataType builder, so the element is still
         // named SubjectConfirmationData but carries that xsi:type; the cast to
         // KeyInfoConfirmationDataType further down only holds because of this.
         data = (SubjectConfirmationData) Configuration.getBuilderFactory().getBuilder(KeyInfoConfirmationDataType.TYPE_NAME)
               .buildObject(SubjectConfirmationData.DEFAULT_ELEMENT_NAME, KeyInfoConfirmationDataType.TYPE_NAME);
         KeyInfo keyInfo = build(KeyInfo.DEFAULT_ELEMENT_NAME);
         X509Data x509Data = build(X509Data.DEFAULT_ELEMENT_NAME);
         X509Certificate cert = build(X509Certificate.DEFAULT_ELEMENT_NAME);
         // The holder certificate is embedded as base64 of its DER encoding, the form the
         // confirming party compares against.
         cert.setValue(Base64.encodeBase64String(holder.getEncoded()));
         x509Data.getX509Certificates().add(cert);
         keyInfo.getX509Datas().add(x509Data);
         ((KeyInfoConfirmationDataType) data).getKeyInfos().add(keyInfo);
      }
      // Both confirmation kinds expire five minutes after now and are tied to the same recipient
      // and request ID as the Response.
      data.setNotOnOrAfter(now.plusMinutes(5));
      data.setRecipient(destination);
      data.setInResponseTo(inResponseTo);
      confirmation.setSubjectConfirmationData(data);
      subject.getSubjectConfirmations().add(confirmation);
      assertion.setSubject(subject);

      Conditions conditions = build(Conditions.DEFAULT_ELEMENT_NAME);
      // NotBefore is one minute before the issue instant, so a consumer whose clock lags slightly
      // still accepts the assertion; the upper bound matches the confirmation data.
      conditions.setNotBefore(now.minusMinutes(1));
      conditions.setNotOnOrAfter(now.plusMinutes(5));
      AudienceRestriction restriction = build(AudienceRestriction.DEFAULT_ELEMENT_NAME);
      Audience aud = build(Audience.DEFAULT_ELEMENT_NAME);
      aud.setAudienceURI(audience);
      restriction.getAudiences().add(aud);
      conditions.getAudienceRestrictions().add(restriction);
      assertion.setConditions(conditions);

      AuthnStatement authn = build(AuthnStatement.DEFAULT_ELEMENT_NAME);
      authn.setAuthnInstant(now);
      AuthnContext context = build(AuthnContext.DEFAULT_ELEMENT_NAME);
      AuthnContextClassRef classRef = build(AuthnContextClassRef.DEFAULT_ELEMENT_NAME);
      // The authentication context is declared as password over protected transport.
      classRef.setAuthnContextClassRef(AuthnContext.PPT_AUTHN_CTX);
      context.setAuthnContextClassRef(classRef);
      authn.setAuthnContext(context);
      assertion.getAuthnStatements().add(authn);

      // Exactly one attribute is always added, even for an empty group list, in which case it has
      // no values.
      AttributeStatement attributes = build(AttributeStatement.DEFAULT_ELEMENT_NAME);
      Attribute groupAttribute = build(Attribute.DEFAULT_ELEMENT_NAME);
      groupAttribute.setName(groupAttributeName);
      for (String group : groups) {
         // Each value is built as xs:string under the element saml2:AttributeValue in the
         // assertion namespace, one value per group in list order.
         XSString value = (XSString) Configuration.getBuilderFactory().getBuilder(XSString.TYPE_NAME)
               .buildObject(Attribute.DEFAULT_ELEMENT_NAME.getNamespaceURI(), "AttributeValue", "saml2", XSString.TYPE_NAME);
         value.setValue(group);
         groupAttribute.getAttributeValues().add(value);
      }
      attributes.getAttributes().add(groupAttribute);
      assertion.getAttributeStatements().add(attributes);

      // The credential pairs this provider's certificate with its key; no KeyInfo is set on the
      // signature, so a verifier must take the certificate from metadata().
      BasicX509Credential credential = new BasicX509Credential();
      credential.setEntityCertificate(certificate);
      credential.setPrivateKey(key);
      Signature signature = build(Signature.DEFAULT_ELEMENT_NAME);
      signature.setSigningCredential(credential);
      signature.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA1);
      signature.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
      // Only the assertion is signed, not the enclosing Response.
      assertion.setSignature(signature);
      response.getAssertions().add(assertion);

      // Marshalling must come before signing: the signer computes over the DOM, and the signature
      // value is written into this same element.
      Element element = Configuration.getMarshallerFactory().getMarshaller(response).marshall(response);
      // Because signing writes into the marshalled DOM, serializing the element afterwards yields
      // the signed XML.
      Signer.signObject(signature);
      // The XML is serialized, taken as UTF-8 bytes and base64 encoded, as the POST binding
      // carries it.
      return Base64.encodeBase64String(XMLHelper.nodeToString(element).getBytes("UTF-8"));
   }

   private Issuer issuer() {
      Issuer issuer = build(Issuer.DEFAULT_ELEMENT_NAME);
      issuer.setValue(entityId);
      return issuer;
   }

   /**
    * The cast is unchecked: the caller's target type picks T, so a mismatched element name fails
    * with ClassCastException at the assignment, not inside this method.
    */
   @SuppressWarnings("unchecked")
   private static <T> T build(QName name) {
      return (T) Configuration.getBuilderFactory().getBuilder(name).buildObject(name);
   }
}
