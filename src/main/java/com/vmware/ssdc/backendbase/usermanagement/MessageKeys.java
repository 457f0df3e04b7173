/*
 * Holds string constants used as message keys, each value spelling out its own field name exactly.
 * SelfDeleteOrDisableException shows how they are used: it passes SELF_DELETE_DISABLE and its own
 * class to the LMException constructor, so an exception names its message through one of these
 * constants rather than through literal text. Editing a value changes the key that callers pass
 * on. Renaming only a field leaves the key string as it was, and the value then no longer matches
 * the name.
 */
package com.vmware.ssdc.backendbase.usermanagement;

/**
 * Contains the keys of localized messages.
 */
public class MessageKeys {

    public static final String KERBEROS_CONFIGURATION_SYSTEM_PROPERTIES = "KERBEROS_CONFIGURATION_SYSTEM_PROPERTIES";

    public static final String KERBEROS_CONFIGURATION_ERROR = "KERBEROS_CONFIGURATION_ERROR";

    public static final String ORGANIZATION_NO_LOCAL_SOURCE = "ORGANIZATION_NO_LOCAL_SOURCE";

    public static final String SUBJECT_NULL = "SUBJECT_NULL";

    public static final String SUBJECT_LDAPLOGINMODULEPRINCIPAL = "SUBJECT_LDAPLOGINMODULEPRINCIPAL";

    public static final String USER_SOURCE_IS_UNAVAILABLE = "USER_SOURCE_IS_UNAVAILABLE";

    public static final String UNSUPPORTED_USER_SOURCE_TYPE = "UNSUPPORTED_USER_SOURCE_TYPE";

    public static final String IMPORT_NOT_ASSOCIATED_SOURCE = "IMPORT_NOT_ASSOCIATED_SOURCE";

    /**
     * The import checks have separate user and group keys, here and in the IMPORTED_ALREADY pair
     * below. Pick the one that matches the kind of member being imported.
     */
    public static final String IMPORT_OTHER_ORGANIZATION_USER = "IMPORT_OTHER_ORGANIZATION_USER";

    public static final String IMPORT_OTHER_ORGANIZATION_GROUP = "IMPORT_OTHER_ORGANIZATION_GROUP";

    public static final String USER_IMPORT_NO_ROLE = "USER_IMPORT_NO_ROLE";

    public static final String GROUP_IMPORT_NO_VALID_ROLE = "GROUP_IMPORT_NO_VALID_ROLE";

    public static final String GROUP_IMPORTED_ALREADY = "GROUP_IMPORTED_ALREADY";

    public static final String USER_IMPORTED_ALREADY = "USER_IMPORTED_ALREADY";

    public static final String ROLE_REQUIRED = "ROLE_REQUIRED";

    public static final String MORE_THAN_ONE_USER_FOUND = "MORE_THAN_ONE_USER_FOUND";

    public static final String ERROR_CREATING_USER = "ERROR_CREATING_USER";

    public static final String ERROR_IMPORTING_USER = "ERROR_IMPORTING_USER";

    public static final String ERROR_IMPORTING_GROUP = "ERROR_IMPORTING_GROUP";

    public static final String INVALID_KERBEROS_REALM = "INVALID_KERBEROS_REALM";

    public static final String KERBEROS_REALM_NULL = "KERBEROS_REALM_NULL";

    public static final String KERBEROS_DOMAIN_NULL = "KERBEROS_DOMAIN_NULL";

    public static final String KERBEROS_KDC_NULL = "KERBEROS_KDC_NULL";

    /**
     * This key is distinct from KERBEROS_CANNOT_REALM_REMAP below: this one concerns a domain and
     * that one a realm, so the two strings must not be swapped.
     */
    public static final String KERBEROS_DOMAIN_CANNOT_BE_REMAPPED = "KERBEROS_DOMAIN_CANNOT_BE_REMAPPED";

    public static final String LDAP_LOGIN_ERROR = "LDAP_LOGIN_ERROR";

    public static final String LDAP_PROVIDER_SWITCH_ERROR = "LDAP_PROVIDER_SWITCH_ERROR";

    public static final String KERBEROS_CANNOT_REALM_REMAP = "KERBEROS_CANNOT_REALM_REMAP";

    public static final String ORG_REF_NULL = "ORG_REF_NULL";

    public static final String LDAP_PROVIDER_REMOVE_MEMBERS = "LDAP_PROVIDER_REMOVE_MEMBERS";

    public static final String SYSTEM_ORG_CUSTOM_LDAP_PROVIDER = "SYSTEM_ORG_CUSTOM_LDAP_PROVIDER";

    public static final String SYS_ORG_MEMBER_SOURCE_REMOVAL = "SYS_ORG_MEMBER_SOURCE_REMOVAL";

    public static final String INVALID_CERTIFICATE = "INVALID_CERTIFICATE";

    public static final String USERNAME_CANNOT_BE_BLANK = "USERNAME_CANNOT_BE_BLANK";

    /**
     * DUPLICATE_USER_NAME and DUPLICATE_ROLE_NAME are separate keys for clashing user names and
     * clashing role names.
     */
    public static final String DUPLICATE_USER_NAME = "DUPLICATE_USER_NAME";

    public static final String ORGANIZATION_DEACTIVATED = "ORGANIZATION_DEACTIVATED";

    public static final String LAST_LOCAL_SYSTEM_ADMIN_DELETE = "LAST_LOCAL_SYSTEM_ADMIN_DELETE";

    /**
     * SelfDeleteOrDisableException passes this key to LMException together with that exception's
     * class.
     */
    public static final String SELF_DELETE_DISABLE = "SELF_DELETE_DISABLE";

    public static final String DUPLICATE_ROLE_NAME = "DUPLICATE_ROLE_NAME";

    public static final String MEMBER_SOURCE_SEARCH_ERROR = "MEMBER_SOURCE_SEARCH_ERROR";

    public static final String EXTERNAL_PASSWORD_CHANGE = "EXTERNAL_PASSWORD_CHANGE";

    public static final String SYSTEM_LOGIN = "SYSTEM_LOGIN";

    public static final String IMPORT_SAML_NOT_ENABLED = "IMPORT_SAML_NOT_ENABLED";

    public static final String ERROR_DELETING_SAML = "ERROR_DELETING_SAML";
}
