/*
 * Decides which operations a security context may perform, either the caller's current context or
 * the context of an impersonated user. Questions about the session read the context's operation
 * list directly. Questions about an entity first go through createFilterData, which reads the
 * object from the security manager, LDAP manager, identity provider service or job DAO. filter()
 * then picks the matching OperationsFilter by exact data class. The validate methods wrap these
 * answers and throw OperationDeniedException on any miss. The injected managers must be set before
 * entity questions about organizations or users, or before the ACL fallback, are asked.
 */
package com.vmware.ssdc.backendbase.services.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import com.vmware.ssdc.backendbase.dao.JobDao;
import com.vmware.ssdc.backendbase.dao.impl.HibernateJobDao;
import com.vmware.ssdc.backendbase.interfaces.IOrganization;
import com.vmware.ssdc.backendbase.interfaces.IOrganizationUser;
import com.vmware.ssdc.backendbase.interfaces.ISecurityManager;
import com.vmware.ssdc.backendbase.interfaces.ObjectType;
import com.vmware.ssdc.backendbase.interfaces.SecurityContext;
import com.vmware.ssdc.backendbase.ldap.LdapManager;
import com.vmware.ssdc.backendbase.security.AclManager;
import com.vmware.ssdc.backendbase.security.AdminServiceOfferingInstanceOperationsFilter;
import com.vmware.ssdc.backendbase.security.AdminServiceOfferingInstanceOperationsFilterData;
import com.vmware.ssdc.backendbase.security.Operation;
import com.vmware.ssdc.backendbase.security.OperationSet;
import com.vmware.ssdc.backendbase.security.OperationsFilter;
import com.vmware.ssdc.backendbase.security.OperationsFilterData;
import com.vmware.ssdc.backendbase.security.OrganizationOperationsFilter;
import com.vmware.ssdc.backendbase.security.OrganizationOperationsFilterData;
import com.vmware.ssdc.backendbase.security.RoleOperationsFilter;
import com.vmware.ssdc.backendbase.security.RoleOperationsFilterData;
import com.vmware.ssdc.backendbase.security.SecurityContextHolder;
import com.vmware.ssdc.backendbase.security.TaskOperationsFilter;
import com.vmware.ssdc.backendbase.security.TaskOperationsFilterData;
import com.vmware.ssdc.backendbase.security.UserOperationsFilter;
import com.vmware.ssdc.backendbase.security.UserOperationsFilterData;
import com.vmware.ssdc.backendbase.security.VcdExtensionOperationsFilter;
import com.vmware.ssdc.backendbase.security.VcdExtensionOperationsFilterData;
import com.vmware.ssdc.backendbase.security.VcdServiceOfferingInstanceOperationsFilter;
import com.vmware.ssdc.backendbase.security.VcdServiceOfferingInstanceOperationsFilterData;
import com.vmware.ssdc.backendbase.security.VcdServiceOfferingOperationsFilter;
import com.vmware.ssdc.backendbase.security.VcdServiceOfferingOperationsFilterData;
import com.vmware.ssdc.backendbase.security.VcdVdcServiceOfferingOperationsFilter;
import com.vmware.ssdc.backendbase.security.VcdVdcServiceOfferingOperationsFilterData;
import com.vmware.ssdc.backendbase.security.VcdVmServiceOfferingInstanceOperationsFilter;
import com.vmware.ssdc.backendbase.security.VcdVmServiceOfferingInstanceOperationsFilterData;
import com.vmware.ssdc.backendbase.services.OperationsManager;
import com.vmware.vcloud.api.presentation.entity.common.AccessControllableEntity;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.entity.org.IdentityProviderType;
import com.vmware.vcloud.api.presentation.entity.security.OperationDeniedException;
import com.vmware.vcloud.api.presentation.entity.system.OrgLdapMode;
import com.vmware.vcloud.backendbase.federation.identity.IdentityProviderService;
import com.vmware.vcloud.backendbase.identity.IdentityProvider;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.Jobs;

/**
 * Answers which operations a security context allows, on its own or on one object. For an object
 * it builds the filter data of the object's kind and hands it to the operations filter registered
 * for that data class; kinds without a filter get what the context's ACL entries on the object grant.
 */
public class OperationsManagerImpl implements OperationsManager {

   /**
    * Keyed by the exact runtime class of the filter data, because filter() looks it up with
    * getClass(); a subclass of a registered data class finds no entry. The map is filled once in
    * the constructor and only read afterwards.
    */
   private final Map<Class<?>, OperationsFilter<?>> filters = new HashMap<Class<?>, OperationsFilter<?>>();

   private ISecurityManager securityManager;
   private LdapManager ldapManager;
   private IdentityProviderService identityProviderService;
   private AclManager aclManager;
   /**
    * Created here rather than injected, so JOB lookups always go through HibernateJobDao.
    */
   private final JobDao jobDao = new HibernateJobDao();

