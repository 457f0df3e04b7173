/*
 * Stores each tenant's identity-provider rows, federation key-store settings and SAML
 * identity-provider metadata through the injected DAOs, and evicts entries from a shared SAML
 * metadata cache after writes. An integrated provider is created on demand. A SAML provider is a
 * provider row whose definition id points at a separate SAML settings row; the first metadata
 * upload creates it disabled, and later uploads update it in place. Metadata is trimmed and
 * test-parsed before any write, so bad input fails with a bad-request error and leaves the
 * datastore untouched. Federation settings returned to callers combine the stored key store with
 * the SAML provider's enabled flag.
 */
package com.vmware.vcloud.backendbase.federation.identity.impl;

import com.vmware.ssdc.backendbase.dao.FederatedGroupDao;
import com.vmware.ssdc.backendbase.dao.FederatedUserDao;
import com.vmware.ssdc.backendbase.dao.FederationSettingsDao;
import com.vmware.ssdc.backendbase.dao.IdentityProviderDao;
import com.vmware.ssdc.backendbase.dao.OrganizationDao;
import com.vmware.ssdc.backendbase.dao.SamlIdentityProviderSettingsDao;
import com.vmware.ssdc.backendbase.util.FederationUtil;
import com.vmware.vcloud.api.presentation.entity.org.IdentityProviderType;
import com.vmware.vcloud.api.presentation.entity.org.SamlIdentityProviderSettings;
import com.vmware.vcloud.api.presentation.service.BadRequestException;
import com.vmware.vcloud.api.presentation.service.MessageId;
import com.vmware.vcloud.backendbase.federation.identity.FederationSettings;
import com.vmware.vcloud.backendbase.federation.identity.IdentityProviderService;
import com.vmware.vcloud.backendbase.federation.impl.StringMetadataProvider;
import com.vmware.vcloud.backendbase.identity.IdentityProvider;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.identity.FederationSettingsModel;
import com.vmware.vcloud.common.model.identity.IdentityProviderModel;
import com.vmware.vcloud.common.model.identity.SamlIdentityProviderSettingsModel;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.security.cert.X509Certificate;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import org.apache.commons.lang.StringUtils;
import org.opensaml.saml2.metadata.provider.MetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.xml.parse.ParserPool;
import org.springframework.beans.factory.annotation.Required;

/**
 * Implementation of {@link IdentityProviderService}. This class performs
 * IDP related CRUD operations.
 */
public class IdentityProviderServiceImpl implements IdentityProviderService {

    private final Logger log = LoggerHelper.getLogger(IdentityProviderServiceImpl.class.getName());

    private IdentityProviderDao identityProviderDao;

    private FederationSettingsDao federationSettingsDao;
    
    private SamlIdentityProviderSettingsDao samlIdentityProviderSettingsDao;

    private FederatedUserDao federatedUserDao;

    private FederatedGroupDao federatedGroupDao;

    private OrganizationDao orgDao;

    /**
     * Used only to test-parse uploaded metadata before it is stored.
     */
    private ParserPool parser;

    /**
     * Holds entries under two key forms: the plain org id string for the tenant entry, and
     * "samlMetadataProvider.<orgId>" for the provider entry. This class only removes entries from
     * it.
     */
    private Cache samlMetadataCache;
    
    @Required
    public void setIdentityProviderDao(IdentityProviderDao identityProviderDao) {
        this.identityProviderDao = identityProviderDao;
    }

    @Required
    public void setFederationSettingsDao(FederationSettingsDao federationSettingsDao) {
        this.federationSettingsDao = federationSettingsDao;
    }

    @Required
    public void setFederatedUserDao(FederatedUserDao federatedUserDao) {
        this.federatedUserDao = federatedUserDao;
    }

    @Required
    public void setFederatedGroupDao(FederatedGroupDao federatedGroupDao) {
        this.federatedGroupDao = federatedGroupDao;
    }

    @Required
    public void setOrgDao(OrganizationDao orgDao) {
        this.orgDao = orgDao;
    }

