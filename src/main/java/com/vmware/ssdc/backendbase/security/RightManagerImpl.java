/*
 * Manages roles and rights through the role and rights DAOs, wrapping most writes in a transaction
 * from the conversation factory. When a role is written, the incoming right references are
 * resolved to stored rights, with the system administration right dropped, and the write fails if
 * any id is unknown. Rights added through addRight are attached to the system administrator role,
 * so deleting a right and sweeping unused rights treat only links to other roles, or ACL rules
 * naming the right as principal, as blocking. Transactional methods begin, commit on success, and
 * in finally roll back only when the commit was not reached.
 */
package com.vmware.ssdc.backendbase.security;

import com.vmware.ssdc.backendbase.CRole;
import com.vmware.ssdc.backendbase.dao.RightsDao;
import com.vmware.ssdc.backendbase.dao.RoleDao;
import com.vmware.ssdc.backendbase.interfaces.Constants;
import com.vmware.ssdc.backendbase.interfaces.EnumRoleType;
import com.vmware.ssdc.backendbase.interfaces.IRole;
import com.vmware.ssdc.library.exceptions.InvalidRightException;
import com.vmware.ssdc.library.exceptions.LMDuplicateNameException;
import com.vmware.ssdc.util.Ref;
import com.vmware.ssdc.util.collections.CollectionUtils;
import com.vmware.vcloud.api.framework.authz.PrincipalTypeEnum;
import com.vmware.vcloud.api.framework.authz.ResourceManagementService;
import com.vmware.vcloud.api.framework.manage.ExtensibilityManager;
import com.vmware.vcloud.api.framework.model.AclRuleModel;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.entity.org.RoleSpec;
import com.vmware.vcloud.api.presentation.entity.security.OperationDeniedException;
import com.vmware.vcloud.api.presentation.service.BadRequestException;
import com.vmware.vcloud.api.presentation.service.MessageId;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.Rights;
import com.vmware.vcloud.common.model.Role;
import com.vmware.vcloud.common.model.view.OrganizationGroupUserView;
import com.vmware.vcloud.common.persist.Conversation;
import com.vmware.vcloud.common.persist.ConversationFactoryInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.exception.ConstraintViolationException;

public class RightManagerImpl implements RightManager {

    private final RoleDao roleDao;
    private final RightsDao rightsDao;
    private final ExtensibilityManager extensibilityManager;
    private final ResourceManagementService resourceManagementService;
    private final ConversationFactoryInterface conversationFactory;

    public RightManagerImpl(
            RoleDao roleDao, RightsDao rightsDao,
            ExtensibilityManager extensibilityManager,
            ResourceManagementService resourceManagementService,
            ConversationFactoryInterface conversationFactory) {

        this.roleDao = roleDao;
        this.rightsDao = rightsDao;
        this.extensibilityManager = extensibilityManager;
        this.resourceManagementService = resourceManagementService;
        this.conversationFactory = conversationFactory;


    }

    @Override
    @Deprecated
    public IRole addRole(EnumRoleType roleType, String name) {
        if (StringUtils.isBlank(name)) {
            throw new IllegalArgumentException("Name cannot be blank or empty for a role.");
        }

        Role roleModel = new Role();
        roleModel.setRoleType(roleType.getValue());
        roleModel.setName(name);

        // Any constraint violation on insert is reported as a duplicate-name error.
        try {
        roleDao.insert(roleModel);
        } catch (ConstraintViolationException cve) {
            throw new LMDuplicateNameException("RightManagerImpl.1", RightManagerImpl.class);
        }

        return getRoleFromModel(roleModel);
    }

    @Override
    public RoleSpec addAppRole(RoleSpec roleSpec, Collection<EntityRef> rightRefs) {
        if (StringUtils.isBlank(roleSpec.getName())) {
            throw new IllegalArgumentException("Name cannot be blank or empty for a role.");
        }

        Role roleModel = new Role();
        roleModel.setName(roleSpec.getName());
        roleModel.setDescription(roleSpec.getDescription());
        // Rights are resolved before the transaction opens, so an unknown right id throws
        // InvalidRightException before anything is written.
        roleModel.setRightses(getRights(convertToRightIds(rightRefs)));

        Conversation conversation = conversationFactory.getConversation();
        conversation.beginTransaction();

        try {
            roleDao.insert(roleModel);
            conversation.commitTransaction();

        } catch (ConstraintViolationException e) {
            throw new LMDuplicateNameException("RightManagerImpl.1", RightManagerImpl.class);

        } finally {
            // Runs after a successful commit too, but rolls back only when an exception left the
            // transaction active.
            conversation.rollBackTransactionIfActive();
        }

        // Reached only after a successful commit; the caller's spec object is updated in place and
        // returned.
        EntityRef roleRef = roleModel.createEntityRef();
        roleSpec.setEntityRef(roleRef);
        return roleSpec;
    }

