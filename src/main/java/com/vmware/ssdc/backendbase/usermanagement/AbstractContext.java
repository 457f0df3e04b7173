/*
 * Defines a base for user and group directory stores. Each public call checks its input, passes
 * the work to an abstract *Internal method that a subclass supplies, and turns any NamingException
 * into a result. Authentication failures are logged and reported as false. Search failures are
 * logged and rethrown as MemberSourceSearchException. Subclasses also supply how a name is
 * resolved to the next context.
 */
package com.vmware.ssdc.backendbase.usermanagement;

import com.vmware.ssdc.backendbase.util.EntityRefUtil;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.entity.org.GroupSpec;
import com.vmware.vcloud.api.presentation.entity.org.IdentityProviderType;
import com.vmware.vcloud.api.presentation.entity.org.UserSpec;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.Group;
import com.vmware.vcloud.common.model.User;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.util.Hashtable;
import java.util.List;

import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

abstract public class AbstractContext implements SecurityPrincipalStore {
    public final String NAME_SEPARATOR = "/";

    private static Logger logger = LoggerHelper.getLogger(AbstractContext.class.getName());
    /**
     * Starts empty and is replaced by a shallow copy in setEnvironmentHashtable, so later changes
     * to the caller's table do not reach it. The getter hands out the held table itself.
     */
    private Hashtable<String, Object> env = new Hashtable<String, Object>();

    protected AbstractContext() {
    }

    abstract protected AbstractContext resolveNextNamingSystem(Name name) throws NamingException;

    protected void setEnvironmentHashtable(Hashtable<String, Object> env) {
        this.env = (Hashtable<String, Object>) env.clone();
    }

    protected Hashtable<String, Object> getEnviromentHashtable() {
        return env;
    }

    /**
     * A NamingException from the subclass check is logged and returned as false, so callers cannot
     * tell a failed lookup from a wrong password.
     */
    public Boolean authenticate(String userName, char[] password) {
        try {
            return authenticateInternal(userName, password);
        } catch (NamingException e) {
            logger.error(e, "Error authenticating user {0}", new Object[] {userName});
            return false;
        }
    }

    abstract protected Boolean authenticateInternal(String userName, char[] password)
        throws NamingException;

    public User getVcloudUser(String name) throws NamingException {
        return getUserInternal(name);
    }

    abstract protected User getUserInternal(String name) throws NamingException;

    /**
     * The lookup that names an identity provider is not supported here and throws
     * NameNotFoundException unless a subclass overrides it.
     */
    @Override
    public User getVcloudUser(String name, IdentityProviderType identityProvider)
            throws NamingException {
        throw new NameNotFoundException();
    }

    public Group getVcloudGroup(String name) throws NamingException {
        return getGroupInternal(name);
    }

    abstract protected Group getGroupInternal(String name) throws NamingException;

    @Override
    public List<UserSpec> searchUsers(String searchString, boolean appendWildCard) {
        // An empty search string is only accepted when the wildcard is appended. For example, ("",
        // true) is passed on, while ("", false) throws IllegalArgumentException; a null string
        // fails here with NullPointerException.
        if (searchString.isEmpty() && !appendWildCard) {
            throw new IllegalArgumentException();
        }

        try {
            return searchUsersInternal(searchString, appendWildCard);
        } catch (NamingException ex) {
            logger.error(ex, "Error searching for users with search string \"{0}\".",
                new Object[] {searchString});
            // The failure is logged with its search string and rethrown wrapped, unlike
            // authenticate, which swallows it.
            throw new MemberSourceSearchException(ex);
        }
    }

    abstract protected List<UserSpec> searchUsersInternal(String searchString,
            boolean appendWildCard) throws NamingException;

    @Override
    public List<GroupSpec> searchGroups(String searchString, boolean appendWildCard) {
        // Same rule as user search: an empty string needs appendWildCard set to true.
        if (searchString.isEmpty() && !appendWildCard) {
            throw new IllegalArgumentException();
        }

        try {
            return searchGroupsInternal(searchString, appendWildCard);
        } catch (NamingException ex) {
            logger.error(ex, "Error searching for groups with search string \"{0}\".",
                new Object[] {searchString});
            throw new MemberSourceSearchException(ex);
        }
    }

    abstract protected List<GroupSpec> searchGroupsInternal(String searchString,
            boolean appendWildCard) throws NamingException;

    protected EntityRef createRoleEntityRef(BaseObjectId roleId) {
        // A role reference is built from the id's string form, tagged with this fixed role type.
        final String type = "com.vmware.vcloud.entity.role";

        return EntityRefUtil.createEntityRef(roleId.toString(), type);
    }

}