    @Required
    public void setSamlIdentityProviderSettingsDao(
            SamlIdentityProviderSettingsDao samlIdentityProviderSettingsDao)
    {
        this.samlIdentityProviderSettingsDao = samlIdentityProviderSettingsDao;
    }

    @Required
    public void setParser(ParserPool parser) {
        this.parser = parser;
    }

    @Required
    public void setSamlMetadataCache(Cache samlMetadataCache) {
        this.samlMetadataCache = samlMetadataCache;
    }

    /**
     * Default identity provider type
     */
    private final IdentityProviderType DEFAULT_PROVIDER_TYPE = IdentityProviderType.INTEGRATED;

    /**
     * Retrieve the default Integrated identity provider. This will create one if it is
     * not already present in the datastore.
     */
    @Override
    public IdentityProvider createDefaultIdentityProvider(BaseObjectId orgId) {
        // An existing row is returned unchanged, even if it is disabled; only a missing row
        // triggers the insert.
        IdentityProviderModel model = identityProviderDao.getByOrgIdAndType(orgId,
                DEFAULT_PROVIDER_TYPE);
        if (model == null) {
            model = new IdentityProviderModel();
            model.setOrgId(orgId);
            model.setType(DEFAULT_PROVIDER_TYPE);
            // The default provider starts enabled, unlike a new SAML provider, which is inserted
            // disabled.
            model.setEnabled(true);
            identityProviderDao.insert(model);
        }
        return modelToData(model);
    }

    @Override
    public void deleteIdentityProviders(BaseObjectId orgId)
    {
        // The SAML row must go first: its definition id is the only link to the SAML settings row,
        // so deleting every provider row first would leave that settings row behind. If federated
        // users or groups still reference the SAML provider, this throws and nothing is deleted.
        deleteSamlIdentityProvider(orgId);
        identityProviderDao.deleteByOrgId(orgId);
    }
    
    @Override
    public IdentityProvider getIdentityProvider(BaseObjectId orgId, IdentityProviderType type) {
        IdentityProviderModel model = identityProviderDao.getByOrgIdAndType(orgId, type);
        // Returns null when the tenant has no provider of that type.
        return modelToData(model);
    }

    /**
     * Convert a model retrieved from the datastore to data
     * of type {@link IdentityProvider}
     */
    private IdentityProvider modelToData(final IdentityProviderModel model) {
        // Null in gives null out, so a DAO lookup result can be passed straight through.
        if (model == null) {
            return null;
        }
        IdentityProvider data = new IdentityProvider();
        data.setId(model.getId());
        data.setOrgId(model.getOrgId());
        data.setType(model.getType());
        data.setDefinitionId(model.getDefinitionId());
        data.setEnabled(model.isEnabled());
        return data;
    }

    @Override
    public void createOrUpdateFederationSettings(BaseObjectId orgId, byte[] keyStore) {
        // check if a Federation settings model has already been created
        FederationSettingsModel model = federationSettingsDao.get(orgId);
        if (model == null) {
            model = new FederationSettingsModel();
            model.setOrgId(orgId);
        }
        // parse the certificate and get the expiration date
        X509Certificate cert = FederationUtil.getCertificate(FederationUtil.deserializeKeyStore(keyStore));
        // The certificate was read from the deserialized key store on the line above, so a key
        // store that fails to parse aborts before the model is changed or saved.
        model.setKeyStore(keyStore);
        model.setExpirationDate(cert.getNotAfter());
        // Reset so the new certificate's expiry counts as not yet notified.
        model.setIsCertExpiryNotified(false);
        federationSettingsDao.insertOrUpdate(model);

        // Only the provider entry is evicted; for org id "42" the key is
        // "samlMetadataProvider.42". The plain tenant entry is left in the cache.
        removeProviderKeyFromCache(orgId);
    }

