/*
 * Stores key/value localization entries for each service name and locale, merging new entries into
 * any stored set. It also opens a receiving socket and starts an upload activity for a service's
 * bundle, returning the URL to upload to. Cleanup starts from all stored namespaces, subtracts
 * those still used by external services, rights, jobs and audit events, and deletes the rest. All
 * collaborators are injected through required setters.
 */
package com.vmware.ssdc.backendbase.services.impl;

import com.vmware.ssdc.backendbase.LocalizationResourceUploadActivity;
import com.vmware.ssdc.backendbase.dao.JobDao;
import com.vmware.ssdc.backendbase.dao.LocalizationResourceDao;
import com.vmware.ssdc.backendbase.dao.RightsDao;
import com.vmware.ssdc.backendbase.services.LocalizationResourceManager;
import com.vmware.vcloud.activity.toolkit.ActivityTemplate;
import com.vmware.vcloud.activity.toolkit.ActivityTemplateAware;
import com.vmware.vcloud.api.framework.manage.ExtensibilityManager;
import com.vmware.vcloud.backendbase.audit.dao.AuditEventDao;
import com.vmware.vcloud.common.model.CloudURI;
import com.vmware.vcloud.common.model.LocalizationResourceModel;
import com.vmware.vcloud.fabric.foundation.activity.toolkit.ClientActivityState;
import com.vmware.vcloud.fabric.transfer.ImportSocket;
import com.vmware.vcloud.fabric.transfer.TransferSocket;
import com.vmware.vcloud.fabric.transfer.TransferSocketFactory;

import java.net.URI;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Required;

public class LocalizationResourceManagerImpl implements LocalizationResourceManager, ActivityTemplateAware {
    private JobDao jobDao;
    private AuditEventDao auditEventDao;
    private RightsDao rightsDao;
    private ExtensibilityManager extensibilityManager;
    private LocalizationResourceDao localizationResourceDao;    
    private TransferSocketFactory transferSocketFactory;
    private ActivityTemplate activityTemplate;
    
    /**
     * The same name is given to the socket and to the upload activity, and is used again to read
     * the socket's URL, so all three must agree.
     */
    private static final String RESOURCE_NAME = "file";
    
    @Override
    public void addlocalizationResource(String serviceName, String locale, Map<String, String> localizationTemplates) {
        assert !StringUtils.isEmpty(serviceName);
        assert !StringUtils.isEmpty(locale);
        assert localizationTemplates != null && !localizationTemplates.isEmpty();

        LocalizationResourceModel localizationModel = localizationResourceDao.getResource(serviceName, locale);
        // With no stored resource for this service and locale, a new model is built from the given
        // entries.
        if (localizationModel == null) {
            localizationModel = new LocalizationResourceModel(serviceName, locale, localizationTemplates);
        } else {
            Map<String, String> persistedValues = localizationModel.getEntries();
            // Incoming keys overwrite stored ones and other stored keys stay; stored {a:1, b:2}
            // merged with {b:3, c:4} gives {a:1, b:3, c:4}.
            persistedValues.putAll(localizationTemplates);
            localizationModel.setEntries(persistedValues);
        }

        // addResource is called for a new model and for an updated one alike.
        localizationResourceDao.addResource(localizationModel);
    }

    
    @Override
    public Map<String, String> getLocalizationResource(String serviceName, String locale) {
        assert !StringUtils.isEmpty(locale);
        // An empty service name returns null without a DAO call; null is also returned when no
        // resource exists for the locale.
        if (StringUtils.isEmpty(serviceName)) {
            return null;
        }
        LocalizationResourceModel model = localizationResourceDao.getResource(serviceName, locale);
        return (model != null) ? model.getEntries() : null;
    }


    @Override
    public URL initiateBundleUpload(String serviceName, long sizeInBytes) {
        assert !StringUtils.isEmpty(serviceName);
        assert sizeInBytes > 0;
        
        // One random handle identifies the socket and is passed as both ids of the activity state.
        URI socketHandle = CloudURI.from(UUID.randomUUID());
        // The socket is registered for RESOURCE_NAME with the size the caller declared.
        ImportSocket importSocket = transferSocketFactory.createReceivingSocket(socketHandle, RESOURCE_NAME,
                sizeInBytes, 10485760L, null);

        ClientActivityState state = new ClientActivityState(socketHandle, socketHandle);
        state.addInitialParameter(LocalizationResourceUploadActivity.ActivityParameters.SERVICE_NAME, serviceName);
        state.addInitialParameter(LocalizationResourceUploadActivity.ActivityParameters.RESOURCE_NAME, RESOURCE_NAME);
        // The upload activity is started with the service name and resource name before the URL is
        // read from the socket.
        activityTemplate.run(LocalizationResourceUploadActivity.class, state);
        
        TransferSocket.ResourceInfo resourceInfo = importSocket.getResourceInfo(RESOURCE_NAME);
        return resourceInfo.getUrl();
    }

    @Override
    public Set<String> getAllServiceNames() {
        return localizationResourceDao.getAllServiceNamespaces();
    }

    @Override
    public List<String> getLocales(String serviceNamespace) {
        return localizationResourceDao.getLocales(serviceNamespace);
    }


    /* (non-Javadoc)
     * @see com.vmware.ssdc.backendbase.services.LocalizationResourceManager#deleteOldExternalLocalizationResources()
     */
    @Override
    public void deleteOldExternalLocalizationResources() {
        // addAll returns true only when the DAO returned at least one namespace; otherwise the set
        // stays empty and no filter query runs.
        Set<String> names = new HashSet<String>();
        //Add namespaces of localization resources.
        if (names.addAll(localizationResourceDao.getAllServiceNamespaces())) {
            //Remove namespaces of external services.
            names.removeAll(extensibilityManager.getAllExternalServiceNamespaces());
            //Filter used namespaces.
            if(!names.isEmpty()) {
                // Each filter step is skipped once the set is empty, so no further DAO query is
                // made when nothing is left to delete.
                names.removeAll(rightsDao.getAllServiceNamespaces()); 
            }
            if(!names.isEmpty()) {
                names.removeAll(jobDao.getAllServiceNamespaces());
            }
            if(!names.isEmpty()) {
                names.removeAll(auditEventDao.getAllServiceNamespaces());
            }
           
        }
        // Called even when the set is empty.
        localizationResourceDao.deleteByNamespace(names);        
    }


    //Spring injections


    @Required
    public void setTransferSocketFactory(TransferSocketFactory transferSocketFactory) {
        this.transferSocketFactory = transferSocketFactory;
    }


    @Required
    public void setActivityTemplate(ActivityTemplate activityTemplate) {
        this.activityTemplate = activityTemplate;
    }

    @Required
    public void setLocalizationResourceDao(LocalizationResourceDao localizationResourceDao) {
        this.localizationResourceDao = localizationResourceDao;
    }
    
    @Required
    public void setJobDao(JobDao jobDao) {
        this.jobDao = jobDao;
    }
    
    @Required
    public void setExtensibilityManager(ExtensibilityManager extensibilityManager) {
        this.extensibilityManager = extensibilityManager;
    }


    @Required
    public void setAuditEventDao(AuditEventDao auditEventDao) {
        this.auditEventDao = auditEventDao;
    }


    @Required
    public void setRightsDao(RightsDao rightsDao) {
        this.rightsDao = rightsDao;
    }
}
