/*
 * Registers this application's endpoints with a remote lookup service and removes them again, each
 * as a background task, and derives single sign-on settings from that registration. The public
 * register and unregister methods validate their input, create a busy task in a committed
 * transaction and run it at once. The task service then calls back into executeTask, which hands
 * the stored parameters to the private task bodies that talk to the lookup service. State is
 * shared through global configuration properties: a non-empty "lookupservice.url" marks the system
 * as registered, and each registered endpoint's service id sits under its own key. After each
 * change, refreshVsphereIntegrationData rewrites the cached client URLs, STS entity id and
 * truststore certificates, then rebuilds the system organization's SAML identity provider metadata
 * from them.
 */
package com.vmware.ssdc.backendbase.services.impl;

import com.vmware.ssdc.backendbase.interfaces.Constants;
import com.vmware.ssdc.backendbase.services.VsphereServiceManager;
import com.vmware.ssdc.library.exceptions.VsphereServiceManagerException;
import com.vmware.ssdc.util.crypto.EncryptionManager;
import com.vmware.ssdc.util.crypto.X509Util;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.entity.common.TaskSpec;
import com.vmware.vcloud.api.presentation.entity.org.IdentityProviderType;
import com.vmware.vcloud.api.presentation.entity.org.SamlIdentityProviderSettings;
import com.vmware.vcloud.api.presentation.entity.system.LookupServiceRegisterParams;
import com.vmware.vcloud.api.presentation.entity.system.LookupServiceUnregisterParams;
import com.vmware.vcloud.api.presentation.entity.system.VsphereServiceSettings;
import com.vmware.vcloud.api.presentation.entity.system.VsphereSsoData;
import com.vmware.vcloud.api.presentation.service.PresentationException;
import com.vmware.vcloud.api.presentation.service.TaskService;
import com.vmware.vcloud.backendbase.federation.identity.IdentityProviderService;
import com.vmware.vcloud.backendbase.identity.IdentityProvider;
import com.vmware.vcloud.backendbase.management.system.TaskExecutor;
import com.vmware.vcloud.backendbase.management.system.TaskServiceInt;
import com.vmware.vcloud.backendbase.management.system.TaskSpecInt;
import com.vmware.vcloud.common.configuration.ConfigurationScope;
import com.vmware.vcloud.common.configuration.ConfigurationService;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.EntityRefFactory;
import com.vmware.vcloud.common.model.TaskOperation;
import com.vmware.vcloud.common.model.security.TrustStoreTag;
import com.vmware.vcloud.common.model.security.TruststoreModel;
import com.vmware.vcloud.common.persist.Conversation;
import com.vmware.vcloud.common.persist.ConversationFactory;
import com.vmware.vcloud.common.persist.dao.TruststoreDao;
import com.vmware.vcloud.common.security.sso.VsphereIntegrationDataBuilder;
import com.vmware.vcloud.common.security.sts.StsUtil;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;
import com.vmware.vcloud.lookup.VcdLookupService;
import com.vmware.vcloud.lookup.VsphereIntegrationData;
import com.vmware.vcloud.lookup.connection.LookupServiceConnectionManager;
import com.vmware.vcloud.product.ProductInfo;
import com.vmware.vcloud.val.lookup.impl.LookupServiceConnectionManagerImpl;

import java.net.URI;
import java.security.KeyStore;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;

/**
 * Serves both as the public manager and as the task executor that the task service calls back.
 * init registers it for the two lookup-service operations, so init has to run before a task for
 * either operation is scheduled.
 */
public class VsphereServiceManagerImpl implements VsphereServiceManager, TaskExecutor {

    private static final Logger log = LoggerHelper.getLogger(VsphereServiceManagerImpl.class.getName());
    /**
     * Resource bundle holding the SAML metadata text read by getVsphereMetadata under the keys
     * "dummy.metadata", "vsphere.keydata" and "vsphere.metadata".
     */
    private static final String IDP_METADATA_PROVIDER_BUNDLE = "com.vmware.vcloud.federation.impl.MetadataInfo";