    /**
     * Convert a model retrieved from the datastore to data
     * of type {@link FederationSettings}
     * 
     * @param model
     * @return
     */
    private FederationSettings modelToData(final FederationSettingsModel model) {
        if (model == null) {
            return null;
        }
        FederationSettings data = new FederationSettings();
        data.setOrgId(model.getOrgId());
        // The key store is deserialized on every call. The enabled flag is not set here;
        // getFederationSettings fills it in.
        data.setKeyStore(FederationUtil.deserializeKeyStore(model.getKeyStore()));
        return data;
    }

    @Override
    public void deleteFederationSettings(BaseObjectId orgId) {
        // Unlike createOrUpdateFederationSettings, this does not evict any cache entry.
        federationSettingsDao.deleteById(orgId);
    }

    @Override
    public void updateSamlIdentityProvider(BaseObjectId orgId, SamlIdentityProviderSettings data) {
        // Null data is a silent no-op rather than an error.
        if (data == null) {
            return;
        }
        // isEmpty rejects both null and "". A whitespace-only value gets past this check and
        // becomes "" after trimming, leaving the parse step to reject it.
        if (StringUtils.isEmpty(data.getMetadata())) {
            throw new BadRequestException(MessageId.INVALID_SAML_METADATA);
        }
        // Trimming happens before parsing and storing, so surrounding whitespace is never
        // persisted.
        data.setMetadata(StringUtils.trim(data.getMetadata()));
        insertOrUpdateSamlIdentityProvider(orgId,data);
    }

    /**
     * method to insert or update the IDP metadata for a given tenant
     * 
     * @param orgId
     * @param data
     */
    private void insertOrUpdateSamlIdentityProvider(BaseObjectId orgId, SamlIdentityProviderSettings data) {
        // Parsing is forced here to validate the text. A MetadataProviderException is reported as
        // the same bad-request error as empty metadata, and it happens before any DAO write.
        MetadataProvider testProvider = new StringMetadataProvider(data.getMetadata(), parser);
        try {
            testProvider.getMetadata();
        }
        catch (MetadataProviderException e) {
            throw new BadRequestException(MessageId.INVALID_SAML_METADATA);
        }
        IdentityProviderModel model = identityProviderDao.getByOrgIdAndType(orgId,
        IdentityProviderType.SAML);
        SamlIdentityProviderSettingsModel samlModel = null;
        // With no SAML provider yet, the settings row is inserted first so that its id can become
        // the provider row's definition id.
        if (model == null) {
            samlModel = new SamlIdentityProviderSettingsModel();
            samlModel = updateModelFromData(data, samlModel);
            samlIdentityProviderSettingsDao.insert(samlModel);
            
            model = new IdentityProviderModel();
            model.setOrgId(orgId);
            model.setType(IdentityProviderType.SAML);
            model.setDefinitionId(samlModel.getId());
            // A new SAML provider stays disabled until setSamlIdentityProviderEnabled turns it on.
            model.setEnabled(false);
            identityProviderDao.insert(model);
        }
        else {
            // For an existing provider, the settings row is found through the provider's
            // definition id.
            samlModel = samlIdentityProviderSettingsDao.get(model.getDefinitionId());
            samlModel = updateModelFromData(data, samlModel);
        }
        // Runs on both branches, so a freshly inserted settings row is also written again with the
        // same metadata.
        samlIdentityProviderSettingsDao.update(samlModel);
        // Evicts only the tenant entry keyed by the plain org id; the provider entry is untouched.
        removeTenantKeyFromCache(orgId);
    }

    /**
     * Update the model from the incoming data
     * 
     * @param data
     * @param model
     * @return
     */
    private SamlIdentityProviderSettingsModel updateModelFromData(SamlIdentityProviderSettings data,
            SamlIdentityProviderSettingsModel model)
    {
        // Null metadata leaves the stored value as it is; callers coming through
        // updateSamlIdentityProvider never pass null.
        if (data.getMetadata() != null) {
            model.setMetadata(data.getMetadata());
        }
        return model;

    }

