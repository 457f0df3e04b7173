/*
 * Declares reads of vSphere settings, the web client URL, metadata and SSO data, registration and
 * unregistration of the lookup service, each giving a TaskSpec, with a force flag on
 * unregistration, and a refresh of integration data.
 */
package com.vmware.ssdc.backendbase.services;

import com.vmware.vcloud.api.presentation.entity.common.TaskSpec;
import com.vmware.vcloud.api.presentation.entity.system.LookupServiceRegisterParams;
import com.vmware.vcloud.api.presentation.entity.system.LookupServiceUnregisterParams;
import com.vmware.vcloud.api.presentation.entity.system.VsphereServiceSettings;
import com.vmware.vcloud.api.presentation.entity.system.VsphereSsoData;

/*
 Interact with vSphere Lookup Service and other vSphere integration settings
 */
public interface VsphereServiceManager
{
    VsphereServiceSettings getVsphereServiceSettings();
    String getVsphereWebClientUrl();
    TaskSpec registerLookupService(LookupServiceRegisterParams params);
    TaskSpec unregisterLookupService(LookupServiceUnregisterParams params, boolean force);
    String getVsphereMetadata();
    VsphereSsoData getVsphereSsoData();
    void refreshVsphereIntegrationData();
}
