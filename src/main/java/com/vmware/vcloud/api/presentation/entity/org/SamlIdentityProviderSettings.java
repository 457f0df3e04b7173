/*
 * Wraps the metadata as one unparsed string. It starts null and is returned exactly as set, with
 * nothing checked.
 */
package com.vmware.vcloud.api.presentation.entity.org;

import java.io.Serializable;

/**
 * A SAML identity provider, given by its metadata document.
 */
public class SamlIdentityProviderSettings implements Serializable {

   private static final long serialVersionUID = 1L;

   private String metadata;

   public String getMetadata() {
      return metadata;
   }

   public void setMetadata(String metadata) {
      this.metadata = metadata;
   }
}
