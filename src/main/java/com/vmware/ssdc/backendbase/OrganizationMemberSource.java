/*
 * Plain bean that links an organization (orgId) to a member source record (memberSourceId) and to
 * the MemberSource value, under its own id; it does nothing beyond its getters and setters.
 */
package com.vmware.ssdc.backendbase;

import com.vmware.vcloud.common.model.BaseObjectId;

public class OrganizationMemberSource {

   private BaseObjectId id;
   private BaseObjectId orgId;
   private BaseObjectId memberSourceId;
   private MemberSource memberSource;

  public BaseObjectId getId() {
    return id;
  }

  public void setId(BaseObjectId id) {
    this.id = id;
  }

  public BaseObjectId getOrgId() {
    return orgId;
  }
  public void setOrgId(BaseObjectId orgId) {
      this.orgId = orgId;
  }

  public BaseObjectId getMemberSourceId() {
    return memberSourceId;
  }

  public void setMemberSourceId(BaseObjectId memberSourceId) {
    this.memberSourceId = memberSourceId;
  }

  public MemberSource getMemberSource() {
    return memberSource;
  }

  public void setMemberSource(MemberSource memberSource) {
    this.memberSource = memberSource;
  }
}
