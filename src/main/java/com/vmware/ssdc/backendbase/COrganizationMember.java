/*
 * Wraps a persisted OrganizationMember model as a user, group or organization member of one
 * organization, and most getters and setters pass straight through to that model. A member's role
 * is stored as a role reference on the model. UpdateAppRoleID changes that role, saves it with
 * update(), and then asks the security manager to strand and then unstrand the users of the same
 * organization. When a user has no role of its own, GetRoles looks up the group members returned
 * by the organization DAO and collects their roles instead. The passwordChanged flag lives only in
 * this Java object and is not part of the model.
 */
package com.vmware.ssdc.backendbase;

import com.vmware.ssdc.backendbase.dao.impl.HibernateOrganizationDao;
import com.vmware.ssdc.backendbase.dao.impl.HibernateOrganizationMemberDao;
import com.vmware.ssdc.backendbase.dao.impl.HibernateRoleDao;
import com.vmware.ssdc.backendbase.interfaces.Constants;
import com.vmware.ssdc.backendbase.interfaces.EnumMemberType;
import com.vmware.ssdc.backendbase.interfaces.IOrganization;
import com.vmware.ssdc.backendbase.interfaces.IOrganizationGroup;
import com.vmware.ssdc.backendbase.interfaces.IOrganizationMember;
import com.vmware.ssdc.backendbase.interfaces.IOrganizationUser;
import com.vmware.ssdc.backendbase.interfaces.IRole;
import com.vmware.ssdc.backendbase.interfaces.ISecurityManager;
import com.vmware.ssdc.backendbase.interfaces.OrganizationMemberInfo;
import com.vmware.ssdc.backendbase.services.BeanProvider;
import com.vmware.ssdc.backendbase.usermanagement.OrgMemberProvider;
import com.vmware.ssdc.library.types.LMInvalidType;
import com.vmware.ssdc.util.Converter;
import com.vmware.ssdc.util.LMException;
import com.vmware.ssdc.util.collections.CollectionUtils;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.OrganizationMember;
import com.vmware.vcloud.common.persist.impl.BaseObjectImpl;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