    private Set<Rights> getRights(List<BaseObjectId> rightIds) {

        // Null or empty input yields an empty set without a DAO call, which in updateRole clears
        // all of the role's rights.
        if (rightIds == null || rightIds.size() == 0) {
            return Collections.emptySet();
        }

        List<Rights> rightsList = rightsDao.getRights(rightIds);

        // If we found less rights than the ids we passed, it means one or more of the rights are invalid.
        if (rightsList.size() != rightIds.size()) {
            throw new InvalidRightException();
        }

        Set<Rights> rightsSet = new HashSet<Rights>();
        rightsSet.addAll(rightsList);
        return rightsSet;
    }

    @Override
    public void updateRole(RoleSpec roleSpec, Collection<EntityRef> rightRefs) {
        if (StringUtils.isBlank(roleSpec.getName())) {
            throw new IllegalArgumentException("Name cannot be blank or empty for a role.");
        }

        // The role is found by the id in the spec's entity reference, and its name, description
        // and whole right set are replaced rather than merged.
        BaseObjectId roleId = BaseObjectId.from(roleSpec.getEntityRef());
        Role role = roleDao.get(roleId);

        role.setName(roleSpec.getName());
        role.setDescription(roleSpec.getDescription());
        role.setRightses(getRights(convertToRightIds(rightRefs)));

        Conversation conversation = conversationFactory.getConversation();
        conversation.beginTransaction();

        try {
            roleDao.update(role);
            conversation.commitTransaction();

        } catch (ConstraintViolationException cve) {
            throw new LMDuplicateNameException("RightManagerImpl.1", RightManagerImpl.class);

        } finally {
            conversation.rollBackTransactionIfActive();
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<EntityRef> getOrgGroupUserRights(BaseObjectId userId, BaseObjectId orgId){
        Conversation conversation = conversationFactory.getConversation();
        Criteria orgGroupUserViewCriteria = conversation.createCriteria(OrganizationGroupUserView.class);
        orgGroupUserViewCriteria
            .add(Restrictions.eq("id.orgId", orgId))
            .add(Restrictions.eq("id.userId", userId));
        List<OrganizationGroupUserView> list = orgGroupUserViewCriteria.list();
        List<EntityRef> result = new ArrayList<EntityRef>();
        // Collects the rights of the app role on each organization-group row for this user and
        // org; the set drops rights reached through more than one group while the list keeps
        // first-seen order, so groups with {A, B} and {B, C} give [A, B, C].
        Set<EntityRef> rightRefSet = new HashSet<EntityRef>();
        for (OrganizationGroupUserView view : list) {
            for (Rights right : view.getAppRole().getRightses()) {
                EntityRef rightRef = right.createEntityRef();
                if (rightRefSet.add(rightRef)) {
                    result.add(rightRef);
                }
            }
        }

        return result;
    }

    @Override
    public void deleteRole(BaseObjectId roleID) {
        // A constraint violation on delete is reported as the in-use-role bad request.
        try {
            roleDao.deleteById(roleID);
        } catch (ConstraintViolationException cve) {
            throw new BadRequestException(MessageId.CANNOT_DELETE_IN_USE_ROLE);
        }
    }

    @Override
    public Role findRoleById(BaseObjectId roleId) {
        return roleDao.findRoleById(roleId);
    }

    @Override
    public Role findRoleByName(String name) {
        return roleDao.findRoleByName(name);
    }

    @Override
    @CheckOperation(Operation.RIGHT_VIEW)
    public List<Rights> findAllRights() {
        return rightsDao.getAllRights();
    }

    @Override
    @CheckOperation(Operation.RIGHT_VIEW)
    public List<Rights> findRightsByCategory(String category) {
        return rightsDao.getRightsByCategory(category);
    }

    @Override
    @CheckOperation(Operation.RIGHT_VIEW)
    public List<Rights> findRightsByServiceNamespace(String serviceNamespace) {
        return rightsDao.getRightsByServiceNamespace(serviceNamespace);
    }

    @Override
    public Map<String, List<Rights>> findRightsGroupedByCategory() {
        List<Rights> rightList = findAllRights();
        Map<String, List<Rights>> catDict = new HashMap<String, List<Rights>>();
        List<Rights> catRightList = null;
        // The Ref is reused as the out-parameter of tryGetValue, and catRightList then points to
        // either a new list just registered under the category or the existing one. Example: A in
        // X, B in Y, C in X gives {X: [A, C], Y: [B]}.
        Ref<List<Rights>> refCatRightList = new Ref<List<Rights>>(catRightList);
        for(Rights right: rightList) {
            if (!CollectionUtils.tryGetValue(catDict, right.getCategory(), refCatRightList)) {
                catRightList = new LinkedList<Rights>();
                catDict.put(right.getCategory(), catRightList);
            } else {
                catRightList = refCatRightList.value;
            }
            catRightList.add(right);
        }

        return catDict;
    }

    @Override
    public Rights findRightById(BaseObjectId rightId) {
        return rightsDao.get(rightId);
    }

    @Override
    public Rights findRightByName(String name) {
        return rightsDao.findRightByName(name);
    }

    @Override
    public Rights addRight(Rights right) {
        Conversation conversation = conversationFactory.getConversation();
        conversation.beginTransaction();

        try {
            // Name uniqueness is checked inside the same transaction; a match throws
            // BadRequestException and finally rolls back.
            Rights existingRight = rightsDao.findRightByName(right.getName());
            if (existingRight != null) {
                throw new BadRequestException(MessageId.CANNOT_ADD_RIGHT_ALREADY_EXISTS_WITH_SAME_NAME, right.getName());
            }

            insertRight(right);
            conversation.commitTransaction();
            return right;

        } finally {
            conversation.rollBackTransactionIfActive();
        }
    }

    private BaseObjectId insertRight (Rights right){

        // The system administrator role gets the right added and is updated first, then the right
        // itself is inserted, both inside addRight's transaction; the DAO's returned id is passed
        // back.
        Role sysAdminRole = roleDao.getSysAdminRole();

        //Add the right to system admin role
        sysAdminRole.getRightses().add(right);
        roleDao.update(sysAdminRole);

        return (BaseObjectId) rightsDao.insert(right);
    }

    private IRole getRoleFromModel(Role role) {
        // A null model maps to null rather than an empty wrapper.
        if (role == null) {
            return null;
        }

        CRole cRole = new CRole();
        cRole.setModelObject(role);

        return cRole;
    }

    @Override
    public Set<Rights> findRightsByRole(BaseObjectId roleId) {

        Role role = findRoleById(roleId);
        return role.getRightses();
    }

    @Override
    public void deleteRightByRightId(BaseObjectId rightId) {

        // An unknown id returns without error, so repeated deletes are harmless.
        Rights right = rightsDao.get(rightId);

        if (right == null) {
            return;
        }

        deleteRight(right);
    }

    @Override
    public void deleteRight(Rights right) {
        Conversation conversation = conversationFactory.getConversation();
        conversation.beginTransaction();

        try
        {
            // A null right still commits an empty transaction.
            if (right != null) {

                // Links to the system administrator role do not block deletion, since addRight
                // places each new right there.
                boolean notDeletable = isRightAssociatedWithNonSysAdminRoleOrAclRule(right.getRightId(), conversation);
                if (notDeletable) {
                    throw new OperationDeniedException(MessageId.CANNOT_DELETE_RIGHT_ASSOCIATED_WITH_ROLE_OR_ACL_RULE, right.getName());
                }

                // Delete the right
                rightsDao.delete(right);
            }

            conversation.commitTransaction();

        } finally {
            conversation.rollBackTransactionIfActive();
        }
    }

    private boolean isRightAssociatedWithNonSysAdminRoleOrAclRule(BaseObjectId rightId, Conversation conversation)
    {
        // A right is associated if it is assigned to a Role other than SysAdmin
        Criteria allRightIdsAssociatedWithNonSysAdminRole = getRightIdsAssociatedWithNonSysAdminRolesCriteria(conversation);
        // The idEq is added to the rights subcriteria, so it matches the right's id, not a role's;
        // setMaxResults(1) keeps uniqueResult from throwing when several roles hold the right.
        BaseObjectId rightIdAssociatedWithRole =
                (BaseObjectId) allRightIdsAssociatedWithNonSysAdminRole.add(Restrictions.idEq(rightId))
                        .setMaxResults(1)
                        .uniqueResult();

        boolean isAssociated = rightIdAssociatedWithRole != null;

        // ACL rules are queried only when no role link was found.
        if (!isAssociated) {
            // Check if the right is associated with any rules
            Collection<AclRuleModel> acls = resourceManagementService.getAllAclRulesByPrincipalTypeAndPrincipalId (PrincipalTypeEnum.RIGHT, rightId);
            isAssociated = !(acls.isEmpty());
        }

        return isAssociated;
    }

    private List<BaseObjectId> convertToRightIds(Collection<EntityRef> rightRefs) {

        List<BaseObjectId> rightIds = new ArrayList<BaseObjectId>();
        for (EntityRef rightRef: rightRefs) {

            // Skip the system administration right
            if (!rightRef.getId().equals(Right.SYSTEM_ADMINISTRATION.getValue().toString())) {
                rightIds.add(BaseObjectId.from(rightRef.getId()));
            }
        }

        return rightIds;
    }

    /**
     * Linear scan returning the first right whose name matches exactly, or null when none does.
     */
    private Rights findRightWithName(String rightName, Collection<Rights> existingRights) {

        Rights existingRight = null;
        for (Rights exRight: existingRights) {
            if (exRight.getName().equals(rightName)) {
                existingRight = exRight;
                break;
            }
        }
        return existingRight;
    }

    @Override
    public RightsMapper createRightsMapper() {
        // The mapper holds a snapshot of all rights taken at call time; later right changes are
        // not reflected in it.
        List<Rights> rightsList = rightsDao.getAllRights();
        return new RightsMapperImpl(rightsList);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Rights updateRight(Rights right) {
        // Returns the right reloaded from the DAO rather than the argument.
        rightsDao.update(right);
        return rightsDao.get(right.getRightId());
    }

    @Override
    @SuppressWarnings("unchecked")
    public void clearUnusedRights() {
        Conversation conversation = conversationFactory.getConversation();
        conversation.beginTransaction();

        try {
            // Right is associated if there is an acl rule associated with it, and right is connected to any role except admin
            Collection<AclRuleModel> acls = resourceManagementService.getAllAclRulesByPrincipalType(PrincipalTypeEnum.RIGHT);
            Set<BaseObjectId> allUsed = new HashSet<BaseObjectId>();
            for (AclRuleModel acl : acls) {
                allUsed.add(acl.getPrincipalId());
            }

            Criteria allRightIdsAssociatedWithNonSysAdminRole = getRightIdsAssociatedWithNonSysAdminRolesCriteria(conversation);
            List<BaseObjectId> rightIdsAssociatedWithRole = allRightIdsAssociatedWithNonSysAdminRole.list();

            allUsed.addAll(rightIdsAssociatedWithRole);

            // Find all rights which are not used
            Criteria rightsToDeleteCriteria = conversation.createCriteria(Rights.class)
                    .add(Restrictions.eq("readonly", false));
            // The not-in restriction is added only when the set has entries, because an empty IN
            // list does not render as valid SQL.
            if (!allUsed.isEmpty()) {
                rightsToDeleteCriteria.add(Restrictions.not(Restrictions.in("rightId", allUsed)));
            }

            // Do not delete rights which have a service namespace registered with the platform
            Collection<String> allNamespaces = extensibilityManager.getAllExternalServiceNamespaces();
            // Rights in a registered external service namespace are kept; the same empty-list
            // guard applies.
            if (!allNamespaces.isEmpty()) {
                rightsToDeleteCriteria.add(Restrictions.not(Restrictions.in("serviceNamespace", allNamespaces)));
            }

            List<Rights> rightsToDelete = rightsToDeleteCriteria.list();
            // All deletions share one transaction, so a failure on any right rolls back every
            // deletion.
            for (Rights right : rightsToDelete) {
                rightsDao.delete(right);
            }

            conversation.commitTransaction();

        } finally {
            conversation.rollBackTransactionIfActive();
        }
    }

    @SuppressWarnings("unchecked")
    private Criteria getRightIdsAssociatedWithNonSysAdminRolesCriteria(Conversation conversation) {
        // Builds a new criteria each call, over roles other than ADMIN_ROLE_ID, joined to their
        // rightses and projected to the right's id; because the returned criteria is the rights
        // subcriteria, restrictions callers add apply to rights.
        return conversation.createCriteria(Role.class)
            .add(Restrictions.not(Restrictions.idEq(Constants.ADMIN_ROLE_ID)))
            .setFetchMode("rightses", FetchMode.JOIN)
            .createCriteria("rightses")
            .setProjection(Projections.id());
    }
}