    private ConfigurationService configurationService;
    private IdentityProviderService identityProviderService;
    private TaskServiceInt taskService;
    private TruststoreDao truststoreDao;
    /**
     * Appended unchanged to the full base URL to form the SAML endpoint registered with the lookup
     * service.
     */
    private String samlSuffix;
    /**
     * Appended unchanged to the scheme and authority only, so any path in the base URL is dropped
     * from the registered REST endpoint.
     */
    private String restApiSuffix;

    /**
     * Built once at class initialization and placed in every settings object returned by
     * getVsphereServiceSettings.
     */
    private static final EntityRef LOOKUP_SERVICE_GLOBAL_REF = new LookupServiceModel(
            "Lookup Service").createEntityRef();

    /**
     * Holds SAML metadata entries; removeProviderKeyFromCache drops the system organization's
     * entry after a successful registration.
     */
    private Cache samlMetadataCache;
    private StsUtil stsUtil;

    @Autowired
    private ProductInfo productInfo;

    @Autowired
    public void setStsUtil(StsUtil stsUtil) {
        this.stsUtil = stsUtil;
    }

    @Required
    public void setConfigurationService(ConfigurationService configurationService) {
        this.configurationService = configurationService;
    }

    @Required
    public void setIdentityProviderService(IdentityProviderService identityProviderService) {
        this.identityProviderService = identityProviderService;
    }

    @Required
    public void setTaskService(TaskServiceInt taskService) {
        this.taskService = taskService;
    }

    @Required
    public void setTruststoreDao(TruststoreDao truststoreDao) {
        this.truststoreDao = truststoreDao;
    }

    @Required
    public void setSamlSuffix(String samlSuffix) {
        this.samlSuffix = samlSuffix;
    }

    @Required
    public void setRestApiSuffix(String restApiSuffix) {
        this.restApiSuffix = restApiSuffix;
    }

    @Required
    public void setSamlMetadataCache(Cache samlMetadataCache) {
        this.samlMetadataCache = samlMetadataCache;
    }

    public void init() {
        log.debug("VsphereServiceManagerImpl service initializing...");

        // Ties both task operations to this object, so executeTask receives only tasks with these
        // two names.
        taskService.registerTaskExecutor(this, Arrays.asList(new TaskOperation[] {
                TaskOperation.SYSTEM_REGISTER_LOOKUPSERVICE,
                TaskOperation.SYSTEM_UNREGISTER_LOOKUPSERVICE }));

        log.debug("VsphereServiceManagerImpl service initialized");
    }

    /** TaskExecutor **/

    @Override
    public void executeTask(EntityRef task, Map<String, Object> paramsMap, boolean retry) throws PresentationException {
        // This is the object given to TaskSpecInt when the task was created: a
        // LookupServiceRegisterParams for registration, or a two-element array of params and force
        // flag for unregistration, which is why each branch casts it differently.
        Object params = paramsMap.get("taskSpecInt.defaultParam");

        // Retries are rejected before any dispatch, so a retried task never reaches the lookup
        // service.
        if (retry) {
            throw new NotImplementedException();
        }

        // The task name is matched against the operation's enum name; any other name is rejected
        // with that name in the exception.
        if (task.getName().equals(TaskOperation.SYSTEM_REGISTER_LOOKUPSERVICE.name())) {
            registerLookupServiceTask((LookupServiceRegisterParams) params);
        } else if (task.getName().equals(TaskOperation.SYSTEM_UNREGISTER_LOOKUPSERVICE.name())) {
            unregisterLookupServiceTask((LookupServiceUnregisterParams) ((Object[]) params)[0],
                (Boolean) ((Object[]) params)[1]);
        } else {
            throw new NotImplementedException(task.getName());
        }
    }

    @Override
    public void abortTask(EntityRef task, Map<String, Object> paramsMap, boolean rollback) {
        // Aborting is never supported; every call throws.
        throw new NotImplementedException();
    }

    /** VsphereServiceManager **/

