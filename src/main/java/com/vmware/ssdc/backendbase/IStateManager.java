/*
 * Declares the accessors for the state kept for the calling thread: who the caller is, which jobs
 * are in progress, and arbitrary keyed objects. It also lets the whole state be read out as a map,
 * set back, or cleared.
 */
package com.vmware.ssdc.backendbase;

import com.vmware.ssdc.backendbase.interfaces.IJob;
import com.vmware.ssdc.backendbase.interfaces.IOrganizationUser;
import com.vmware.ssdc.backendbase.interfaces.SecurityContext;
import com.vmware.vcloud.common.model.BaseObjectId;

import java.util.Map;
import java.util.Stack;

/**
 * Per-thread request state: the security context of the caller, the job stack, the root job id
 * and a key/value map.
 */
public interface IStateManager {

   SecurityContext getSecurityContext();

   BaseObjectId getOrgID();

   IOrganizationUser getOrgUser();

   Stack<IJob> getJobStack();

   void setJobStack(Stack<IJob> value);

   BaseObjectId getRootJobId();

   void setRootJobId(BaseObjectId value);

   void setObject(String key, Object obj);

   Map<String, Object> GetGlobalStateFromCurrentThread();

   void SetGlobalStateOfCurrentThread(Map<String, Object> state);

   void clearState();
}