public class COrganizationMember
        extends BaseObjectImpl<OrganizationMember>
        implements IOrganizationUser, IOrganizationGroup {

    /**
     * Indicates if password has been changed. This is used in event notification. This is
     * not part of persisted entity.
     */
    private boolean passwordChanged = false;

    public BaseObjectId getOrganizationMemberId() {
        return getModelObject().getOrgMemberId();
    }

    public BaseObjectId getOrganizationId() {
        return getModelObject().getOrg().getOrgId();
    }

    public EnumMemberType getMemberType() {
        return OrgMemberProvider.getMemberType(getModelObject());
    }

    public BaseObjectId getMemberId() {
        return getModelObject().getMemberId();
    }

    public void setMemberId(BaseObjectId memberId) {
        getModelObject().setMemberId(memberId);
    }

    /**
     * Returns Constants.INVALID_ROLE_ID instead of null when no role is linked, so callers test
     * for "no role" by comparing with that constant.
     */
    public BaseObjectId getAppRoleID() {
        return getModelObject().getRole() != null
               ? getModelObject().getRole().getRoleId()
               : Constants.INVALID_ROLE_ID;
    }

    public COrganizationMember() {
        super();
    }

    /**
     * The member type is written before the switch, so later getters already see the right type.
     * Users start unstranded with both VM quotas at 0. Groups and organizations keep the model
     * defaults, and any other enum value throws LMInvalidType.
     */
    public COrganizationMember(EnumMemberType memberType) {
        super();
        getModelObject().setMemberType(memberType.getValue());
        switch (memberType) {
            case User:
                this.setIsStranded(false);
                this.setStoredVmQuota(0);
                this.setDeployedVmQuota(0);
                break;
            case Group:
                break;
            case Organization:
                break;
            default:
                throw new LMInvalidType(memberType);
        }
    }

    /**
     * Loads an existing member through the DAO. The assert checks the expected type only when
     * assertions are enabled, so a mismatch is otherwise accepted here.
     */
    public COrganizationMember(BaseObjectId id, EnumMemberType memberType) {
        super(new HibernateOrganizationMemberDao().findOrgMember(id));
        assert (this.getMemberType().equals(memberType));
    }

    protected OrganizationMember createInstance() {
        return new OrganizationMember();
    }

    /**
     * The new model is attached to the system organization by default, which loads the
     * CSystemOrganization singleton if it is not loaded yet. Call setOrganizationId to move the
     * member to another organization. It uses super.setModelObject, which skips the type check in
     * the override below.
     */
    protected void initializeModelObject() {
        super.setModelObject(createInstance());
        getModelObject().setOrg(CSystemOrganization.GetSysOrg().getModelObject());
    }

    @Override
    public void setModelObject(OrganizationMember modelObject) {
        // The check compares the incoming model's stored type with the type of the current model.
        // A user wrapper therefore rejects a group model with IllegalArgumentException.
        if (modelObject.getMemberType() != this.getMemberType().getValue().intValue()) {
            throw new IllegalArgumentException(
                    String.format(
                            "Model object must be a %1$s type.",
                            this.getMemberType().name()));
        }

        super.setModelObject(modelObject);
    }

    public void Update(OrganizationMemberInfo bmi) {
        // The info must name this exact member, with the same type and the same id; otherwise
        // LMException is thrown before anything changes.
        if (getMemberType() != bmi.getMemberType() || !getMemberId().equals(bmi.getMemberID())) {
            throw new LMException("COrganizationMember.0", COrganizationMember.class);
        }
        // May persist the role change and rerun stranding for the organization. It does nothing if
        // the role is unchanged.
        UpdateAppRoleID(bmi.getAppRoleID());

        // Un-strand the member if it is a user that is in sync
        switch (getMemberType()) {
            case User:
                if (this.getIsStranded() && getModelObject().isInSync()) {
                    this.setIsStranded(false);
                }
                break;

            case Group:
            case Organization:
            default:
                break;
        }
    }

    public void delete() {
        super.delete();
    }

    @Override
    public IOrganization GetOrg() {
        // Resolves the organization through the security manager on every call; no reference is
        // cached here.
        return BeanProvider.getSecurityManager().findOrg(this.getOrganizationId());
    }

    @Override
    public IRole GetRole() {
        // Returns null for a member without a role; otherwise it reads the role through the role
        // DAO.
        return Constants.INVALID_ROLE_ID.equals(getAppRoleID())
               ? null
               : (new HibernateRoleDao()).getRole(getAppRoleID());
    }

    public OrganizationMemberInfo getOrganizationMemberInfo() {
        return new OrganizationMemberInfo(getMemberType(), getMemberId(), getAppRoleID());
    }

    public void UpdateAppRoleID(BaseObjectId appRoleId) {
        // Does nothing when the role is unchanged, so no save happens and the stranding calls
        // below are not made.
        if (!getAppRoleID().equals(appRoleId)) {
            // Any change away from the admin role goes through ValidateDemoteAdmin, which
            // may throw before anything is saved.
            if (Constants.ADMIN_ROLE_ID.equals(getAppRoleID())) {
                OrganizationFactory.getInstance().ValidateDemoteAdmin(getMemberType(), getMemberId());
            }

            // Loads the role entity by id and persists it. Both steps happen before stranding, so
            // the security manager sees the new role.
            setAppRoleId(appRoleId);
            update();
            ISecurityManager securityManager = BeanProvider.getInstance().getSecurityManager();
            // Strands the users first and then unstrands them for the whole organization, not just
            // this member.
            securityManager.strandUsers(this.getOrganizationId());
            securityManager.unstrandUsers(this.getOrganizationId());
        }
    }

    public void setAppRoleId(BaseObjectId appRoleId) {
        getModelObject().setRole(new HibernateRoleDao().get((Serializable) appRoleId));
    }

    public void setOrganizationId(BaseObjectId orgId) {
        getModelObject().setOrg(new HibernateOrganizationDao().get((Serializable) orgId));
    }

    public String getMemberName() {
        return getModelObject().getMemberName();
    }

    public void setMemberName(String memberName) {
        getModelObject().setMemberName(memberName);
    }

    public boolean getIsStranded() {
        return getModelObject().getIsStranded();
    }

    public void setIsStranded(boolean value) {
        getModelObject().setIsStranded(value);
    }

    public boolean getIsEnabled() {
        return getModelObject().getIsEnabled();
    }

    public boolean getIsLocked() {
        // Locked if a lockout time is recorded
        return (getModelObject().getLockoutTime() != null);
    }

    @Override
    public boolean getIsLockExpired(int lockDurationMinutes) {
        // Example: a lockout at 10:00 UTC with a 30-minute duration expires at 10:30. At exactly
        // 10:30 after() is false, so the lock is still in force; from any later instant the method
        // returns true.
        Date lockoutTime = getModelObject().getLockoutTime();

        // Easy one - no lock, expired
        if (lockoutTime == null) {
            return true;
        }

        // Calculate UTC time when lock expired
        Calendar lockExpireCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        lockExpireCal.setTime(lockoutTime);
        lockExpireCal.add(Calendar.MINUTE, lockDurationMinutes);

        // Find out current UTC time and compare
        Calendar gmtCalCurrent = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

        return gmtCalCurrent.after(lockExpireCal);
    }

    public int getStoredVmQuota() {
        // A null quota on the model is reported as 0.
        Integer quota = getModelObject().getStoredVmQuota();
        return (quota == null) ? 0 : quota.intValue();
    }

    public void setStoredVmQuota(int value) {
        getModelObject().setStoredVmQuota(value);
    }

    public String getDescription() {
        return getModelObject().getDescription();
    }

    public void setDescription(String description) {
        getModelObject().setDescription(description);
    }

    public int getDeployedVmQuota() {
        // A null quota on the model is reported as 0, the same as for the stored quota.
        Integer quota = getModelObject().getDeployedVmQuota();
        return (quota == null) ? 0 : quota.intValue();
    }

    public void setDeployedVmQuota(int value) {
        getModelObject().setDeployedVmQuota(value);
    }

    public boolean isInSync() {
        return getModelObject().isInSync();
    }

    public void setInSync(boolean value) {
        getModelObject().setInSync(value);
    }

    /**
     * A member with its own role yields a list holding only itself. A member without one yields
     * the group members returned by getParentOrgMembers, which may be an empty list.
     */
    private List<IOrganizationMember> getAncestorOrgMembers() {
        List<IOrganizationMember> memberList = new LinkedList<IOrganizationMember>();

        if (!Constants.INVALID_ROLE_ID.equals(this.getAppRoleID())) {
            memberList.add(this);
        } else {
            // Organization Member does not have its own T_roles linked, go up on a hierarchical way
            memberList = getParentOrgMembers();
        }

        return memberList;
    }

    private List<IOrganizationMember> getParentOrgMembers() {
        List<IOrganizationMember> memberList = new LinkedList<IOrganizationMember>();

        // The DAO is queried with this member's organization id and member id. Each returned id is
        // turned into a member object through OrganizationFactory.
        List<BaseObjectId> bmIds = new HibernateOrganizationDao().findOrgGroupUsers(this.getOrganizationId(),
                this.getMemberId());
        for (BaseObjectId bmId : bmIds) {
            memberList.add(OrganizationFactory.getInstance().GetOrgMember(bmId));
        }
        return memberList;
    }

    @Override
    public List<IRole> GetRoles() {
        // The user-only check runs only when assertions are enabled.
        assert (memberIsUser());
        List<IRole> roleList = new LinkedList<IRole>();

        List<IOrganizationMember> bmList = getAncestorOrgMembers();
        // Collects roles without duplicates, keyed by role id, in the order the members were
        // found. Example: two groups both holding role R, plus one group with no role, give a
        // single-entry list [R].
        Set<BaseObjectId> alreadyAddedSet = new HashSet<BaseObjectId>();

        for (IOrganizationMember bm : bmList) {
            if (!Constants.INVALID_ROLE_ID.equals(bm.getAppRoleID())
                    && !alreadyAddedSet.contains(bm.getAppRoleID())) {
                alreadyAddedSet.add(bm.getAppRoleID());
                roleList.add((new HibernateRoleDao()).getRole(bm.getAppRoleID()));
            }
        }

        return roleList;
    }

    @Override
    public List<String> GetRoleNames() {
        List<IRole> roleList = GetRoles();

        // The names come out in the same order as the roles from GetRoles.
        return CollectionUtils.ConvertAll(roleList, new Converter<IRole, String>() {
            @Override
            public String Invoke(IRole input) { return input.getName(); }
        });
    }

    @Override
    public List<String> GetRoleBundleKeys() {
        List<IRole> roleList = GetRoles();

        // The bundle keys come out in the same order as the roles from GetRoles.
        return CollectionUtils.ConvertAll(roleList, new Converter<IRole, String>() {
            @Override
            public String Invoke(IRole input) { return input.getBundleKey(); }
        });
    }

    private boolean memberIsUser() {
        return OrgMemberProvider.isUser(getModelObject());
    }

    public void markPasswordChangedForEventNotification() {
        // Nothing in this class clears the flag again once it is set.
        passwordChanged = true;
    }

    public boolean getPasswordChangedForEventNotification() {
        return passwordChanged;
    }
}