    @Override
    public VsphereServiceSettings getVsphereServiceSettings() {
        VsphereServiceSettings settings = new VsphereServiceSettings();

        settings.setLookupServiceRef(LOOKUP_SERVICE_GLOBAL_REF);
        // The URL is filled in only while the system is registered; otherwise the settings carry
        // just the shared lookup service reference.
        if (isRegisteredWithLookupService()) {
            settings.setLookupServiceUrl(configurationService.getString("lookupservice.url"));
        }

        return settings;
    }

    @Override
    public VsphereSsoData getVsphereSsoData() {
        // Stays null unless the STS finder mode is LOOKUP_SERVICE, so callers receive null in
        // every other mode.
        VsphereSsoData ssoData = null;
        StsUtil.STS_FINDER_MODE mode = stsUtil.getStsFinderMode();
        if (mode == StsUtil.STS_FINDER_MODE.LOOKUP_SERVICE) {
            // Is there an already enabled SAML identity provider?
            IdentityProvider idp = identityProviderService.getIdentityProvider(Constants.SYS_ORG_ID,
                    IdentityProviderType.SAML);
            // With no SAML provider for the system organization, SSO counts as disabled rather
            // than failing.
            boolean ssoEnabled = (idp != null) ? idp.isEnabled() : false;

            ssoData = new VsphereSsoData();
            ssoData.setSsoEnabled(ssoEnabled);
            ssoData.setSamlServiceId(configurationService.getString("lookupservice.saml.serviceId"));

            String vsphereWebClientUrl = getVsphereWebClientUrl();
            // Reading the logout URL can also derive it and persist it, as
            // getVsphereWebClientLogoutUrl shows.
            String vsphereWebClientLogoutUrl = getVsphereWebClientLogoutUrl();

            ssoData.setVsphereWebClientUrl(vsphereWebClientUrl);
            ssoData.setVsphereWebClientLogoutUrl(vsphereWebClientLogoutUrl);

            // strip removes slashes from both ends, so a stored value of "/a/b/" becomes "a/b".
            String vCloudUrl = StringUtils.strip(configurationService
                    .getString("lookupservice.vcdendpoint.url"), "/");
            ssoData.setVcloudEndpointUrl(vCloudUrl);
        }
        return ssoData;
    }

    /**
     * Returns the stored logout URL when present. Otherwise, if the client URL is known, it
     * derives one, for example "W" becomes "W/j_spring_security_logout", and saves it globally so
     * later calls read it back. When both are absent it returns null and saves nothing.
     */
    private String getVsphereWebClientLogoutUrl() {
        String logoutUrl = configurationService.getString("lookupservice.vspherewebclient.logout.url");
        String vsphereWebClientUrl = getVsphereWebClientUrl();

        if (logoutUrl == null && vsphereWebClientUrl != null) {
            logoutUrl = vsphereWebClientUrl + "/j_spring_security_logout";
            configurationService.setProperty("lookupservice.vspherewebclient.logout.url", logoutUrl,
                    ConfigurationScope.GLOBAL);

        }

        return logoutUrl;
    }

    @Override
    public String getVsphereWebClientUrl() {
        return configurationService.getString("lookupservice.vspherewebclient.url");
    }

    @Override
    public TaskSpec registerLookupService(LookupServiceRegisterParams params) {
        // Throws when already registered or when either URL is malformed, and strips slashes from
        // the ends of the vCloud URL inside params before they are stored in the task.
        validate(params);

        // The transaction covers only the task record. Committing it before runTaskNow persists
        // the busy task before it runs, and the finally rolls back only when the commit was not
        // reached, for example when createBusyTask throws.
        Conversation conversation = ConversationFactory.getConversation();
        conversation.beginTransaction();
        try {
            TaskSpecInt taskSpec = new TaskSpecInt(TaskOperation.SYSTEM_REGISTER_LOOKUPSERVICE, params);

            // Create owner and expected task entities
            String entityName = URI.create(params.getLookupServiceUrl()).getAuthority();
            // The entity is named by the lookup URL's authority, so a URL with host h and port
            // 7444 gives the name "h:7444".
            LookupServiceModel model = new LookupServiceModel(entityName);

            taskSpec.setOwner(model.createEntityRef());

            // Schedule/run
            EntityRef task = taskService.createBusyTask(taskSpec, model.createEntityRef());
            conversation.commitTransaction();
            taskService.runTaskNow(task);

            // The internal task service is cast to the presentation TaskService, which requires
            // the injected object to implement both.
            return ((TaskService) taskService).getTaskSpec(task);
        } finally {
            conversation.rollBackTransactionIfActive();
        }
    }

