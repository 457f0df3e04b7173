/*
 * Cache key for a security context, made from the operating org, the login user and the login org.
 * The three ids are folded into one string prefixed with the class name. Equality and hashing use
 * only that string, so two keys match whenever their ids print the same.
 */
package com.vmware.ssdc.backendbase.cache;

import com.vmware.vcloud.common.model.BaseObjectId;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

public class SecurityContextCacheKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String key;

    private final BaseObjectId loginUserId;
    private final BaseObjectId loginOrgId;
    private final BaseObjectId operatingOrgId;

    public SecurityContextCacheKey(BaseObjectId operatingOrgId, BaseObjectId loginUserId,
            BaseObjectId loginOrgId) {
        // For example, ids that print as o1, u1 and g1 give "<class name>:o1:u1:g1". A null id
        // prints as "null", so the key is never null.
        key = String.format("%s:%s:%s:%s", SecurityContextCacheKey.class.getName(), operatingOrgId, loginUserId,
                loginOrgId);
        this.loginUserId = loginUserId;
        this.loginOrgId = loginOrgId;
        this.operatingOrgId = operatingOrgId;
    }

    public BaseObjectId getLoginUserId() {
        return loginUserId;
    }

    public BaseObjectId getLoginOrgId() {
        return loginOrgId;
    }

    public BaseObjectId getOperatingOrgId() {
        return operatingOrgId;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        return key;
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof SecurityContextCacheKey))
            return false;

        SecurityContextCacheKey other = (SecurityContextCacheKey) obj;

        // Only the combined string is compared, not the id fields, which keeps equals consistent
        // with hashCode.
        if (!StringUtils.equals(key, other.key))
            return false;

        return true;
    }
}
