/*
 * Creates two callout endpoints, binds them to task operations, then checks which enabled
 * endpoints the DAO returns for an org and an operation, the lookup of global endpoints by name,
 * disabling, and deletion. The endpoint without an org id is found for any org, while the one
 * given the system org id is found only there. Binding an endpoint again replaces its earlier
 * operations instead of adding to them. The static endpoint builder is also used by
 * CalloutHoldTest.
 */
package com.vmware.vcloud.backendbase.callout.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.EnumSet;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.vmware.ssdc.backendbase.interfaces.Constants;
import com.vmware.ssdc.backendbase.start.TestProgram;
import com.vmware.vcloud.backendbase.callout.CalloutManager;
import com.vmware.vcloud.backendbase.callout.dao.CalloutEndpointDao;
import com.vmware.vcloud.common.model.TaskOperation;
import com.vmware.vcloud.common.model.callout.CalloutEndpointModel;
import com.vmware.vcloud.common.model.callout.CalloutTimeoutAction;

/**
 * Callout endpoints and their task bindings through the context's callout manager.
 */
public class CalloutEndpointTest {

   private static CalloutManager manager;
   private static CalloutEndpointDao endpointDao;

   @BeforeClass
   public static void start() throws Exception {
      manager = TestProgram.start().getBean("calloutManager", CalloutManager.class);
      endpointDao = TestProgram.start().getBean("calloutEndpointDao", CalloutEndpointDao.class);
   }

   /**
    * Builds an enabled endpoint model whose messages come from its name, so "compliance" gives the
    * pending message "waiting for compliance" and the timeout message "compliance timed out".
    * Nothing is stored here; callers pass the model to createEndpoint.
    */
   static CalloutEndpointModel endpoint(String name, long timeout, CalloutTimeoutAction action) {
      CalloutEndpointModel endpoint = new CalloutEndpointModel();
      endpoint.setName(name);
      endpoint.setEnabled(true);
      endpoint.setTimeoutInMilliseconds(timeout);
      endpoint.setPendingStatusMessage("waiting for " + name);
      endpoint.setTimeoutMessage(name + " timed out");
      endpoint.setTimeoutAction(action);
      return endpoint;
   }

   @Test
   public void endpointsAreBoundToOperationsAndListedPerOrg() {
      CalloutEndpointModel global = endpoint("approval", 60000, CalloutTimeoutAction.RESUME);
      CalloutEndpointModel own = endpoint("compliance", 60000, CalloutTimeoutAction.ABORT);
      // Only this endpoint gets an org id. "approval" keeps none, and the rest of the test treats
      // it as the global one.
      own.setOrgId(Constants.SYS_ORG_ID);
      manager.createEndpoint(global);
      manager.createEndpoint(own);
      try {
         manager.setEndpointTaskBindings(global, EnumSet.of(TaskOperation.LIBRARY_ITEM_SYNC, TaskOperation.LIBRARY_DELETE));
         manager.setEndpointTaskBindings(own, EnumSet.of(TaskOperation.LIBRARY_ITEM_SYNC));
         // The second binding call for the same endpoint replaces the first set. LIBRARY_DELETE is
         // dropped, which the equality check below and the empty LIBRARY_DELETE lookup both
         // confirm.
         manager.setEndpointTaskBindings(global, EnumSet.of(TaskOperation.LIBRARY_ITEM_SYNC, TaskOperation.LIBRARY_ITEM_DELETE));
         assertEquals(EnumSet.of(TaskOperation.LIBRARY_ITEM_SYNC, TaskOperation.LIBRARY_ITEM_DELETE),
               manager.getEndpointTaskBindings(global));

         // The system org sees the global endpoint and its own one. The index checks rely on the
         // DAO returning "approval" before "compliance".
         List<CalloutEndpointModel> system = endpointDao.findAllEnabledEndpoints(Constants.SYS_ORG_ID, TaskOperation.LIBRARY_ITEM_SYNC);
         assertEquals(2, system.size());
         assertEquals("approval", system.get(0).getName());
         assertEquals("compliance", system.get(1).getName());
         // another org sees the global endpoint only; an unbound operation sees none
         assertEquals(1, endpointDao.findAllEnabledEndpoints(Constants.INVALID_ORG_ID, TaskOperation.LIBRARY_ITEM_SYNC).size());
         assertTrue(endpointDao.findAllEnabledEndpoints(Constants.SYS_ORG_ID, TaskOperation.LIBRARY_DELETE).isEmpty());

         assertEquals(global.getId(), manager.findGlobalEndpointByName("approval").getId());
         // An endpoint that belongs to an org is not found by the global name lookup, even though
         // it exists and is enabled.
         assertNull(manager.findGlobalEndpointByName("compliance"));

         global.setEnabled(false);
         manager.updateEndpoint(global);
         // With "approval" disabled, only the system org's own endpoint is still returned for
         // LIBRARY_ITEM_SYNC.
         assertEquals(1, endpointDao.findAllEnabledEndpoints(Constants.SYS_ORG_ID, TaskOperation.LIBRARY_ITEM_SYNC).size());
      } finally {
         // The deletes run in finally because both endpoints are bound to LIBRARY_ITEM_SYNC, and
         // leftover enabled ones would also hold the tasks of that operation in the hold tests.
         endpointDao.delete(global);
         endpointDao.delete(own);
      }
      // After the delete the name lookup returns null, so deleting removes the endpoint rather
      // than just disabling it.
      assertNull(manager.findGlobalEndpointByName("approval"));
   }
}