    /**
     * Validation repeats at run time against the configuration as it stands when the task
     * executes, not when it was scheduled.
     */
    private void registerLookupServiceTask(LookupServiceRegisterParams params) {
        validate(params);

        LookupServiceConnectionManager connManager = LookupServiceConnectionManagerImpl.getInstance();

        // Connects with the SSO administrator credentials; the password is handed over as a char
        // array.
        VcdLookupService lookupService = connManager.getLookupService(params.getLookupServiceUrl(), params.getSsoAdminUsername(), params
                .getSsoAdminPassword().toCharArray());

        // First save the lookup service URI and vCloud URL
        configurationService.setProperty("lookupservice.url", params.getLookupServiceUrl(),
                ConfigurationScope.GLOBAL);
        // Saving "lookupservice.url" before registering makes isRegisteredWithLookupService true.
        // The rollback below needs this, because unregisterLookupServiceTask refuses to run unless
        // the system counts as registered.
        configurationService.setProperty("lookupservice.vcdendpoint.url", params.getVcloudUrl(),
                ConfigurationScope.GLOBAL);

        // Null when no certificate was supplied or the bytes did not parse; in that case null is
        // passed to every registerService call.
        X509Certificate cert = getCertificate(params.getVcloudUrlSslCertificate());
        URI baseUri = URI.create(params.getVcloudUrl());

        String serviceData[][] = {
                { baseUri.toString(), "", "urn:com.vmware.vcloud", "lookupservice.base.serviceId" },
                { baseUri.toString(), samlSuffix, "urn:com.vmware.vcloud:sso:saml",
                        "lookupservice.saml.serviceId" },
                { String.format("%s://%s", baseUri.getScheme(), baseUri.getAuthority()), restApiSuffix,
                        "urn:com.vmware.vcloud:api", "lookupservice.rest.serviceId" },
        };

        try {
            for (int i = 0; i < serviceData.length; i++) {
                String[] data = serviceData[i];
                // Plain concatenation with no separator added, so any slash between base and
                // suffix has to come from the suffix.
                String url = data[0] + data[1];
                // Then invoke looser
                String serviceId = lookupService.registerService(URI.create(data[2]),
                        productInfo.getFullVersion(), URI.create(url), cert);
                // Stored per row so that unregistration can later find and remove exactly these
                // service ids.
                configurationService.setProperty(data[3], serviceId, ConfigurationScope.GLOBAL);

                log.debug("Registered URL with lookup service. url={0}, serviceId={1}", url, serviceId);

            }

            // Runs only after all three registrations succeed; a failure here also triggers the
            // rollback below.
            refreshVsphereIntegrationData();
            // Drop any cached SAML metadata for the system org
            removeProviderKeyFromCache();
        } catch (Exception e) {
            // Any failure, including a partial one after some rows were registered, rolls back
            // through a forced unregistration.
            log.error(e, "Error registering with lookup service {0}, rolling back.", params.getLookupServiceUrl());

            try {
                LookupServiceUnregisterParams unregParams = new LookupServiceUnregisterParams();
                unregParams.setSsoAdminUsername(params.getSsoAdminUsername());
                unregParams.setSsoAdminPassword(params.getSsoAdminPassword());
                // Forced mode attempts every stored service id, clears the properties even when
                // some fail, and logs errors instead of throwing. This returns the configuration
                // to the unregistered state.
                unregisterLookupServiceTask(unregParams, true);
            } catch (Exception e1) {
                // Ignore, better to throw the registration exception
                log.error(e1, "Error rolling back lookup service registration.");
            }

            // The original registration error is wrapped and thrown; a rollback failure is only
            // logged.
            throw new VsphereServiceManagerException(e, "VsphereServiceManagerException.1",
                    params.getLookupServiceUrl());
        }
    }

