/*
 * Maps LDAP provider settings between the API-level LdapSpec and the persisted LdapProviderModel,
 * and reads stored LdapSchemasModel rows into LdapSchema objects. On write, addOrUpdate loads the
 * existing row named by the spec's self reference or starts a new one. It then copies every
 * setting across, persists the model, and writes the resulting reference back onto the spec.
 * Secrets are encrypted with the default encrypter before storage and decrypted when read back;
 * this covers the bind password, the keystore password and the SSPI keytab. A flag on reads
 * decides whether certificate and keystore contents are returned, and the list and by-reference
 * reads always leave them out.
 */
package com.vmware.ssdc.backendbase.dao.impl;

import com.vmware.ssdc.backendbase.LdapSchema;
import com.vmware.ssdc.backendbase.dao.LdapProviderDao;
import com.vmware.ssdc.util.crypto.EncryptionManager;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.entity.system.LdapAuthenticationMechanism;
import com.vmware.vcloud.api.presentation.entity.system.LdapConnectorType;
import com.vmware.vcloud.api.presentation.entity.system.LdapSpec;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.LdapProviderModel;
import com.vmware.vcloud.common.model.LdapSchemasModel;
import com.vmware.vcloud.common.persist.dao.AbstractHibernateDao;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;

public class HibernateLdapProviderDao extends AbstractHibernateDao<LdapProviderModel, BaseObjectId>
        implements LdapProviderDao {

    @Override
    public BaseObjectId addOrUpdate(LdapSpec ldapProvider) {
        LdapProviderModel model = null;
        // With no self reference a new model is always created. If a self reference is present but
        // no row exists, a new model is still created, but copyLdapProviderToModel then assigns it
        // the id taken from that reference.
        if (ldapProvider.getSelf() != null) {
            model = get(BaseObjectId.from(ldapProvider.getSelf()));
        }

        if (model == null) {
            model = new LdapProviderModel();
        }

        copyLdapProviderToModel(model, ldapProvider);
        insertOrUpdate(model);

        // The spec's self is replaced with a reference built from the persisted model, so the
        // caller can see the id the model now carries.
        ldapProvider.setSelf(model.createEntityRef());
        return model.getId();

    }

    @Override
    public void delete(BaseObjectId id) {
        deleteById(id);
    }

    @Override
    public LdapSpec getById(BaseObjectId id, boolean includeSslCert) {
        // includeSslCert is passed through as convertModel's useSsl flag, which controls only the
        // certificate, keystore and keystore password.
        return convertModel(get(id), includeSslCert);
    }

    @Override
    public LdapSpec getByRef(EntityRef ref) {
        // Reads by reference never include certificate or keystore contents.
        return getById(BaseObjectId.from(ref), false);
    }

    @Override
    public LdapSchema getSchema(int id) {
        // The lookup is on the schemaId column, not the primary key. uniqueResult throws if more
        // than one schema row shares the id.
        Criteria criteria = createCriteria(LdapSchemasModel.class);
        criteria.add(Restrictions.eq("schemaId", id));
        LdapSchemasModel model = (LdapSchemasModel) criteria.uniqueResult();
        return convertSchemaModel(model);
    }

    @Override
    protected Class<LdapProviderModel> getModelClass() {
        return LdapProviderModel.class;
    }

    /**
     * Overwrites the model's settings with those of the spec. The spec's authentication type,
     * connector type, user attributes and group attributes must be non-null, because they are
     * dereferenced without checks.
     */
    private void copyLdapProviderToModel(LdapProviderModel model, LdapSpec provider) {
        model.setGroupFilterStringEnabled(provider.isGroupSearchBaseEnabled());
        model.setGroupSearchBase(provider.getGroupSearchBase());
        model.setAuthenticationType(provider.getAuthenticationType().getValue());
        model.setSearchBase(provider.getSearchBase());
        model.setHostname(provider.getHostname());
        if (provider.getSelf() != null) {
            model.setId(BaseObjectId.from(provider.getSelf()));
        }
        model.setRealm(provider.getRealm());
        model.setPort(provider.getPort());
        model.setSsl(provider.isSsl());
        model.setSslAcceptAll(provider.isSslAcceptAll());
        
        // The certificate and the keystore are mutually exclusive in storage. Whichever arrives
        // clears the other. If both arrive, the keystore block runs second, so the keystore is
        // kept and the certificate is nulled. If neither arrives, the stored values are left
        // unchanged.
        if ( provider.getSslCertificate() != null ) {
            model.setSslCertificateFileName(provider.getSslCertificateFileName());
            model.setSslCertificate(provider.getSslCertificate());
            // Make sure we don't intersect in the form of keystore being used if we have ssl cert coming in
            model.setKeystoreFileName(null);
            model.setKeystore(null);
        }
        
        if ( provider.getKeystore() != null ) {
            model.setKeystoreFileName(provider.getKeystoreFileName());
            model.setKeystore(provider.getKeystore());
            // An empty or null keystore password is stored as an empty string instead of being
            // encrypted.
            String keyStorePassword = StringUtils.isEmpty(provider.getKeystorePassword()) ? "" : EncryptionManager.getDefaultEncrypter().Encrypt(provider.getKeystorePassword());
            model.setKeystorePassword(keyStorePassword);
            // Make sure we don't intersect in the form of ssl cert being used if we have keystore coming in
            model.setSslCertificateFileName(null);
            model.setSslCertificate(null);
        }

        model.setPagedSearchDisabled(provider.isPagedSearchDisabled());
        model.setPageSize(provider.getPageSize());

        model.setMaxResults(provider.getMaxResults());
        model.setMaxUserGroups(provider.getMaxUserGroups());
        model.setUserName(provider.getUserName());
        model.setUserNameRegex(provider.getUserNameRegex());
        model.setUserNameSearchFormat(provider.getUserNameSearchFormat());

        model.setAltSecurityIdentitiesEnabled(provider.isAltSecurityIdentitiesEnabled());

        // Without a user name the stored password is cleared. With a user name, the password is
        // replaced only when the spec marks it as changed; otherwise the existing encrypted value
        // is kept. A changed but empty password is stored as an empty string.
        if( StringUtils.isEmpty(model.getUserName())) {
            model.setPassword(null);
        }
        //Password is encrypted in model but provider returns plaintext
        else if( provider.getPasswordChanged())
        {
            String password = StringUtils.isEmpty(provider.getPassword()) ? "" : EncryptionManager.getDefaultEncrypter().Encrypt(provider.getPassword());
            model.setPassword(password);
        }

        model.setSspiEnabled(provider.isSspiEnabled());
        // Unlike the certificate and keystore, a missing keytab clears the stored one. The keytab
        // bytes are encrypted before storage.
        if (provider.getSspiKeytab() != null) {
            byte[] encryptedKeyTab = EncryptionManager.getDefaultEncrypter().Encrypt(provider.getSspiKeytab());
            model.setSspiKeytab(encryptedKeyTab);
        }else{
            model.setSspiKeytab(null);
        }
        model.setSspiKeytabFileName(provider.getSspiKeytabFileName());
        model.setSspiSpn(provider.getSspiSpn());
        
        model.setConnectorType(provider.getConnectorType().getValue());
        // Values are copied into the model's existing user and group attribute objects rather than
        // replacing them, so those objects must already exist on the model.
        model.getUserAttributes().setUserDisplayname(provider.getUserAttributes().getUserDisplayname());
        model.getUserAttributes().setUserEmail(provider.getUserAttributes().getUserEmail());
        model.getUserAttributes().setUserGivenname(provider.getUserAttributes().getUserGivenname());
        model.getUserAttributes().setUserGroupMembershipIdentifier(provider.getUserAttributes().getUserGroupMembershipIdentifier());
        model.getUserAttributes().setUserObjectClass(provider.getUserAttributes().getUserObjectClass());
        model.getUserAttributes().setUserObjectIdentifier(provider.getUserAttributes().getUserObjectIdentifier());
        model.getUserAttributes().setUserSurname(provider.getUserAttributes().getUserSurname());
        model.getUserAttributes().setUserTelephone(provider.getUserAttributes().getUserTelephone());
        model.getUserAttributes().setUserName(provider.getUserAttributes().getUserName());
        model.getUserAttributes().setUserGroupBackLink(provider.getUserAttributes().getUserGroupBackLink());
        model.getGroupAttributes().setGroupGroupMembershipIdentifier(provider.getGroupAttributes().getGroupGroupMembershipIdentifier());
        model.getGroupAttributes().setGroupMembership(provider.getGroupAttributes().getGroupMembership());
        model.getGroupAttributes().setGroupName(provider.getGroupAttributes().getGroupName());
        model.getGroupAttributes().setGroupObjectClass(provider.getGroupAttributes().getGroupObjectClass());
        model.getGroupAttributes().setGroupObjectIdentifier(provider.getGroupAttributes().getGroupObjectIdentifier());
        model.getGroupAttributes().setGroupBackLinkIdentifier(provider.getGroupAttributes().getGroupBackLinkIdentifier());
    }

    /**
     * When useSsl is true, the certificate, keystore and decrypted keystore password are filled
     * in. The certificate and keystore file names are copied either way, so callers can see that
     * one is configured without receiving its contents.
     */
    private LdapSpec convertModel(LdapProviderModel model, boolean useSsl) {
        LdapSpec provider = new LdapSpec();

        provider.setGroupSearchBaseEnabled(model.isGroupFilterStringEnabled());
        provider.setGroupSearchBase(model.getGroupSearchBase());
        provider.setAuthenticationType(LdapAuthenticationMechanism.fromValue(model.getAuthenticationType()));
        provider.setSearchBase(model.getSearchBase());
        provider.setHostname(model.getHostname());
        provider.setSelf(model.createEntityRef());
        // The name is taken from the entity reference built from the model on the line above, not
        // from a separate model field.
        provider.setName(provider.getSelf().getName());
        provider.setRealm(model.getRealm());
        provider.setPort(model.getPort());
        provider.setSsl(model.isSsl());
        provider.setSslCertificateFileName(model.getSslCertificateFileName());
        provider.setKeystoreFileName(model.getKeystoreFileName());
        if(useSsl) {
            provider.setSslCertificate(model.getSslCertificate());
            provider.setKeystore(model.getKeystore());
        
            // An empty stored keystore password is returned as an empty string without a decrypt
            // call.
            String keystorePassword = StringUtils.isEmpty(model.getKeystorePassword()) ? "" :EncryptionManager.getDefaultEncrypter().Decrypt(model.getKeystorePassword());
            provider.setKeystorePassword(keystorePassword);
        }
        provider.setSslAcceptAll(model.isSslAcceptAll());
        provider.setPagedSearchDisabled(model.isPagedSearchDisabled());
        provider.setAltSecurityIdentitiesEnabled(model.isAltSecurityIdentitiesEnabled());
        provider.setPageSize(model.getPageSize());
        provider.setMaxResults(model.getMaxResults());
        provider.setMaxUserGroups(model.getMaxUserGroups());
        provider.setUserName(model.getUserName());
        provider.setUserNameRegex(model.getUserNameRegex());
        provider.setUserNameSearchFormat(model.getUserNameSearchFormat());
        provider.setSspiEnabled(model.isSspiEnabled());
        // The keytab, its file name and the SPN are returned only when SSPI is enabled. Otherwise
        // they stay at the spec's defaults even if values are stored.
        if(model.isSspiEnabled()){
            if ( model.getSspiKeytab() != null ) {
                provider.setSspiKeytab(EncryptionManager.getDefaultEncrypter().Decrypt(model.getSspiKeytab()));
            }
            provider.setSspiKeytabFileName(model.getSspiKeytabFileName());
            provider.setSspiSpn(model.getSspiSpn());
        }

        // The bind password is decrypted and returned regardless of useSsl. An empty stored value
        // yields an empty string.
        String password = StringUtils.isEmpty(model.getPassword()) ? "" : EncryptionManager.getDefaultEncrypter().Decrypt(model.getPassword());
        provider.setPassword(password);
        
        provider.setConnectorType(LdapConnectorType.fromValue(model.getConnectorType()));
        provider.getUserAttributes().setUserDisplayname(model.getUserAttributes().getUserDisplayname());
        provider.getUserAttributes().setUserEmail(model.getUserAttributes().getUserEmail());
        provider.getUserAttributes().setUserGivenname(model.getUserAttributes().getUserGivenname());
        provider.getUserAttributes().setUserGroupMembershipIdentifier(model.getUserAttributes().getUserGroupMembershipIdentifier());
        provider.getUserAttributes().setUserObjectClass(model.getUserAttributes().getUserObjectClass());
        provider.getUserAttributes().setUserObjectIdentifier(model.getUserAttributes().getUserObjectIdentifier());
        provider.getUserAttributes().setUserSurname(model.getUserAttributes().getUserSurname());
        provider.getUserAttributes().setUserTelephone(model.getUserAttributes().getUserTelephone());
        provider.getUserAttributes().setUserName(model.getUserAttributes().getUserName());
        provider.getUserAttributes().setUserGroupBackLink(model.getUserAttributes().getUserGroupBackLink());
        provider.getGroupAttributes().setGroupGroupMembershipIdentifier(model.getGroupAttributes().getGroupGroupMembershipIdentifier());
        provider.getGroupAttributes().setGroupMembership(model.getGroupAttributes().getGroupMembership());
        provider.getGroupAttributes().setGroupName(model.getGroupAttributes().getGroupName());
        provider.getGroupAttributes().setGroupObjectClass(model.getGroupAttributes().getGroupObjectClass());
        provider.getGroupAttributes().setGroupObjectIdentifier(model.getGroupAttributes().getGroupObjectIdentifier());
        provider.getGroupAttributes().setGroupBackLinkIdentifier(model.getGroupAttributes().getGroupBackLinkIdentifier());
        return provider;
    }

    private LdapSchema convertSchemaModel(LdapSchemasModel model) {
        // Copies field by field with no conversion. The lookup's result must be non-null, because
        // model is dereferenced directly.
        LdapSchema schema = new LdapSchema();

        schema.setGroupGroupMembershipIdentifier(model.getGroupGroupMembershipIdentifier());
        schema.setGroupMembership(model.getGroupMembership());
        schema.setGroupName(model.getGroupName());
        schema.setGroupObjectClass(model.getGroupObjectClass());
        schema.setGroupObjectIdentifier(model.getGroupObjectIdentifier());
        schema.setGroupBackLinkIdentifier(model.getGroupBackLinkIdentifier());
        schema.setName(model.getName());
        schema.setProvider(model.getProvider());
        schema.setSchemaId(model.getSchemaId());
        schema.setUserDisplayname(model.getUserDisplayname());
        schema.setUserEmail(model.getUserEmail());
        schema.setUserGivenname(model.getUserGivenname());
        schema.setUserObjectClass(model.getUserObjectClass());
        schema.setUserObjectIdentifier(model.getUserObjectIdentifier());
        schema.setUserSurname(model.getUserSurname());
        schema.setUserTelephone(model.getUserTelephone());
        schema.setUserUsername(model.getUserUsername());
        schema.setUserGroupMembershipIdentifier(model.getUserGroupMembershipIdentifier());
        schema.setUserGroupBackLink(model.getUserGroupBackLink());

        return schema;
    }

    @Override
    public List<LdapSpec> getAllProviders() {

        // Every provider row is converted without certificate or keystore contents. The LinkedList
        // keeps the order that findAll returns.
        List<LdapProviderModel> models = findAll();
        List<LdapSpec> providers = new LinkedList<LdapSpec>();

        for (LdapProviderModel model : models) {
            providers.add(convertModel(model, false));
        }

        return providers;
    }

    @Override
    public LdapProviderModel getModelById(BaseObjectId id) {
        // Returns the persisted model as stored, so the secret fields are still encrypted.
        return get(id);
    }

}
