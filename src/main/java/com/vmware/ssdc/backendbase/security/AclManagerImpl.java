/*
 * Works out which operations a user may perform and keeps the access lists of shared objects up to
 * date. For a shared object, it finds the sharing roles that ACL rows give the user's member ids,
 * turns each role's rights plus the Base right into operations, and caches the union for each
 * exact set of role ids. For an organization user, it starts from the user's app role or group
 * rights, then removes operations based on identity provider, system organization, LDAP and SAML
 * availability and the org's publish setting. updateAcl diffs old and new entries inside one
 * transaction. Spring injects the collaborators, and afterPropertiesSet then exposes the bean
 * through getInstance.
 */
package com.vmware.ssdc.backendbase.security;

import com.vmware.ssdc.backendbase.dao.OrganizationDao;
import com.vmware.ssdc.backendbase.dao.RoleDao;
import com.vmware.ssdc.backendbase.dao.impl.HibernateAclDao;
import com.vmware.ssdc.backendbase.interfaces.AclItemInfo;
import com.vmware.ssdc.backendbase.interfaces.Constants;
import com.vmware.ssdc.backendbase.interfaces.IOrganizationUser;
import com.vmware.ssdc.backendbase.interfaces.IRole;
import com.vmware.ssdc.backendbase.interfaces.ObjectType;
import com.vmware.ssdc.backendbase.interfaces.SecurityContext;
import com.vmware.ssdc.backendbase.ldap.LdapManager;
import com.vmware.ssdc.backendbase.ldap.LdapUtility;
import com.vmware.ssdc.util.collections.CollectionUtils;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.entity.org.IdentityProviderType;
import com.vmware.vcloud.api.presentation.entity.system.OrgLdapMode;
import com.vmware.vcloud.backendbase.federation.identity.IdentityProviderService;
import com.vmware.vcloud.backendbase.identity.IdentityProvider;
import com.vmware.vcloud.backendbase.identity.IdentityService;
import com.vmware.vcloud.common.configuration.ConfigurationService;
import com.vmware.vcloud.common.model.AclId;
import com.vmware.vcloud.common.model.AclModel;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.Organization;
import com.vmware.vcloud.common.model.Rights;
import com.vmware.vcloud.common.model.User;
import com.vmware.vcloud.common.persist.Transaction;
import com.vmware.vcloud.common.persist.TransactionManager;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Required;

public class AclManagerImpl implements AclManager, InitializingBean {
    protected final static Logger logger = LoggerHelper.getLogger(AclManagerImpl.class.getName());
    /**
     * Set only in afterPropertiesSet, so getInstance returns null until the container has finished
     * initialising this bean.
     */
    private static AclManager instance;
    private RightManager rightManager;
    private HibernateAclDao aclDao;
    private OrganizationDao orgDao;
    private RoleDao roleDao;
    private ConfigurationService configurationService;
    private IdentityService identityService;
    private LdapManager ldapManager;
    private IdentityProviderService identityProviderService;

    public AclManagerImpl() {
        // A default DAO is created here because setAclDao, unlike the other setters, is not
        // @Required and may never be called.
        aclDao = new HibernateAclDao();
    }

    public void setAclDao(HibernateAclDao hibernateAclDao) {
        this.aclDao = hibernateAclDao;
    }

    @Required
    public void setOrgDao(OrganizationDao orgDao) {
        this.orgDao = orgDao;
    }

    @Required
    public void setRoleDao(RoleDao roleDao) {
        this.roleDao = roleDao;
    }

    @Required
    public void setRightManager(RightManager rightManager) {
        this.rightManager = rightManager;
    }

    @Required
    public void setIdentityService(IdentityService identityService) {
        this.identityService = identityService;
    }

    @Required
    public void setLdapManager(LdapManager ldapManager) {
        this.ldapManager = ldapManager;
    }

    @Required
    public void setIdentityProviderService(IdentityProviderService identityProviderService) {
        this.identityProviderService = identityProviderService;
    }

    @Required
    public void setConfigurationService(ConfigurationService configurationService) {
        this.configurationService = configurationService;
    }

    public static AclManager getInstance() {
        return instance;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Runs after Spring has applied every @Required property, so static callers never see a
        // bean with missing collaborators.
        instance = this;
    }

    /**
     * The key is the exact set of sharing role ids, and the value is an unmodifiable union of
     * their operations. This class only adds entries and never removes them, so each key's
     * operations are computed once per process.
     */
    private static final ConcurrentMap<Set<BaseObjectId>, Set<Operation>> ROLE_OPERATIONS_MAP = new ConcurrentHashMap<>();