    @Override
    public TaskSpec unregisterLookupService(LookupServiceUnregisterParams params, boolean force) {
        // Throws unless the system is currently registered.
        validate(params);

        Conversation conversation = ConversationFactory.getConversation();
        conversation.beginTransaction();
        try {
            // The params and the force flag travel as a two-element array, matching the casts in
            // executeTask.
            TaskSpecInt taskSpec = new TaskSpecInt(TaskOperation.SYSTEM_UNREGISTER_LOOKUPSERVICE, new Object[] {
                    params, force });

            // Create owner and expected task entities
            String entityName = URI.create(configurationService.getString("lookupservice.url")).getAuthority();
            LookupServiceModel model = new LookupServiceModel(entityName);

            taskSpec.setOwner(model.createEntityRef());

            // Schedule/run
            EntityRef task = taskService.createBusyTask(taskSpec, model.createEntityRef());
            conversation.commitTransaction();
            taskService.runTaskNow(task);

            return ((TaskService) taskService).getTaskSpec(task);
        } finally {
            conversation.rollBackTransactionIfActive();
        }
    }

    /**
     * Unregisters the three stored service ids and, when forced or fully successful, clears the
     * lookup URL and the derived endpoint properties, then refreshes the integration data.
     */
    private void unregisterLookupServiceTask(LookupServiceUnregisterParams params, boolean force) {
        validate(params);

        String lookupServiceUrl = configurationService.getString("lookupservice.url");
        log.debug("Unregistering lookup service, url={0}", lookupServiceUrl);

        try {
            LookupServiceConnectionManager connManager = LookupServiceConnectionManagerImpl.getInstance();
            // Connects to the stored lookup URL with the supplied administrator credentials; a
            // failure here goes to the outer catch before any property is touched.
            VcdLookupService lookupService = connManager.getLookupService(lookupServiceUrl, params.getSsoAdminUsername(), params
                    .getSsoAdminPassword().toCharArray());

            // The same three keys that registration fills, in the same order.
            String serviceIdProperties[] = new String[] { "lookupservice.base.serviceId",
                    "lookupservice.saml.serviceId", "lookupservice.rest.serviceId" };

            // If a service failed unregistering, we will not clear the LOOSER
            // URI
            int failures = serviceIdProperties.length;
            // failures starts at three and drops by one after each key is handled. If a non-forced
            // unregister throws, say on the SAML id, it stays at two: the base id is already
            // cleared but the URL is kept, so the system remains registered and the call can be
            // repeated.
            try {
                for (int i = 0; i < serviceIdProperties.length; i++) {
                    String property = serviceIdProperties[i];

                    // Continue even if no serviceId, don't expect a failure
                    String serviceId = configurationService.getString(property);
                    // An empty or missing id is skipped but still counts as handled.
                    if (StringUtils.isNotEmpty(serviceId)) {
                        // Forced mode logs each failure and goes on, so that id's property is
                        // cleared even though the remote entry may remain.
                        if (force) {
                            try {
                                lookupService.unregisterService(serviceId);
                            } catch (Exception e) {
                                // Continue
                                log.error(e, "Error unregistering serviceId={0}, continuing...", serviceId);
                            }
                        } else {
                            // Fail fast
                            lookupService.unregisterService(serviceId);
                        }

                        // Clear the service id entry
                        configurationService.clearProperty(property, ConfigurationScope.GLOBAL);
                        log.debug("Unregistered serviceId={0}, property={1}", serviceId, property);
                    }
                    failures--;
                }
            } finally {
                // Clearing "lookupservice.url" is what makes the system count as unregistered;
                // this happens only when forced or when all three keys were handled.
                if (force || failures == 0) {
                    // Clear the Lookup service URI when forced or without failures
                    configurationService.clearProperty("lookupservice.url", ConfigurationScope.GLOBAL);

                    // Clear the vCloud Endpoint URI
                    configurationService
                            .clearProperty("lookupservice.vcdendpoint.url", ConfigurationScope.GLOBAL);

                    // Clear the vSphere WebClient Logout URI
                    configurationService.clearProperty("lookupservice.vspherewebclient.logout.url",
                            ConfigurationScope.GLOBAL);

                    // Refresh the vSphere integration data
                    refreshVsphereIntegrationData();
                }
            }
        } catch (Exception e) {
            // Non-forced errors, including connection failures, are wrapped and thrown; forced
            // errors are only logged, so a forced call returns normally.
            if (!force) {
                throw new VsphereServiceManagerException(e, "VsphereServiceManagerException.3",
                        lookupServiceUrl);
            } else {
                // Log the failure, continue
                log.error(e, "Error during unregister, continuing...");
            }
        }
    }