    @Override
    public void deleteSamlIdentityProvider(BaseObjectId orgId) {
        IdentityProviderModel model = identityProviderDao.getByOrgIdAndType(orgId,
                IdentityProviderType.SAML);

        if (model != null) {
            // Refuses to delete while any federated user or group is linked to this provider's id.
            // The exception is thrown before anything is removed.
            if (federatedUserDao.getByProvider(model.getId()).size() > 0
                    || federatedGroupDao.getByProvider(model.getId()).size() > 0) {
                throw new SamlDeleteException();
            }

            SamlIdentityProviderSettingsModel samlModel = samlIdentityProviderSettingsDao
                    .get(model.getDefinitionId());

            // A missing settings row does not stop deletion of the provider row, but the cache is
            // evicted only when a settings row existed.
            if (samlModel != null) {
                samlIdentityProviderSettingsDao.delete(samlModel);
                // remove the tenant's cache entry
                removeTenantKeyFromCache(orgId);
            }

            identityProviderDao.delete(model);
        }
    }
    
    @Override
    public SamlIdentityProviderSettings getSamlIdentityProviderSettings(BaseObjectId orgId) {
        IdentityProviderModel idpModel = identityProviderDao.getByOrgIdAndType(orgId,
                IdentityProviderType.SAML);
        SamlIdentityProviderSettingsModel model = null;
        if (idpModel != null) {
            model = samlIdentityProviderSettingsDao.get(idpModel
                    .getDefinitionId());
        }
        // Returns null when the tenant has no SAML provider or its settings row is missing.
        return modelToData(model);
    }

    @Override
    public void setSamlIdentityProviderEnabled(BaseObjectId orgId, boolean enabled) {
        IdentityProviderModel model = identityProviderDao.getByOrgIdAndType(orgId,
                IdentityProviderType.SAML);

        // Does nothing when the tenant has no SAML provider. The enabled flag lives on the
        // provider row, not on the settings row.
        if (model != null) {
            model.setEnabled(enabled);
            identityProviderDao.update(model);
            // Evicts the tenant entry so readers of the cache pick up the new enabled state.
            removeTenantKeyFromCache(orgId);
        }
    }

    /**
     * Convert the specified model to the data
     * 
     * @param model
     * @return
     */
    private SamlIdentityProviderSettings modelToData(final SamlIdentityProviderSettingsModel model) {
        if (model == null) {
            return null;
        }
        
        SamlIdentityProviderSettings data = new SamlIdentityProviderSettings();
        data.setMetadata(model.getMetadata());
        return data;
    }

    /**
     * Remove the SAML metadata cache entry corresponding to a tenant
     * from the cache
     * 
     * @param orgId
     */
    private void removeTenantKeyFromCache(BaseObjectId orgId) {
        // The tenant entry's key is the org id's string form, for example "42".
        String key = orgId.toString();
        Element element = samlMetadataCache.get(key);
        // Removal is attempted only when an entry is present under the key.
        if (element != null) {
            samlMetadataCache.remove(key);
        }
    }
    /**
     * Remove the meta data provider from ehCache for this organization
     * 
     * @param orgId
     */
    private void removeProviderKeyFromCache(BaseObjectId orgId) {
        // Builds the provider key by joining the fixed prefix and the org id with a dot, for
        // example "samlMetadataProvider.42".
        String key = String.format("%1$s.%2$s", "samlMetadataProvider", orgId.toString());
         Element element = samlMetadataCache.get(key);
         if (element != null) {
             samlMetadataCache.remove(key);
         }
    }
    
    @Override
    public FederationSettings getFederationSettings(BaseObjectId orgId) {
        FederationSettingsModel model = federationSettingsDao.get(orgId);
        // The enabled flag comes from the SAML provider row, even though the key store comes from
        // the federation settings row.
        IdentityProvider idp = getIdentityProvider(orgId, IdentityProviderType.SAML);
        FederationSettings settings = modelToData(model);
        // With no federation settings row the result is null whatever the SAML provider state;
        // with settings but no SAML provider, enabled is false.
        if (settings != null) {
            settings.setEnabled(idp != null ? idp.isEnabled() : false);
        }
        return settings;
    }
}
