/*
 * Describes an organization member to create by member type, member ID and an optional app role
 * ID. Ordering, equality and hashing all use only type then ID, so two infos that differ only in
 * app role are equal and share a hash code.
 */
package com.vmware.ssdc.backendbase.interfaces;

import com.vmware.vcloud.common.model.BaseObjectId;

/**
 * Entity which contains all the info to create an organization member.
 * 
 */
public class OrganizationMemberInfo implements Comparable<OrganizationMemberInfo> {

	/**
	 * The Unknown default is overwritten by both constructors, with whatever value, null included,
	 * is passed in.
	 */
	private EnumMemberType _memberType = EnumMemberType.Unknown;
	public EnumMemberType getMemberType() {
		return _memberType;
	}
	public void setMemberType(EnumMemberType value) {
		this._memberType = value;
	}

	private BaseObjectId _memberID = null;
	public BaseObjectId getMemberID() {
		return _memberID;
	}
	public void setMemberID(BaseObjectId value) {
		this._memberID = value;
	}

	private BaseObjectId _appRoleID = null;
	public BaseObjectId getAppRoleID() {
		return _appRoleID;
	}
	public void setAppRoleID(BaseObjectId value) {
		this._appRoleID = value;
	}
	
	public OrganizationMemberInfo(final EnumMemberType memberType, final BaseObjectId memberID)
	{
		this(memberType, memberID, null);
	}
	
	public OrganizationMemberInfo(
	    final EnumMemberType memberType,
	    final BaseObjectId memberID,
	    final BaseObjectId appRoleID)
	{
		this._memberType = memberType;
		this._memberID = memberID;
		this._appRoleID = appRoleID;
	}
	
	@Override
	public int compareTo(OrganizationMemberInfo other) {
		// Both sides need a non-null member type and member ID, or a NullPointerException results;
		// type decides first and ID only breaks ties.
		int ret = this.getMemberType().compareTo(other.getMemberType());
		if (ret != 0) {
			return ret;
		}

		// We do not compare App Role. Maybe we should?
		return this.getMemberID().compareTo(other.getMemberID());
	}

    @Override
    public int hashCode()
    {
        // Combines exactly the two fields compareTo uses, so objects that equals treats as equal
        // get the same hash code.
        int hashCode = 17;
        hashCode = hashCode * 31 + getMemberType().hashCode();
        hashCode = hashCode * 31 + getMemberID().hashCode();
        return hashCode;
    }

	@Override
	public boolean equals(Object other) {
        if (other instanceof OrganizationMemberInfo) {
            return compareTo((OrganizationMemberInfo) other) == 0;
        }

        return false;
	}
}