    /**
     * Rejects a second registration and malformed URLs, since URI.create throws on bad syntax. It
     * also rewrites the vCloud URL in params with slashes stripped from both ends, so later steps
     * see the stripped form.
     */
    private void validate(LookupServiceRegisterParams params) {
        if (isRegisteredWithLookupService()) {
            throw new VsphereServiceManagerException("VsphereServiceManagerException.0");
        }

        URI.create(params.getLookupServiceUrl());
        URI.create(params.getVcloudUrl());
        params.setVcloudUrl(StringUtils.strip(params.getVcloudUrl(), "/"));
        getCertificate(params.getVcloudUrlSslCertificate());
    }

    private void validate(LookupServiceUnregisterParams params) {
        if (!isRegisteredWithLookupService()) {
            throw new VsphereServiceManagerException("VsphereServiceManagerException.2");
        }
    }

    /**
     * Returns null both for null input and for bytes that do not parse as a certificate, so
     * callers cannot tell the two apart.
     */
    private X509Certificate getCertificate(byte[] derBytes) {
        try {
            // No certificate supplied
            if (derBytes == null) {
                return null;
            }
            return X509Util.createCertificate(derBytes);
        } catch (CertificateException e) {
            // An invalid certificate is treated as none
            return null;
        }
    }

    private boolean isRegisteredWithLookupService() {
        // An empty string counts the same as no value, so registration state rests only on this
        // one property.
        return (StringUtils.isNotEmpty(configurationService.getString("lookupservice.url")));
    }

    /**
     * In NO_STS mode it clears the cached client URL and entity id and empties the STS truststore.
     * In LOOKUP_SERVICE mode it fetches the data from the stored lookup URL without credentials
     * and caches it. Both paths end by pushing freshly built metadata into the system
     * organization's SAML identity provider.
     */
    @Override
    public void refreshVsphereIntegrationData() {
        StsUtil.STS_FINDER_MODE mode = stsUtil.getStsFinderMode();
        if (StsUtil.STS_FINDER_MODE.NO_STS.equals(mode)) {
            configurationService.clearProperty("lookupservice.vspherewebclient.url", ConfigurationScope.GLOBAL);
            configurationService.clearProperty("lookupservice.sts.entityId", ConfigurationScope.GLOBAL);
            updateVsphereStsCertificate(null);
        } else {
            VsphereIntegrationDataBuilder builder = null;
            if (StsUtil.STS_FINDER_MODE.LOOKUP_SERVICE.equals(mode)) {
                String lookupServiceUrl = configurationService.getString("lookupservice.url");
                LookupServiceConnectionManager connManager = LookupServiceConnectionManagerImpl.getInstance();
                VcdLookupService lookupService = connManager.getLookupService(lookupServiceUrl);
                builder = new VsphereIntegrationDataBuilder(lookupService, stsUtil,
                        configurationService);
            }
            // The builder is created only in the LOOKUP_SERVICE branch above.
            VsphereIntegrationData data = builder.get();

            // Cache vSphere web client logout URL
            configurationService.setProperty("lookupservice.vspherewebclient.logout.url",
                    data.getVsphereClientLogoutUrl(), ConfigurationScope.GLOBAL);

            // Cache vSphere web client URL
            configurationService.setProperty("lookupservice.vspherewebclient.url",
                    data.getVsphereWebClientUrl(), ConfigurationScope.GLOBAL);

            // Cache entity ID
            configurationService.setProperty("lookupservice.sts.entityId",
                    data.getStsEntityId(), ConfigurationScope.GLOBAL);

            // Cache certificate(s)
            updateVsphereStsCertificate(data.getCertificates());

            // The certificates array is logged as its default string form.
            log.debug(
                    "Retrieved vSphere integration data from {0}, vsphereWebClientUrl={1}, stsEntityId={2} trustedCertificate={3}",
                    "LookupService", data.getVsphereWebClientUrl(), data.getStsEntityId(), data.getCertificates());

        }
        // Update identity provider
        SamlIdentityProviderSettings settings = new SamlIdentityProviderSettings();
        settings.setMetadata(getVsphereMetadata());
        identityProviderService.updateSamlIdentityProvider(Constants.SYS_ORG_ID, settings);
    }