   /**
    * Registers one filter per data class. TaskOperationsFilter receives this manager so it can
    * call back into it. A new data kind needs an entry here; createFilterData only builds
    * organization, user, role and job data, so the other entries are reached only through the
    * *ForData methods.
    */
   public OperationsManagerImpl() {
      filters.put(OrganizationOperationsFilterData.class, new OrganizationOperationsFilter());
      filters.put(UserOperationsFilterData.class, new UserOperationsFilter());
      filters.put(RoleOperationsFilterData.class, new RoleOperationsFilter());
      filters.put(TaskOperationsFilterData.class, new TaskOperationsFilter(this));
      filters.put(VcdExtensionOperationsFilterData.class, new VcdExtensionOperationsFilter());
      filters.put(VcdServiceOfferingOperationsFilterData.class, new VcdServiceOfferingOperationsFilter());
      filters.put(VcdVdcServiceOfferingOperationsFilterData.class, new VcdVdcServiceOfferingOperationsFilter());
      filters.put(VcdServiceOfferingInstanceOperationsFilterData.class,
            new VcdServiceOfferingInstanceOperationsFilter());
      filters.put(VcdVmServiceOfferingInstanceOperationsFilterData.class,
            new VcdVmServiceOfferingInstanceOperationsFilter());
      filters.put(AdminServiceOfferingInstanceOperationsFilterData.class,
            new AdminServiceOfferingInstanceOperationsFilter());
   }

   public void setSecurityManager(ISecurityManager securityManager) {
      this.securityManager = securityManager;
   }

   public void setLdapManager(LdapManager ldapManager) {
      this.ldapManager = ldapManager;
   }

   public void setIdentityProviderService(IdentityProviderService identityProviderService) {
      this.identityProviderService = identityProviderService;
   }

   public void setAclManager(AclManager aclManager) {
      this.aclManager = aclManager;
   }

   /**
    * Reads the current context from SecurityContextHolder on every call instead of caching it, so
    * each public method answers for whichever context is current at that moment.
    */
   private static SecurityContext context() {
      return SecurityContextHolder.getSecurityContext();
   }

   @Override
   public OperationSet getAuthorizedInSession() {
      // Copies every operation the context holds, with no object-type filtering.
      return new OperationSet(context().getOperations());
   }

   @Override
   public OperationSet getAuthorizedInSessionForType(ObjectType type) {
      return forType(context(), type);
   }

   /**
    * Keeps only the context's operations that operatesOnObjectType accepts for the given type. A
    * context with no operations gives an empty set.
    */
   private static OperationSet forType(SecurityContext context, ObjectType type) {
      OperationSet operations = new OperationSet();
      for (Operation operation : context.getOperations()) {
         if (operation.operatesOnObjectType(type)) {
            operations.allow(operation);
         }
      }
      return operations;
   }

   @Override
   public OperationSet getAuthorizedForEntity(EntityRef ref) {
      return authorized(ref, context());
   }

   /**
    * Used by both the caller's path and the impersonated-user path, so both answer the same way
    * and only the context differs. Without filter data, the ACL manager is asked with the
    * reference's type and id.
    */
   private OperationSet authorized(EntityRef ref, SecurityContext context) {
      OperationsFilterData data = createFilterData(ref);
      if (data == null) {
         return new OperationSet(aclManager.findAvailableOperationsBasedOnAcl(context,
               ObjectType.getEnum(ref.getType()), BaseObjectId.from(ref)));
      }
      return filter(data).filterAuthorized(data, context);
   }

   @Override
   public OperationSet getAuthorizedForData(OperationsFilterData data) {
      // Skips the store lookups because the caller supplies the data. Its class must be registered
      // in filters, or IllegalArgumentException follows.
      return filter(data).filterAuthorized(data, context());
   }

   @Override
   public OperationSet getAuthorizedUserForEntity(EntityRef targetUser, EntityRef targetUserParent,
         EntityRef entityRef) {
      // Builds the context the target user would have inside targetUserParent, so the answer is
      // that user's operations on entityRef, not the caller's.
      IOrganizationUser user = securityManager.findOrgUser(BaseObjectId.from(targetUser));
      SecurityContext userContext = securityManager.getImpersonatedSecuritycontext(
            BaseObjectId.from(targetUserParent), user.getMemberId());
      return authorized(entityRef, userContext);
   }

   @Override
   public boolean isAuthorizedAccessToEntityRef(EntityRef targetRef) {
      SecurityContext context = context();
      // Admins pass, and so does any reference whose id equals the context's organization id, such
      // as a caller in org X asking about org X. Anyone else needs at least one allowed operation
      // on the entity.
      if (context.isAdmin() || BaseObjectId.from(targetRef).equals(context.getOrganizationId())) {
         return true;
      }
      return getAuthorizedForEntity(targetRef).areAnyOperationsAllowed();
   }

   @Override
   public void validateAuthorizedInSession(Operation operation) {
      if (!isOperationAllowedInSession(operation)) {
         throw new OperationDeniedException();
      }
   }

   @Override
   public void validateAuthorizedInSession(Set<Operation> operations) {
      // Every operation in the set must be in the session, not just one of them.
      if (!getAuthorizedInSession().areOperationsAllowed(operations)) {
         throw new OperationDeniedException();
      }
   }

