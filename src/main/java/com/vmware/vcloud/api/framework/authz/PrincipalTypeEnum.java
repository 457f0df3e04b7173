package com.vmware.vcloud.api.framework.authz;

/**
 * The kinds of principal an access control rule can name.
 */
public enum PrincipalTypeEnum {
   RIGHT
}
