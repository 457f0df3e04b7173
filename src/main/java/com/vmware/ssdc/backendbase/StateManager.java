/*
 * Singleton that holds per-thread state in ThreadLocal fields: a job stack, and a string-keyed map
 * that also stores the root job id. The security context, current org id and current org user are
 * read through the security manager. getOrgUser relies on OrganizationFactory.getInstance, so that
 * bean must already be initialized. Each thread lazily gets its own stack and map, and clearState
 * drops both so that a reused thread starts empty.
 */
package com.vmware.ssdc.backendbase;

import com.vmware.ssdc.backendbase.interfaces.Constants;
import com.vmware.ssdc.backendbase.interfaces.EnumMemberType;
import com.vmware.ssdc.backendbase.interfaces.IJob;
import com.vmware.ssdc.backendbase.interfaces.IOrganizationUser;
import com.vmware.ssdc.backendbase.interfaces.SecurityContext;
import com.vmware.ssdc.backendbase.services.BeanProvider;
import com.vmware.vcloud.common.model.BaseObjectId;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Stack;

public class StateManager implements IStateManager {
  private StateManager() {}

  @Override
  public SecurityContext getSecurityContext() {
    return BeanProvider.getSecurityManager().getSecurityContext();
  }

  @Override
  public BaseObjectId getOrgID() {
    SecurityContext securityContext =
        BeanProvider.getSecurityManager().getSecurityContext();
    return securityContext.getOrganizationId();
  }

  @Override
  public IOrganizationUser getOrgUser() {
    SecurityContext securityContext =
        BeanProvider.getSecurityManager().getSecurityContext();
    // Throws InvalidUserException when the context's user has no membership in the context's
    // organization.
    return OrganizationFactory.getInstance().getOrganizationMember(securityContext.getOrganizationId(),
        EnumMemberType.User, securityContext.getUserId());
  }
  

  private final ThreadLocal<Stack<IJob>> jobStack = new ThreadLocal<>();

  @Override
  public Stack<IJob> getJobStack() {
    // The stack is created on first access in each thread, so callers never get null.
    if (jobStack.get() == null) {
      jobStack.set(new Stack<IJob>());
    }
    this.setJobStack(this.jobStack.get());
    return this.jobStack.get();
  }

  @Override
  public void setJobStack(Stack<IJob> value) {
    jobStack.set(value);
  }

  @Override
  public BaseObjectId getRootJobId() {
    Object o = getObject("root_job_id");
    if (o instanceof BaseObjectId) {
      return (BaseObjectId) o;
    } else {
      // A missing key and a value of another type both yield UNCREATED_RESOURCE_ID.
      return Constants.UNCREATED_RESOURCE_ID;
    }
  }

  @Override
  public void setRootJobId(BaseObjectId value) {
    setObject("root_job_id", value);
  }

  /**
   * A single eager instance; its ThreadLocal fields keep the state per thread even though the
   * instance is shared.
   */
  private static StateManager _instance = new StateManager();

  public static StateManager Instance() {
    return _instance;
  }

  @Override
  public void setObject(String key, Object obj) {
    Map<String, Object> dict = this.GetGlobalStateFromCurrentThread();
    dict.put(key, obj);
  }

  private Object getObject(String key) {
    Map<String, Object> dict = this.GetGlobalStateFromCurrentThread();
    return dict.get(key);
  }

  // Global state of the current thread
  private final ThreadLocal<Map<String, Object>> dictionary = new ThreadLocal<>();

  @Override
  public Map<String, Object> GetGlobalStateFromCurrentThread() {
    // LinkedHashMap keeps keys in insertion order; the live map is returned, so a caller's changes
    // persist for the thread.
    if (dictionary.get() == null) {
      dictionary.set(new LinkedHashMap<String, Object>());
    }

    return dictionary.get();
  }

  @Override
  public void SetGlobalStateOfCurrentThread(Map<String, Object> state) {
    // Replaces the thread's map; passing null makes the next read start with a fresh empty map.
    dictionary.set(state);
  }

  @Override
  public void clearState() {
    // Removes the job stack and the global state map, including root_job_id, from the thread.
    jobStack.remove();
    dictionary.remove();
  }
  
  
}
