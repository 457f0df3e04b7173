package com.vmware.ssdc.backendbase.interfaces;

import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.system.SystemConstants;

/**
 * Several ids below share a number and differ only by type string, e.g. 1 with "user", "role",
 * "strandeditem" and "identity_provider". Keep each number and type string together when changing
 * either. The invalid and uncreated ids are all BaseObjectId.from(0), so a zero id alone cannot
 * tell them apart.
 */
public class Constants {

   /**
    * @{
    * User.
    */

   public static final int UNLIMITED_QUOTA = 0;

   // Invalid user ID.
   public static final BaseObjectId INVALID_USER_ID = BaseObjectId.from(0);

   // Invalid organization ID.
   public static final BaseObjectId INVALID_ORG_ID = BaseObjectId.from(0);
   // System org
   public static final BaseObjectId SYS_ORG_ID = SystemConstants.SYS_ORG_ID;

   /**
    * The LDAP provider uses number 1 and its member source uses 2, each with its own type string.
    */
   public static final BaseObjectId SYS_ORG_LDAP_PROVIDER_ID = BaseObjectId.from(1, "ldap_provider");
   public static final BaseObjectId SYS_LDAP_PROVIDER_MEMBER_SOURCE_ID = BaseObjectId.from(2, "member_source");

   // Hidden system user ID.
   public static final BaseObjectId SYS_USER_ID = BaseObjectId.from(1, "user");
   // Special id referring to "all" stranded items
   public static final BaseObjectId ALL_STRANDEDITEMS_ID = BaseObjectId.from(1, "strandeditem");

   // system identity provider
   public static final BaseObjectId SYS_IDENTITY_PROVIDER = BaseObjectId.from(1, "identity_provider");

   //@}

   /**
    * @{
    * Role.
    */

   // Invalid role ID.
   public static final BaseObjectId INVALID_ROLE_ID = BaseObjectId.from(0);

   // Admin role ID.
   public static final BaseObjectId ADMIN_ROLE_ID = BaseObjectId.from(1, "role");

   //@}

   /**
    * @{
    * String constants.
    */

   // Names of the hidden system objects.
   public static final String SYSTEM_USER_NAME = "system";

   // Name of the special ALL_STRANDEDITEMS_ID id, used to refer to "all" stranded items
   public static final String ALL_STRANDEDITEMS_NAME = "all";

   //Name of the system user config
   public static final String SYSTEM_USER_CONFIG_NAME = "SysUserId";

   /**
    * Capitalized "System", while SYSTEM_USER_NAME is lower case "system"; the two names are not
    * interchangeable.
    */
   public static final String SYSTEM_ORG_NAME = "System";

   //@}

   /**
    * Roles
    */
   // Special system role that have full sharing control for an object
   public static final BaseObjectId SHARING_FULL_ROLE_ID = BaseObjectId.from(10, "role");

   // Special system role that have sharing change control for an object
   public static final BaseObjectId SHARING_CHANGE_ROLE_ID_LM = BaseObjectId.from(11, "role");

   // Special system role that have sharing readonly access for an object
   public static final BaseObjectId SHARING_READ_ROLE_ID = BaseObjectId.from(12, "role");

   // This represents no object being created yet.
   public static final BaseObjectId UNCREATED_RESOURCE_ID = BaseObjectId.from(0);

   // The minimum amount of time between TaskMonitor updates, in seconds.
   public static final int TASKMONITOR_UPDATE_INTERVAL_SECONDS_MIN = 5;

   /**
    * Setting key whose name says VM performance metrics are on or off.
    */
   public static final String VM_METRICS = "vcloud.vm.perf.metrics.enabled";

   // base path for the context url
   public static final String BASE_CONTEXT_PATH = "/cloud";
   /**
    * Has slashes on both ends so it joins BASE_CONTEXT_PATH directly: "/cloud" + "/org/" gives
    * "/cloud/org/".
    */
   public static final String ORGANIZATION_PREFIX = "/org/";

   /**
    * A plain name key, not a path like the two constants above.
    */
   public static final String SAML_METADATA_PROVIDER = "samlMetadataProvider";

   // system setting key for external link
   public static final String SYSTEM_EXTERNAL_LINK_KEY = "system.external.link";

   // system setting keys for vmrc
   public static final String VMRC_VERSION = "VmrcVersion";
}
