/*
 * Contract for a source of users and groups. getVcloudUser resolves one user by name under an
 * identity provider type and may throw NamingException. The two searches return user and group
 * specs that match a search string, with a flag that controls wildcard appending.
 */
package com.vmware.ssdc.backendbase.usermanagement;

import com.vmware.vcloud.api.presentation.entity.org.GroupSpec;
import com.vmware.vcloud.api.presentation.entity.org.IdentityProviderType;
import com.vmware.vcloud.api.presentation.entity.org.UserSpec;
import com.vmware.vcloud.common.model.User;

import java.util.List;

import javax.naming.NamingException;

/**
 * A store of users and groups that can be looked up and searched.
 */
public interface SecurityPrincipalStore {

    User getVcloudUser(String name, IdentityProviderType identityProvider) throws NamingException;

    List<UserSpec> searchUsers(String searchString, boolean appendWildCard);

    List<GroupSpec> searchGroups(String searchString, boolean appendWildCard);
}