    @Override
    public Set<Operation> findAvailableOperationsBasedOnAcl(SecurityContext securityContext,
                                                            ObjectType objectType, BaseObjectId objectId) {

        // An AnonymousSecurityContext throws UnsupportedOperationException here, so callers must
        // rule out anonymous contexts before asking for ACL-based operations.
        List<BaseObjectId> orgMemberIds = securityContext.getOrgMemberIdList();
        // Gives the role ids from ACL rows on this object whose member id is one of the context's
        // ids.
        Set<BaseObjectId> sharingRoleIds = aclDao.findSharingRoleIdsByObjectAndOrgMemberIds(objectType, objectId, orgMemberIds);

        return getOperationsForSharingRoles(sharingRoleIds);
    }


    @Override
    public Set<Operation> getOperationsForSharingRoles(Set<BaseObjectId> sharingRoleIds) {
        // A null or empty role set skips the cache and falls through to the immutable empty set
        // below.
        if ((sharingRoleIds != null) && (sharingRoleIds.size() != 0)) {
            Set<Operation> operations = new HashSet<Operation>();

            if (ROLE_OPERATIONS_MAP.containsKey(sharingRoleIds)) {
                operations = ROLE_OPERATIONS_MAP.get(sharingRoleIds);
            } else {
                // Cache miss: take the union over the roles. For example, roles {R1, R2} where R1
                // yields {x} and R2 yields {y} produce {x, y}, which is stored under {R1, R2}.
                for (BaseObjectId sharingRoleId : sharingRoleIds) {
                    operations.addAll(getOperationsForSharingRole(sharingRoleId));
                }
                // putIfAbsent keeps whichever value another thread stored first. Both threads
                // computed from the same roles, and the freshly computed set is still returned to
                // this caller.
                ROLE_OPERATIONS_MAP.putIfAbsent(sharingRoleIds, Collections.unmodifiableSet(operations));
            }

            //We are returning a copy so that if caller modifies the returned set, it will not affect the cached copy.

            return new HashSet<Operation>(operations);
        }

        // This set is immutable, unlike the copy returned above, so a caller that adds to the
        // result fails only when no roles were given.
        return Collections.emptySet();
    }

    // Get the Operations for SharingRoles
    private Set<Operation> getOperationsForSharingRole(BaseObjectId sharingRoleId) {
        Set<BaseObjectId> rightIds = new HashSet<BaseObjectId>();
        // Adding Base means every sharing role grants at least the Base operations, even a role
        // with no rights.
        rightIds.add(Right.Base.getValue()); // Base access should exist under all roles
        IRole role = roleDao.getRole(sharingRoleId);
        for (Rights right : role.getRights())
            rightIds.add(right.getRightId());

        // The removals below change this returned set directly, so it must be a fresh, modifiable
        // set.
        Set<Operation> operations = Operation.getOperationsForRightIds(rightIds);
        // The read-only sharing role loses the catalog add and move operations, even when its
        // rights would map to them.
        if (sharingRoleId.equals(Constants.SHARING_READ_ROLE_ID)) {
            // read operations does not include add media ...
            operations.remove(Operation.CATALOG_ADD_MEDIA);
            operations.remove(Operation.CATALOG_ADD_VAPP_TEMPLATE);
            operations.remove(Operation.VAPP_TEMPLATE_MOVE);
            operations.remove(Operation.MEDIA_MOVE);

        }
        return operations;
    }

    /**
     * Get the organization user operations considering per-organization config options
     *
     * @return Operations available to the user
     */
    @Override
    public List<Operation> getOrganizationUserOperations(IOrganizationUser orgUser, boolean isSystemAdmin) {
        BaseObjectId orgId = orgUser.getOrganizationId();
        List<Operation> operations = new LinkedList<Operation>();
        // Operations come from the visible rights plus the hidden System Administration and Base
        // rights added by the helper below.
        List<EntityRef> rights = getOrganizationUserRightsVisibleAndHidden(orgUser, isSystemAdmin);
        operations.addAll(Operation.getOperationsForRightRefs(rights));

        User user = identityService.getUser(orgUser.getMemberId());
        // Password editing is kept only for users of the integrated provider who are not external.
        // For example, a SAML user, or an integrated user marked external, loses it.
        if (!IdentityProviderType.INTEGRATED.equals(user.getProviderType()) || user.isExternal()) {
            operations.remove(Operation.USER_PASSWORD_EDIT);
        }

        if (orgId.equals(Constants.SYS_ORG_ID)) {
            Collection<EntityRef> restrictedRights = getSysOrgRestrictedRights();

            // Removing by operation rather than by right also drops these operations when some
            // other right in the list maps to them.
            operations.removeAll(Operation.getOperationsForRightRefs(restrictedRights));
            operations.remove(Operation.VAPP_TEMPLATE_IMPORT);
        }

        filterUserGroupOperations(orgUser.getOrganizationId(), operations);

        // Publishing stays available only when the organization allows it.
        Organization org = orgDao.get(orgId);
        if (!org.isPublishAllowed())
            operations.remove(Operation.CATALOG_PUBLISH);

        return operations;
    }

