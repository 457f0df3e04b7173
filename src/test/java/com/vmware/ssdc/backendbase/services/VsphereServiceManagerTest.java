/*
 * Drives VsphereServiceManager through registration, readback, refresh and unregistration against
 * a LookupServiceStub. Each test starts its own stub at a random URL, so tests never see each
 * other's entries. Registration and unregistration return TaskSpec objects whose work ends later;
 * await polls taskService until a final status. The manager reads what other services put in the
 * stub (STS and web client) to build the SSO data, web client URL and SAML metadata it reports,
 * and writes its own three entries into the stub. Both tests run under the system security
 * context, which is cleared in finally, and both stop their stub there.
 */
package com.vmware.ssdc.backendbase.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.UUID;

import org.apache.commons.codec.binary.Base64;
import org.junit.BeforeClass;
import org.junit.Test;

import com.vmware.ssdc.backendbase.interfaces.ISecurityManager;
import com.vmware.ssdc.backendbase.start.TestProgram;
import com.vmware.ssdc.backendbase.util.FederationUtil;
import com.vmware.ssdc.library.exceptions.VsphereServiceManagerException;
import com.vmware.stubs.lookup.LookupServiceStub;
import com.vmware.vcloud.api.presentation.entity.system.LookupServiceRegisterParams;
import com.vmware.vcloud.api.presentation.entity.system.LookupServiceUnregisterParams;
import com.vmware.vcloud.api.presentation.entity.system.VsphereSsoData;
import com.vmware.vcloud.api.presentation.entity.common.TaskSpec;
import com.vmware.vcloud.api.presentation.entity.common.TaskStatus;
import com.vmware.vcloud.api.presentation.service.TaskService;

/**
 * Registration with the vSphere Lookup Service (the in-memory stand-in of stubs/) as tasks, and
 * the integration data read back from it.
 */
public class VsphereServiceManagerTest {

   /**
    * Service types under which the stub lists the STS and web client entries that the manager
    * reads.
    */
   private static final URI STS = URI.create("urn:sso:sts");
   private static final URI WEB_CLIENT = URI.create("urn:vsphereclient");

   private static ISecurityManager securityManager;
   private static VsphereServiceManager manager;
   private static TaskService taskService;

   @BeforeClass
   public static void start() throws Exception {
      // TestProgram.start returns the same context on every call, so all three beans come from one
      // program.
      securityManager = (ISecurityManager) TestProgram.start().getBean("securityManager");
      manager = (VsphereServiceManager) TestProgram.start().getBean("vsphereServiceManager");
      taskService = (TaskService) TestProgram.start().getBean("taskService");
   }

   /**
    * The password parameter lets a test pass a wrong one. The cloud URL ends in a slash: the
    * assertions show the manager drops it for the base endpoint but builds the SAML and API paths
    * on top of it.
    */
   private static LookupServiceRegisterParams registerParams(String url, String password) {
      LookupServiceRegisterParams params = new LookupServiceRegisterParams();
      params.setLookupServiceUrl(url);
      params.setSsoAdminUsername("admin");
      params.setSsoAdminPassword(password);
      params.setVcloudUrl("https://cloud.example.test/");
      return params;
   }

   private static LookupServiceUnregisterParams unregisterParams() {
      LookupServiceUnregisterParams params = new LookupServiceUnregisterParams();
      params.setSsoAdminUsername("admin");
      params.setSsoAdminPassword("secret");
      return params;
   }

   /** Waits for the task to end and gives its final status. */
   private static TaskStatus await(TaskSpec task) throws Exception {
      // Polls at most 100 times with 100 ms sleeps, about ten seconds. PENDING, PRE_RUNNING and
      // RUNNING mean not ended; any other status is returned at once.
      for (int i = 0; i < 100; i++) {
         TaskStatus status = taskService.getTaskSpecWithRefresh(task.getSelf()).getStatus();
         if (status != TaskStatus.PENDING && status != TaskStatus.PRE_RUNNING && status != TaskStatus.RUNNING) {
            return status;
         }
         Thread.sleep(100);
      }
      fail("the task did not end");
      return null;
   }

   private static URI registered(LookupServiceStub stub, String type) {
      List<LookupServiceStub.Service> services = stub.list(URI.create(type));
      // Exactly one entry of the type must exist, so a duplicate left by a repeated registration
      // fails here.
      assertEquals(1, services.size());
      return services.get(0).getUrl();
   }

