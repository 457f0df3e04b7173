package com.vmware.vcloud.backendbase.federation.identity;

import com.vmware.vcloud.api.presentation.entity.org.IdentityProviderType;
import com.vmware.vcloud.api.presentation.entity.org.SamlIdentityProviderSettings;
import com.vmware.vcloud.backendbase.identity.IdentityProvider;
import com.vmware.vcloud.common.model.BaseObjectId;

/**
 * An interface describing the identity provider related
 * data operations.
 */
public interface IdentityProviderService
{
   /**
    * Create a default integrated identity provider for the given tenant
    * 
    * @param orgId identifier of the tenant
    * @return IdentityProvider model
    */
   IdentityProvider createDefaultIdentityProvider(BaseObjectId orgId);
   
    /**
     * Delete all type of identity providers for a given tenant
     * 
     * @param orgId identifier of the tenant
     */
    public void deleteIdentityProviders(BaseObjectId orgId);
    /**
     * Get the identity provider of the given type for a tenant
     * 
     * @param orgId identifier of the tenant
     * @param type type of the identity provider
     * @return IdentityProvider model
     */
    public IdentityProvider getIdentityProvider(BaseObjectId orgId, IdentityProviderType type);

    /**
     * Create or updates the Federation Settings for this tenant
     * 
     * @param orgId
     * @param keyStore
     */
    void createOrUpdateFederationSettings(BaseObjectId orgId, byte[] keyStore);

    /**
     * Deletes the Federation Settings for this tenant.
     * @param orgId
     */
    public void deleteFederationSettings(BaseObjectId orgId);
    
    /**
     * Update the SAML identity provider for the given tenant
     * 
     * @param orgId
     * @param data
     */
    void updateSamlIdentityProvider(BaseObjectId orgId, SamlIdentityProviderSettings data);
    
    /**
     * Deletes the SAML IDP for this tenant.
     * 
     * @param orgId
     */
    public void deleteSamlIdentityProvider(BaseObjectId orgId);
    
    /**
     * Get the Settings for this organization
     * 
     * @param orgId
     * @return
     */
    public SamlIdentityProviderSettings getSamlIdentityProviderSettings(BaseObjectId orgId);
    
    /**
     * Get the Federation Settings for this organization
     * 
     * @param orgId
     * @return
     */
    public FederationSettings getFederationSettings(BaseObjectId orgId);

    /**
     * Set the SAML IdentityProvider enabled / disabled
     * @param orgId
     * @param enabled
     */
    public void setSamlIdentityProviderEnabled(BaseObjectId orgId, boolean enabled);
}
