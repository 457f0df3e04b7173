/*
 * STAND-IN for the attribute-name enum of the vSphere SSO SAML token profile (a type
 * generated from that profile's schema, shipped with the vSphere SSO client libraries, which
 * cannot be had here). It holds only the two constants the program reads, each giving the
 * attribute name (URI) through value().
 */
package com.rsa.names._2010._04.std_prof.saml2;

public enum AttributeNames {

   HTTP_SCHEMAS_XMLSOAP_ORG_WS_2005_05_IDENTITY_CLAIMS_GIVENNAME("http://schemas.xmlsoap.org/ws/2005/05/identity/claims/givenname"),
   HTTP_RSA_COM_SCHEMAS_ATTR_NAMES_2009_01_GROUP_IDENTITY("http://rsa.com/schemas/attr-names/2009/01/GroupIdentity");

   private final String value;

   AttributeNames(String value) {
      this.value = value;
   }

   public String value() {
      return value;
   }
}