   @Test
   public void registerReadRefreshAndUnregister() throws Exception {
      String url = "https://lookup-" + UUID.randomUUID() + ".example.test/lookupservice/sdk";
      LookupServiceStub stub = LookupServiceStub.start(url, "admin", "secret");
      // Makes a key store named sts and takes its certificate, which later must appear
      // Base64-encoded in the metadata.
      X509Certificate stsCertificate = FederationUtil.getCertificate(
            FederationUtil.deserializeKeyStore(FederationUtil.generateKeyStore("sts")));
      stub.register("admin", "secret".toCharArray(), STS, "1", URI.create("https://sso.example.test/sts"), stsCertificate);
      X509Certificate oldCertificate = FederationUtil.getCertificate(
            FederationUtil.deserializeKeyStore(FederationUtil.generateKeyStore("old-sts")));
      // A second STS with its own certificate under the same type; removing it later checks that
      // the manager stops trusting its certificate.
      String oldSts = stub.register("admin", "secret".toCharArray(), STS, "1", URI.create("https://sso.example.test/sts"), oldCertificate);
      String webClient = stub.register("admin", "secret".toCharArray(), WEB_CLIENT, "1",
            URI.create("https://vc.example.test/vsphere-client/"), null);
      // All manager calls below run under the system security context.
      securityManager.setSystemSecurityContext();
      try {
         // SUCCESS means the manager has written the three entries checked next.
         assertEquals(TaskStatus.SUCCESS, await(manager.registerLookupService(registerParams(url, "secret"))));
         // The base endpoint loses its trailing slash, while the SAML and API entries append their
         // paths to the slashed form.
         assertEquals(URI.create("https://cloud.example.test"), registered(stub, "urn:com.vmware.vcloud"));
         assertEquals(URI.create("https://cloud.example.test/cloud/org/"), registered(stub, "urn:com.vmware.vcloud:sso:saml"));
         assertEquals(URI.create("https://cloud.example.test/api/"), registered(stub, "urn:com.vmware.vcloud:api"));

         assertEquals(url, manager.getVsphereServiceSettings().getLookupServiceUrl());
         // Taken from the stub's web client entry, with its trailing slash dropped.
         assertEquals("https://vc.example.test/vsphere-client", manager.getVsphereWebClientUrl());
         VsphereSsoData sso = manager.getVsphereSsoData();
         assertEquals(stub.list(URI.create("urn:com.vmware.vcloud:sso:saml")).get(0).getId(), sso.getSamlServiceId());
         // The logout URL is the web client URL with j_spring_security_logout appended.
         assertEquals("https://vc.example.test/vsphere-client/j_spring_security_logout", sso.getVsphereWebClientLogoutUrl());
         assertEquals("https://cloud.example.test", sso.getVcloudEndpointUrl());
         String metadata = manager.getVsphereMetadata();
         // The metadata names the remaining STS URL as entityID and embeds its certificate in
         // Base64.
         assertTrue(metadata.contains("entityID=\"https://sso.example.test/sts\""));
         assertTrue(metadata.contains(new String(Base64.encodeBase64(stsCertificate.getEncoded()))));

         try {
            // A second registration while already registered throws at once, before any task is
            // returned.
            manager.registerLookupService(registerParams(url, "secret"));
            fail("registered twice");
         } catch (VsphereServiceManagerException expected) {
         }

         // the web client moves; a refresh picks it up
         stub.unregister("admin", "secret".toCharArray(), webClient);
         stub.register("admin", "secret".toCharArray(), WEB_CLIENT, "1", URI.create("https://vc2.example.test/ui"), null);
         // The old STS goes too, so after the refresh its certificate must be gone from the
         // metadata.
         stub.unregister("admin", "secret".toCharArray(), oldSts);
         // The moved web client is reported only after this explicit refresh rereads the stub.
         manager.refreshVsphereIntegrationData();
         assertEquals("https://vc2.example.test/ui", manager.getVsphereWebClientUrl());
         // the removed STS's certificate is no longer trusted
         assertFalse(manager.getVsphereMetadata().contains(new String(Base64.encodeBase64(oldCertificate.getEncoded()))));

         // Unregistration removes only the manager's own three entries, so the stub keeps the
         // remaining STS and the new web client, two in all.
         assertEquals(TaskStatus.SUCCESS, await(manager.unregisterLookupService(unregisterParams(), false)));
         assertTrue(stub.list(URI.create("urn:com.vmware.vcloud")).isEmpty());
         assertEquals(2, stub.list(null).size());
         // The saved URL, SSO data and web client URL are cleared, and the metadata falls back to
         // a local dummy identity provider entry.
         assertNull(manager.getVsphereServiceSettings().getLookupServiceUrl());
         assertNull(manager.getVsphereSsoData());
         assertNull(manager.getVsphereWebClientUrl());
         assertTrue(manager.getVsphereMetadata().contains("urn:local:dummy-idp"));
         try {
            // Unregistering while not registered throws at once.
            manager.unregisterLookupService(unregisterParams(), false);
            fail("unregistered while not registered");
         } catch (VsphereServiceManagerException expected) {
         }
      } finally {
         securityManager.clearSecurityContext();
         // Stops this URL's stub so its entries do not outlive the test.
         LookupServiceStub.stop(url);
      }
   }

   @Test
   public void refusedRegistrationLeavesNothingBehind() throws Exception {
      String url = "https://lookup-" + UUID.randomUUID() + ".example.test/lookupservice/sdk";
      LookupServiceStub stub = LookupServiceStub.start(url, "admin", "secret");
      securityManager.setSystemSecurityContext();
      try {
         // A wrong password does not make the call throw; the task ends in ERROR, nothing is
         // written to the stub and no lookup URL is saved.
         assertEquals(TaskStatus.ERROR, await(manager.registerLookupService(registerParams(url, "wrong"))));
         assertTrue(stub.list(null).isEmpty());
         assertNull(manager.getVsphereServiceSettings().getLookupServiceUrl());
         try {
            // A URL containing a space is refused with IllegalArgumentException before any task is
            // made.
            manager.registerLookupService(registerParams("https://bad host/", "secret"));
            fail("a malformed URL was accepted");
         } catch (IllegalArgumentException expected) {
         }
      } finally {
         securityManager.clearSecurityContext();
         LookupServiceStub.stop(url);
      }
   }
}