    /**
     * Expand the list of available rights for an organization user. The list will include both visible and hidden rights
     *
     * @return List of rights
     */
    private List<EntityRef> getOrganizationUserRightsVisibleAndHidden(IOrganizationUser orgUser, boolean isSystemAdmin) {
        // The list returned here is added to and removed from below, so it has to be modifiable.
        List<EntityRef> rightRefs = getOrganizationUserRights(orgUser, isSystemAdmin);
        BaseObjectId orgId = orgUser.getOrganizationId();
        if (isSystemAdmin) {
            rightRefs.add(Right.SYSTEM_ADMINISTRATION.createEntityRef());
        }

        rightRefs.add(Right.Base.createEntityRef());


        // Removal depends on EntityRef equality matching refs built from the same Right constants.
        if (orgId.equals(Constants.SYS_ORG_ID)) {
            rightRefs.removeAll(getSysOrgRestrictedRights());
        }

        return rightRefs;
    }

    /**
     * @return Rights that user is supposed to have
     */
    @Override
    public List<EntityRef> getOrganizationUserRights(IOrganizationUser orgUser, boolean isSystemAdmin) {
        List<EntityRef> rightRefs = new LinkedList<EntityRef>();
        BaseObjectId userId = orgUser.getMemberId();
        BaseObjectId orgId = orgUser.getOrganizationId();

        // When the member's app role id equals INVALID_ROLE_ID, rights come from rightManager's
        // group lookup for this user and org. Otherwise they come from the single assigned role.
        if (Constants.INVALID_ROLE_ID.equals(orgUser.getAppRoleID())) {
            rightRefs = rightManager.getOrgGroupUserRights(userId, orgId);
        } else {
            IRole role = roleDao.getRole(orgUser.getAppRoleID());
            for (Rights right : role.getRights())
                rightRefs.add(right.createEntityRef());
        }

        return rightRefs;
    }

    private Set<EntityRef> getSysOrgRestrictedRights() {
        // A new set is built on each call, so callers can change it without side effects.
        Set<EntityRef> filteredRights = new HashSet<EntityRef>();
        filteredRights.add(Right.VAPP_TEMPLATE_INSTANTIATE.createEntityRef());
        filteredRights.add(Right.VAPP_COMPOSE.createEntityRef());

        return filteredRights;
    }

    private void filterUserGroupOperations(BaseObjectId orgId, List<Operation> operations) {
        // The org ref carries only the id and type string; getOrgLdapMode is given no href.
        EntityRef orgEntityRef = new EntityRef(orgId.toString(), "com.vmware.vcloud.entity.org", null);
        OrgLdapMode orgLdapMode = this.ldapManager.getOrgLdapMode(orgEntityRef);
        boolean isLdapEnabled;
        // LDAP counts as enabled for any mode other than NONE and SYSTEM. SYSTEM counts only when
        // the system org's LDAP spec has a valid hostname.
        if (orgLdapMode == OrgLdapMode.NONE) isLdapEnabled = false;
        else if (orgLdapMode == OrgLdapMode.SYSTEM)
            isLdapEnabled = LdapUtility.isHostNameValid(this.ldapManager.getOrgLdapSpec(Constants.SYS_ORG_ID)
                    .getHostname());
        else isLdapEnabled = true;

        if (!isLdapEnabled) {
            operations.remove(Operation.GROUP_IMPORT_LDAP);
            operations.remove(Operation.USER_IMPORT_LDAP);
        }

        IdentityProvider idp = identityProviderService.getIdentityProvider(orgId, IdentityProviderType.SAML);
        // SAML counts as enabled only when a SAML provider exists for the org and is itself
        // enabled.
        boolean isSamlEnabled = (idp != null) ? idp.isEnabled() : false;

        if (!isSamlEnabled) {
            operations.remove(Operation.USER_IMPORT_SAML);
            operations.remove(Operation.GROUP_IMPORT_SAML);
        }

        //If neither LDAP nor SAML is enabled, group operations and user import are not available.
        if (!isLdapEnabled && !isSamlEnabled) {
            // With LDAP off but SAML on, only the LDAP import operations are removed above, and
            // group operations stay.
            operations.remove(Operation.GROUP_VIEW);
            operations.remove(Operation.GROUP_EDIT);
            operations.remove(Operation.GROUP_DELETE);
            operations.remove(Operation.GROUP_IMPORT);
            operations.remove(Operation.USER_IMPORT);
        }
    }

