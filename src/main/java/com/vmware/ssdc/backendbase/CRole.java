/*
 * Wraps a Role model and guards every save: update, delete and each rights change first check the
 * read-only flag and throw LMReadonlyException. delete also refuses with LMRoleDeleteException
 * while any organization member still references the role. Rights changes run inside a
 * Conversation transaction. The finally block rolls it back if the commit was not reached.
 * toRoleSpec is static and converts a model to an API RoleSpec without a wrapper or a read-only
 * check.
 */
package com.vmware.ssdc.backendbase;

import com.vmware.ssdc.backendbase.dao.impl.HibernateRightsDao;
import com.vmware.ssdc.backendbase.interfaces.Constants;
import com.vmware.ssdc.backendbase.interfaces.EnumRoleType;
import com.vmware.ssdc.backendbase.interfaces.IRole;
import com.vmware.ssdc.library.exceptions.InvalidRightException;
import com.vmware.ssdc.library.exceptions.LMReadonlyException;
import com.vmware.ssdc.library.exceptions.LMRoleDeleteException;
import com.vmware.ssdc.util.Convert;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.entity.org.RoleSpec;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.OrganizationMember;
import com.vmware.vcloud.common.model.Rights;
import com.vmware.vcloud.common.model.Role;
import com.vmware.vcloud.common.persist.Conversation;
import com.vmware.vcloud.common.persist.ConversationFactory;
import com.vmware.vcloud.common.persist.exception.DBDuplicateKeyException;
import com.vmware.vcloud.common.persist.impl.BaseObjectImpl;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

public class CRole extends BaseObjectImpl<Role> implements IRole {
    private static Logger logger = LoggerHelper.getLogger(CRole.class.getName());

    // The invalid ID value indicating no role
    public static BaseObjectId NO_ROLE = new BaseObjectId(Integer.MAX_VALUE);

    protected void initializeModelObject() {
        this.setModelObject(new Role());
    }

    public BaseObjectId getRoleID() {
        return getModelObject().getRoleId();
    }

    public EnumRoleType getRoleType() {
        return EnumRoleType.getEnum(getModelObject().getRoleType());
    }

    public String getBundleKey() {
        return getModelObject().getBundleKey();
    }

    public String getName() {
        return getModelObject().getName();
    }

    public void setName(String value) {
        // StringUtils.isBlank rejects null, empty and whitespace-only names.
        if (StringUtils.isBlank(value)) {
            throw new IllegalArgumentException("Name cannot be blank or empty for a role.");
        }

        getModelObject().setName(value);
    }

    public String getDescription() {
        return getModelObject().getDescription();
    }

    public void setDescription(String value) {
        getModelObject().setDescription(value);
    }

    public boolean getIsReadonly() {
        return getModelObject().isIsReadonly();
    }

    /**
     * Determine if the role is the admin role
     *
     * @return Returns true if the role is the admin role
     */
    public boolean getIsAdmin() {
       return Constants.ADMIN_ROLE_ID.equals(getModelObject().getRoleId());
    }
    
    public void update() {
        // The check runs first, so a read-only role is never written.
        ValidateUpdate();
        super.update();
    }
    
    public void delete() {
        ValidateUpdate();
        
        // Deletion is refused while any organization member still uses this role, so those members
        // never point at a deleted role.
        if (IsRoleReferred()) {
            throw new LMRoleDeleteException();
        }
        
        super.delete();
    }

    /*
     *  Throw exception if the role is readonly
     */
    private void ValidateUpdate() {
        if (this.getIsReadonly()) {
            throw new LMReadonlyException("Role");
        }
    }

    /**
     * Check whether the role is referred by any organization user or group
     */
    private boolean IsRoleReferred() {
        // Counts the organization members whose role id equals this role's id. Any count above
        // zero means the role is in use.
        Criteria orgMemberCriteria = ConversationFactory.getConversation().createCriteria(OrganizationMember.class);
        orgMemberCriteria.add(Restrictions.eq("role.roleId", this.getRoleID()));
        orgMemberCriteria.setProjection(Projections.rowCount());
        int orgMemberCountWithAppRoleId = Convert.toInteger(orgMemberCriteria.uniqueResult());
        return orgMemberCountWithAppRoleId > 0;
    }
    
    /**
     * Replace the rights of the role with the given rights
     *
     * @param rightIDs
     *     A list of valid right ids
     *
     */
    @Deprecated
    public void UpdateRights(List<BaseObjectId> rightIDs) {
        // Replaces the whole rights set. A null or empty list clears every right on the role.
        ValidateUpdate();
        Conversation conversation = ConversationFactory.getConversation();
        conversation.beginTransaction();
        try {
            Criteria rightsCriteria = conversation.createCriteria(Rights.class);

            Set<Rights> rightses = new HashSet<Rights>();
            if (rightIDs != null && rightIDs.size() > 0) {
                rightsCriteria.add(Restrictions.in("rightId", rightIDs));
                List<Rights> rightsList = rightsCriteria.list();
                // A mismatch means at least one id matched no right. A repeated id also triggers
                // it: [5, 5] returns one row, size 1 is not 2, and InvalidRightException is
                // thrown.
                if (rightsList.size() != rightIDs.size()) {
                    throw new InvalidRightException();
                }

                rightses.addAll(rightsList);
            }
            getModelObject().setRightses(rightses);
            conversation.commitTransaction();
        } finally {
            // Rolls back only while the transaction is still active, that is, when an exception
            // left it uncommitted.
            conversation.rollBackTransactionIfActive();
        }
    }
    
    public void AddRight(BaseObjectId rightId) {
        ValidateUpdate();
        try {
            Conversation conversation = ConversationFactory.getConversation(); 
            conversation.beginTransaction();
            try {
                Set<Rights> rights = getModelObject().getRightses();
                Rights right = HibernateRightsDao.getInstance().get(rightId);
                // An unknown right id throws InvalidRightException inside the transaction, which
                // the finally block then rolls back.
                if (right == null) {
                    throw new InvalidRightException(rightId);
                }
                rights.add(right);
                getModelObject().setRightses(rights);
                conversation.commitTransaction();
            } finally {
                conversation.rollBackTransactionIfActive();
            }
        } catch (DBDuplicateKeyException e) {
            // A duplicate-key failure is logged at info level and swallowed, so adding a right the
            // role already has does not fail the call.
            logger.info(e, "This role {0} alreay has right {1}", this.getRoleID(), rightId);
        }
    }
    
    public void DeleteRight(BaseObjectId rightId) {
        ValidateUpdate();
        
        Conversation conversation = ConversationFactory.getConversation();
        conversation.beginTransaction();
        try {
            Set<Rights> rights = getModelObject().getRightses();
            // If the right is not in the set, the set stays unchanged and no error is raised here.
            rights.remove(HibernateRightsDao.getInstance().get(rightId));
            
            // Update
            getModelObject().setRightses(rights);
            
            conversation.commitTransaction();
        } finally {
            conversation.rollBackTransactionIfActive();
        }
    }

    public Set<Rights> getRights() {
        return getModelObject().getRightses();
    }

    /*
     * Convert an app role entity to a role spec
     */
    public static RoleSpec toRoleSpec(Role roleModel) {
        // Copies the bundle key, name and description, and sets the self reference from the
        // model's own entity reference.
        RoleSpec spec = new RoleSpec();
        spec.setBundleKey(roleModel.getBundleKey());
        spec.setName(roleModel.getName());
        spec.setDescription(roleModel.getDescription());
        EntityRef ref = roleModel.createEntityRef();
        spec.setSelf(ref);
        return spec;
    }
}