   @Override
   public void validateAuthorizedForEntity(EntityRef ref, Operation operation) {
      if (!getAuthorizedForEntity(ref).isOperationAllowed(operation)) {
         throw new OperationDeniedException();
      }
   }

   @Override
   public void validateAuthorizedForEntity(EntityRef ref, Set<Operation> operations) {
      if (!getAuthorizedForEntity(ref).areOperationsAllowed(operations)) {
         throw new OperationDeniedException();
      }
   }

   @Override
   public void validateAuthorizedAccessToEntityRef(EntityRef targetRef) {
      if (!isAuthorizedAccessToEntityRef(targetRef)) {
         throw new OperationDeniedException();
      }
   }

   /**
    * Unlike getAuthorizedForEntity, kinds without filter data get the session's operations for the
    * type rather than the ACL answer, and kinds with data use filterAllOperations instead of
    * filterAuthorized.
    */
   @Override
   public OperationSet getOperationsForEntity(EntityRef ref) {
      OperationsFilterData data = createFilterData(ref);
      if (data == null) {
         return getAuthorizedInSessionForType(ObjectType.getEnum(ref.getType()));
      }
      return getOperationsForData(data);
   }

   @Override
   public OperationSet getOperationsForData(OperationsFilterData data) {
      return filter(data).filterAllOperations(data, context());
   }

   @Override
   public void populateSpecOperations(AccessControllableEntity target) {
      // Replaces the entity's allowed operations with the names of what the current context may do
      // on it, using the authorizing path, not getOperationsForEntity.
      target.setAllowedOperations(new ArrayList<String>(getAuthorizedForEntity(target.getEntityRef()).getNames()));
   }

   @Override
   public boolean isOperationAllowedInSession(Operation operation) {
      // Checks membership directly instead of building an OperationSet as getAuthorizedInSession
      // does.
      return context().getOperations().contains(operation);
   }

   @SuppressWarnings("unchecked")
   private OperationsFilter<OperationsFilterData> filter(OperationsFilterData data) {
      // Exact-class lookup. A miss throws, and the message names the data class so an unregistered
      // kind is easy to spot.
      OperationsFilter<?> filter = filters.get(data.getClass());
      if (filter == null) {
         throw new IllegalArgumentException("No operations filter for " + data.getClass().getName());
      }
      // The unchecked cast relies on each entry pairing a data class with its own filter, as the
      // constructor registers them.
      return (OperationsFilter<OperationsFilterData>) filter;
   }

   /**
    * The filter data of the object a reference names, read from the store; null for kinds that
    * have no operations filter.
    */
   private OperationsFilterData createFilterData(EntityRef ref) {
      BaseObjectId id = BaseObjectId.from(ref);
      OperationsFilterData data;
      // ObjectType.getEnum maps the reference's type string to the branch. Every branch reads
      // current state from the store, so the answer reflects the object as it is now.
      switch (ObjectType.getEnum(ref.getType())) {
      case ORGANIZATION: {
         IOrganization org = securityManager.findOrg(id);
         OrganizationOperationsFilterData orgData = new OrganizationOperationsFilterData();
         orgData.setEnabled(org.getIsEnabled());
         // LDAP counts as enabled for any mode other than NONE.
         orgData.setLdapEnabled(ldapManager.getOrgLdapMode(ref) != OrgLdapMode.NONE);
         IdentityProvider saml = identityProviderService.getIdentityProvider(id, IdentityProviderType.SAML);
         // SAML counts only when a SAML provider exists and is enabled; when there is no provider
         // the flag is false.
         orgData.setSamlEnabled(saml != null && saml.isEnabled());
         // An organization gets its own id as orgId.
         orgData.setOrgId(id);
         data = orgData;
         break;
      }
      case USER: {
         IOrganizationUser user = securityManager.findOrgUser(id);
         UserOperationsFilterData userData = new UserOperationsFilterData();
         userData.setName(user.getMemberName());
         userData.setEnabled(user.getIsEnabled());
         userData.setStranded(user.getIsStranded());
         userData.setLocked(user.getIsLocked());
         // Here orgId comes from the user record, not from the reference.
         userData.setOrgId(user.getOrganizationId());
         data = userData;
         break;
      }
      case ROLE:
         // A role needs nothing beyond the id set after the switch.
         data = new RoleOperationsFilterData();
         break;
      case JOB: {
         Jobs job = jobDao.get(id);
         TaskOperationsFilterData taskData = new TaskOperationsFilterData();
         taskData.setServiceName(job.getServiceName());
         // The owner reference is built from the job's user id, with the USER entity type and a
         // null name.
         taskData.setOwner(new EntityRef(job.getUserId().toString(), ObjectType.USER.getEntityType(), null));
         taskData.setOrgId(job.getOrgId());
         taskData.setTarget(job.getObject());
         data = taskData;
         break;
      }
      // Returns before the id is set; callers read null as "no filter data" and take their
      // fallback path.
      default:
         return null;
      }
      // Set once, after the switch, for every branch that built data.
      data.setId(id);
      return data;
   }
}