    public void deleteAcl(ObjectType objectType, BaseObjectId objectId) {
        // updateAcl calls this when the new list is empty.
        aclDao.deleteAcl(objectType, objectId);

    }

    @Override
    public List<BaseObjectId> findAclByObjectTypeAndOrgMembers(ObjectType objectType,
                                                               List<BaseObjectId> orgMemberIdList) {
        List<BaseObjectId> ids = new LinkedList<BaseObjectId>();
        List<AclModel> accessList = aclDao.findAclBySharableTypeAndOrgMemberIds(objectType, orgMemberIdList);
        for (AclModel aclItem : accessList) {
            BaseObjectId sharableId = aclItem.getId().getObjectId();
            // Duplicate object ids from several matching member rows are collapsed, keeping the
            // order in which they first appear.
            if (!ids.contains(sharableId)) {
                ids.add(sharableId);
            }
        }

        return ids;
    }

    /**
     * Upserts one row keyed by member, object and type. An existing row keeps its id and only gets
     * the new sharing role.
     */
    private void updateAcl(AclItemInfo aclItemInfo) {
        AclId aclId = new AclId();
        aclId.setOrgMemberId(aclItemInfo.getOrgMemberId());
        aclId.setObjectId(aclItemInfo.getObjectId());
        aclId.setObjectType(aclItemInfo.getObjectType().getValue());
        AclModel aclModel = aclDao.get(aclId);
        if (aclModel == null) {
            aclModel = new AclModel();
            aclModel.setId(aclId);
        }
        aclModel.setRoleId(aclItemInfo.getSharingRoleId());
        aclDao.insertOrUpdate(aclModel);
    }

    @Override
    public List<AclItemInfo> findAclByObject(ObjectType objectType, BaseObjectId id) {

        return getAclItemInfoList(aclDao.findAclByObject(objectType, id));
    }

    private List<AclItemInfo> getAclItemInfoList(List<AclModel> aclModelList) {

        List<AclItemInfo> list = new LinkedList<AclItemInfo>();

        for (AclModel aclModel : aclModelList) {
            // The stored object type value is turned back into the ObjectType enum for callers.
            AclItemInfo aclItemInfo = new AclItemInfo(ObjectType.getEnum(aclModel.getId().getObjectType()),
                    aclModel.getId().getObjectId(),
                    aclModel.getId().getOrgMemberId(),
                    aclModel.getRoleId());

            list.add(aclItemInfo);
        }
        return list;
    }

    /**
     * Takes the new ACL, compares with old ACL and update the DB.
     */
    @Override
    public boolean updateAcl(ObjectType objectType, BaseObjectId objectId, List<AclItemInfo> newList) {
        // On failure the exception propagates after the rollback in finally, so a normal return is
        // always true.
        boolean success = false;
        Transaction transaction = TransactionManager.beginTransaction();

        try {
            boolean aclCountChange = false;
            // An empty new list clears the object's ACL instead of diffing.
            if (newList.size() == 0) {
                deleteAcl(objectType, objectId);
                aclCountChange = true;
            } else {
                List<AclItemInfo> currentList = findAclByObject(objectType, objectId);

                // Matching relies on AclItemInfo equality. If that equality ignores the role, then
                // current {A:read, B:full} and new {B:read, C:read} delete A, add C and update B.
                List<AclItemInfo> itemsToDelete = CollectionUtils.difference(currentList, newList);
                for (AclItemInfo item : itemsToDelete) {
                    aclDao.deleteAcl(objectType, objectId, item.getOrgMemberId());
                    aclCountChange = true;
                }

                List<AclItemInfo> itemsToAdd = CollectionUtils.difference(newList, currentList);
                for (AclItemInfo item : itemsToAdd) {
                    updateAcl(item);
                    aclCountChange = true;
                }

                // Entries present in both lists are rewritten only when their sharing role
                // differs.
                List<AclItemInfo> itemsToUpdate = CollectionUtils.intersection(currentList, newList);
                for (AclItemInfo item : itemsToUpdate) {
                    AclItemInfo newItem = newList.get(newList.indexOf(item));
                    if (currentList.get(currentList.indexOf(item)).getSharingRoleId() !=
                            newItem.getSharingRoleId()) {
                        updateAcl(newItem);
                    }
                }
            }
            // If anything above throws before commit, rollBackIfActive in finally undoes every
            // partial delete and upsert.
            transaction.commit();
            success = true;
        } finally {
            transaction.rollBackIfActive();
        }

        return success;
    }

    @Override
    public int getAclCountByObject(ObjectType objType, BaseObjectId objectId) {
        return this.aclDao.getAclCountByObject(objType, objectId);
    }
}
