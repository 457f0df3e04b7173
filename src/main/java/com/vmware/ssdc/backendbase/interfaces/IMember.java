/*
 * Gives the id, the member type and the name by which an organization member is identified.
 */
package com.vmware.ssdc.backendbase.interfaces;

import com.vmware.vcloud.common.model.BaseObjectId;

/**
 * Something that can be a member of an organization.
 */
public interface IMember {

   BaseObjectId getMemberID();

   EnumMemberType getMemberType();

   String getName();
}