    /**
     * Rewrites the STS truststore so that it holds exactly the given certificates, creating the
     * store on first use. It returns true on success, and on any error it logs and returns false.
     */
    private boolean updateVsphereStsCertificate(X509Certificate[] certs) {
        try {
            TruststoreModel model = truststoreDao.getByTag(TrustStoreTag.VSPHERE_STS);
            char[] password = null;
            KeyStore keyStore = null;

            // With no stored truststore, a random password is generated and kept only in encrypted
            // form, and an empty store is initialized with it.
            if (model == null) {
                password = X509Util.generateKeyStorePassword();
                String encryptedPassword =
                        EncryptionManager.getDefaultEncrypter().Encrypt(new String(password));

                model = new TruststoreModel();
                model.setKeyStoreType("JCEKS");
                model.setPassword(encryptedPassword);
                model.setTag(TrustStoreTag.VSPHERE_STS);

                keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                keyStore.load(null, password);
            } else {
                String encryptedPassword = model.getPassword();
                // With an existing truststore, its encrypted password is decrypted and used to
                // load the stored keystore bytes.
                password = EncryptionManager.getDefaultEncrypter().Decrypt(encryptedPassword).toCharArray();

                keyStore = X509Util.createKeyStore(model.getKeyStore(), password);
            }

            // All existing entries are removed first, so the store holds exactly the given
            // certificates, under aliases "vspherests.cert0", "vspherests.cert1" and so on. They are
            // deleted from a copy of the aliases, as the store's own enumeration fails when changed.
            Enumeration<String> aliases = Collections.enumeration(Collections.list(keyStore.aliases()));
            while (aliases.hasMoreElements()) {
                keyStore.deleteEntry(aliases.nextElement());
            }

            // A null array leaves the store empty, which is how NO_STS mode clears it. Two
            // certificates end up as "vspherests.cert0" and "vspherests.cert1".
            if (certs != null) {
                for (int i = 0; i < certs.length ; i++) {
                    keyStore.setCertificateEntry("vspherests.cert".concat(String.valueOf(i)), certs[i]);
                }
            }

            // The store is serialized with the same password that encrypts the model, and
            // insertOrUpdate saves a new or existing model alike.
            model.setKeyStore(X509Util.getKeyStoreBytes(keyStore, password));
            truststoreDao.insertOrUpdate(model);
        } catch (Exception e) {
            log.error(e, "Error updating vSphere Web Client certificate.");
            return false;
        }

        return true;
    }

    /**
     * Returns the bundle's "dummy.metadata" text in NO_STS mode or when no STS entity id is
     * stored. Otherwise it fills the "vsphere.metadata" template with the entity id and the key
     * data of every stored certificate.
     */
    @Override
    public String getVsphereMetadata() {
        ResourceBundle bundle = ResourceBundle.getBundle(IDP_METADATA_PROVIDER_BUNDLE);

        String samlMetadata = bundle.getString("dummy.metadata");

        if (StsUtil.STS_FINDER_MODE.NO_STS.equals(stsUtil.getStsFinderMode())) {
            return samlMetadata;
        }

        X509Certificate[] certs = getStsCertificates();
        String stsEntityId = configurationService.getString("lookupservice.sts.entityId");
        // getStsCertificates always returns an array, possibly empty. An empty array still takes
        // this branch and yields metadata with empty key data.
        if (StringUtils.isNotBlank(stsEntityId) && certs != null) {
            StringBuilder keyDataBuilder = new StringBuilder();
            String keyData;
            for (X509Certificate cert : certs) {
                try {
                    // Each certificate is DER-encoded, Base64-encoded and formatted into the
                    // "vsphere.keydata" template, and the results are concatenated in truststore
                    // alias order.
                    keyData = String.format(bundle.getString("vsphere.keydata"),
                            new String(Base64.encodeBase64(cert.getEncoded())));
                    keyDataBuilder.append(keyData);
                } catch (CertificateEncodingException e) {
                    // A certificate that cannot be encoded is skipped, and the rest still appear
                    // in the metadata.
                    log.warn(e, "Error in vSphere SSO certificate {0}.", cert);
                }
            }

            // The template receives the entity id as its first argument and the joined key data as
            // its second.
            samlMetadata = String.format(bundle.getString("vsphere.metadata"), stsEntityId,
                    keyDataBuilder.toString());
        }

        return samlMetadata;
    }

    /**
     * Returns an empty array when no truststore exists or when loading it fails, and only
     * certificate entries are collected. Decryption runs outside the try, so its errors reach the
     * caller instead of being logged.
     */
    private X509Certificate[] getStsCertificates() {
        TruststoreModel model = truststoreDao.getByTag(TrustStoreTag.VSPHERE_STS);
        List<X509Certificate> certs = new LinkedList<X509Certificate>();
        if (model != null) {
            String encryptedPassword = model.getPassword();
            String password = EncryptionManager.getDefaultEncrypter().Decrypt(encryptedPassword);

            try {
                KeyStore keyStore = X509Util.createKeyStore(model.getKeyStore(), password.toCharArray());
                Enumeration<String> aliases = keyStore.aliases();
                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();
                    if (keyStore.isCertificateEntry(alias)) {
                        certs.add((X509Certificate) keyStore.getCertificate(alias));
                    }
                }
            } catch (Exception e) {
                log.error(e, "Error retrieving vSphere SSO data.");
            }
        }

        return certs.toArray(new X509Certificate[] {});
    }

    /**
     * Supplies the entity reference used as task owner and as the shared lookup service reference.
     */
    private static class LookupServiceModel implements EntityRefFactory {
        private static String name = "Lookup Service";
        /**
         * Built once from the initial name "Lookup Service" and never changed by the constructor.
         */
        private static final BaseObjectId id = BaseObjectId.from(1, name);
        private static final String type = "com.vmware.vcloud.entity.lookupService";

        private LookupServiceModel(String name) {
            // The argument is stored in the static field, so every later createEntityRef on any
            // instance, including the one behind LOOKUP_SERVICE_GLOBAL_REF's class, reports the
            // most recently given name.
            LookupServiceModel.name = name;
        }

        public EntityRef createEntityRef() {
            return new EntityRef(id.toString(), type, name);
        }

        @Override
        public EntityRef createEntityRef(String type) {
            return createEntityRef();
        }
    }

    /**
     * Removes cached metadata for the current SAML Identity Provider
     */
    private void removeProviderKeyFromCache() {
        // For a system organization id whose string form is S, the key is
        // "samlMetadataProvider.S".
        final String key = String.format("%1$s.%2$s", "samlMetadataProvider",
                Constants.SYS_ORG_ID.toString());
        // The entry is removed only when the cache currently holds it.
        Element element = samlMetadataCache.get(key);
        if (element != null) {
            samlMetadataCache.remove(key);
        }
    }

}
