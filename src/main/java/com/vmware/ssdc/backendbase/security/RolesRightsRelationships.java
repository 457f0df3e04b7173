/*
 * Builds, once at class load, the default mapping from built-in roles to their rights, and prints
 * that mapping as SQL insert statements. DefaultRoles supplies each role's id, name, description,
 * type and read-only flag, and RoleRights pairs one role with a sorted list of Right values. The
 * static block runs init, which fills the shared list through the two createRoleRight helpers, so
 * each role in a chain inherits the rights of the role below it.
 * generateInitializationScriptForRolesAndRights hands that list to outputSqlScript, which writes
 * role, right and role-right inserts to standard output and formats booleans per database type
 * through getBoolean.
 */
package com.vmware.ssdc.backendbase.security;

import com.vmware.ssdc.backendbase.MessageKeys;
import com.vmware.ssdc.backendbase.interfaces.ObjectType;
import com.vmware.ssdc.util.S;

import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.annotation.adapters.HexBinaryAdapter;

/**
 * Utility class to generate SQL scripts for default roles and rights of a new system installation.
 */
public class RolesRightsRelationships {
    /**
     * Filled by init in the static block and returned as is by getDefaultRolesAndRights, so this
     * list and each role's rights list are shared and mutable for every caller.
     */
    private static List<RoleRights> defaultRoleAndRights;

    static {
        // Runs on class load, so the list is already populated before any static method can return
        // or print it.
        init();
    }

    // Note: DO NOT mix up this ID value with role type value in roles table
    public enum DefaultRoles {
        ADMIN(1, "System Administrator", "Built-in rights for administering this installation", 1, true),
        FULL_CONTROL(10, "Full Control", "Share, Change Owner,  Delete, Edit", 2, true),
        CHANGE(11, "Change", "Edit Properties, Read, Use", 2, true),
        READ(12, "Read", "Read, Use", 2, true),
        ORGANIZATION_ADMINISTRATOR(102, "Organization Administrator", "Built-in rights for administering an organization", 1, false),
        CATALOG_CREATOR(103, "Catalog Author", "Rights given to a user who creates and publishes new catalogs", 1, false),
        VAPP_OWNER(104, "vApp Author", "Rights given to a user who uses catalogs and creates vApps", 1, false),
        USER(105, "vApp User", "Rights given to a user who uses vApps created by others", 1, false),
        VIEW_ONLY(106, "Console Access Only", "Rights given to a user who can only view virtual machine state and properties and use the guest OS", 1, false);

        private final int id;
        private final String name;
        private final String description;
        private final int roleType;
        private final boolean isReadOnly;

        DefaultRoles(int id, String name, String description, int roleType, boolean isReadonly) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.roleType = roleType;
            this.isReadOnly = isReadonly;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public int getRoleType() {
            return roleType;
        }

        public boolean isReadOnly() {
            return isReadOnly;
        }
    }

    /**
     * Exposes its rights list directly; createRoleRight fills and sorts that list in place, so the
     * list follows the Right enum's declaration order.
     */
    public static class RoleRights {
        private final DefaultRoles role;
        private final List<Right> rights = new LinkedList<Right>();

        public RoleRights(DefaultRoles role) {
            this.role = role;
        }

        public List<Right> getRights() {
            return rights;
        }

        public DefaultRoles getRole() {
            return role;
        }
    }

    public static List<RoleRights> getDefaultRolesAndRights() {
        return defaultRoleAndRights;
    }

    /**
     * Output goes only to standard output; nothing is executed against a database here.
     */
    public static void generateInitializationScriptForRolesAndRights() {
        // Change the database type to generate different SQL
        // Currently Oracle and Postgres are supported
        DatabaseType databaseType = DatabaseType.ORACLE;
        outputSqlScript(defaultRoleAndRights, databaseType);
    }

    private enum DatabaseType {
        // SQL script generated for Postgres database
        POSTGRES,
        // SQL script generated for Oracle database
        ORACLE
    }

    /**
     * Writes three sections in order: roles in DefaultRoles declaration order, then rights in
     * Right declaration order, then role_right rows in the list order built by init (admin, org
     * admin, catalog author, vApp author, vApp user, console-only, full control, change, read).
     */
    private static void outputSqlScript(List<RoleRights> defaultRoleAndRights, DatabaseType databaseType) {
        System.out.println("-- Roles");
        String ROLE_INSERT_STATEMENT = "INSERT INTO role (role_id, name, description, role_type, is_readonly) VALUES (";
        for (DefaultRoles role : EnumSet.allOf(DefaultRoles.class)) {
            System.out.print(ROLE_INSERT_STATEMENT);
            System.out.print(role.getId() + ", '");
            System.out.print(role.getName() + "', '");
            System.out.print(role.getDescription() + "', ");
            System.out.print(role.getRoleType() + ", ");
            // For READ under ORACLE the full line is INSERT INTO role (...) VALUES (12, 'Read',
            // 'Read, Use', 2, 1); because getBoolean turns true into 1.
            System.out.println(getBoolean(role.isReadOnly(), databaseType) + ");");
        }
        System.out.println();
        System.out.println("-- Rights");
        String RIGHT_INSERT_STATEMENT = "INSERT INTO rights (right_id, name, description, category, is_readonly) VALUES (";
        for (Right right : EnumSet.allOf(Right.class)) {
            // SYSTEM_ADMINISTRATION, Base and Unknown get no row here, and the role_right loop
            // skips the same three rights, so no output line ever names them.
            if (right != Right.SYSTEM_ADMINISTRATION && right != Right.Base && right != Right.Unknown) {
                System.out.print(RIGHT_INSERT_STATEMENT);
                HexBinaryAdapter adapter = new HexBinaryAdapter();
                // The right's value bytes become an uppercase hex string. For example, bytes 0x0A
                // and 0xFF give 0AFF, which is written as hextoraw('0AFF') in the right_id column.
                String hexId = adapter.marshal(right.getValue().toBytes());
                System.out.print("hextoraw('" + hexId + "'), '");
                System.out.print(right.getName() + "', '");
                System.out.print(right.getDescription() + "', '");
                // A right with no object type goes to category System, UNDEFINED goes to General,
                // and any other type gets a localized name looked up with a key built from that
                // type.
                if (right.getObjectType() == null) {
                    System.out.print("System', ");
                } else if (right.getObjectType() == ObjectType.UNDEFINED) {
                    System.out.print("General', ");
                } else {
                    String messageKey = MessageKeys.CreateRightCategoryNameKey(right.getObjectType());
                    System.out.print(S.localize("com.vmware.ssdc.backend.messagebundle", messageKey) + "', ");
                }
                // Every right row is written with is_readonly true, in the database's own boolean
                // form.
                System.out.println(getBoolean(true, databaseType) + ");");
            }
        }
        System.out.println();
        System.out.println();
        System.out.println("-- Roles and Rights");
        String ROLE_RIGHT_INSERT_STATEMENT = "INSERT INTO role_right (role_id, right_id) VALUES (";
        for (RoleRights roleRights : defaultRoleAndRights) {
            DefaultRoles role = roleRights.getRole();
            for (Right right : roleRights.getRights()) {
                // The admin role keeps SYSTEM_ADMINISTRATION in its list, but this filter keeps it
                // out of the script.
                if (right != Right.SYSTEM_ADMINISTRATION && right != Right.Base && right != Right.Unknown) {
                    System.out.print(ROLE_RIGHT_INSERT_STATEMENT);
                    System.out.print(role.getId() + ", ");
                    System.out.println("hextoraw('" + new HexBinaryAdapter().marshal(right.getValue().toBytes()) + "'));");
                }
            }
        }

    }

    /**
     * Oracle gets 1 or 0, Postgres gets true or false. The return after the switch is required for
     * compilation and yields the Postgres form.
     */
    private static String getBoolean(boolean isTrue, DatabaseType databaseType) {
        switch (databaseType) {
        case ORACLE:
            return (isTrue ? "1" : "0");
        case POSTGRES:
            return (isTrue ? "true" : "false");
        }
        return (isTrue) ? "true" : "false";
    }

    /**
     * Admin gets every Right except Unknown and Base, and org admin also loses
     * SYSTEM_ADMINISTRATION. These two lists follow EnumSet order, which is the enum's declaration
     * order, without an explicit sort.
     */
    private static void init() {
        defaultRoleAndRights = new LinkedList<RoleRights>();

        // Role System Adminstrator gets all rights
        RoleRights adminRoleRights = new RoleRights(DefaultRoles.ADMIN);
        adminRoleRights.getRights().addAll(EnumSet.allOf(Right.class));
        // Unknown is a virtual right to indicate invalid data
        // Base is right representing the base feature
        adminRoleRights.getRights().remove(Right.Unknown);
        adminRoleRights.getRights().remove(Right.Base);
        defaultRoleAndRights.add(adminRoleRights);

        RoleRights orgAdminRoleRights = new RoleRights(DefaultRoles.ORGANIZATION_ADMINISTRATOR);
        orgAdminRoleRights.getRights().addAll(EnumSet.allOf(Right.class));
        orgAdminRoleRights.getRights().remove(Right.SYSTEM_ADMINISTRATION);
        orgAdminRoleRights.getRights().remove(Right.Unknown);
        orgAdminRoleRights.getRights().remove(Right.Base);
        defaultRoleAndRights.add(orgAdminRoleRights);

        // The tenant roles form a chain: vApp user adds to console-only, vApp author adds to vApp
        // user, and catalog author adds to vApp author. They are built bottom-up because each call
        // copies its base, which must already be complete.
        RoleRights viewOnlyRoleRights = RolesRightsRelationships.createRoleRight(DefaultRoles.VIEW_ONLY,
            Right.VAPP_USE_CONSOLE, Right.VAPP_MANAGE_VM_PASSWORD_SETTINGS);
        RoleRights roleRightUser = RolesRightsRelationships.createRoleRight(DefaultRoles.USER, viewOnlyRoleRights,
                Right.VAPP_EDIT,
                Right.VAPP_POWER_OPERATIONS,
                Right.VAPP_CLONE,
                Right.VAPP_DELETE,
                Right.VAPP_EDIT_VM_PROPERTIES,
                Right.VAPP_EDIT_VM_NETWORK,
                Right.VAPP_SHARING,
                Right.TEMPLATE_MEDIA_VIEW,
                Right.VAPP_TEMPLATE_INSTANTIATE,
                Right.DISK_VIEW
        );
        RoleRights vAppOwnerRoleRights = RolesRightsRelationships.createRoleRight(DefaultRoles.VAPP_OWNER, roleRightUser,
                Right.VAPP_COMPOSE,
                Right.VAPP_UPLOAD,
                Right.VAPP_DOWNLOAD,
                Right.VAPP_SHARING,
                Right.VAPP_EDIT_VM_MEMORY,
                Right.VAPP_EDIT_VM_CPU,
                Right.VAPP_EDIT_VM_HARDDISK,
                Right.CATALOG_VIEW,
                Right.TEMPLATE_MEDIA_CLONE,
                Right.CATALOG_ADD_VAPP_TEMPLATE,
                Right.DISK_CREATE,
                Right.DISK_EDIT,
                Right.DISK_DELETE
        );
        RoleRights catalogCreatorRoleRights = RolesRightsRelationships.createRoleRight(DefaultRoles.CATALOG_CREATOR, vAppOwnerRoleRights,
                Right.CATALOG_CREATE_DELETE,
                Right.CATALOG_EDIT,
                Right.CATALOG_PUBLISH,
                Right.CLSP_PUBLISH_SUBSCRIBE,
                Right.CATALOG_SHARING,
                Right.TEMPLATE_MEDIA_EDIT,
                Right.TEMPLATE_MEDIA_UPLOAD,
                Right.TEMPLATE_MEDIA_EXPORT,
                Right.TEMPLATE_MEDIA_CLONE
        );

        // Added top-down, so after admin and org admin the list, and therefore the role_right
        // output, runs from catalog author down to console-only.
        defaultRoleAndRights.add(catalogCreatorRoleRights);
        defaultRoleAndRights.add(vAppOwnerRoleRights);
        defaultRoleAndRights.add(roleRightUser);
        defaultRoleAndRights.add(viewOnlyRoleRights);

        // Standard roles
        RoleRights roleRightsRead = RolesRightsRelationships.createRoleRight(DefaultRoles.READ,
                Right.CATALOG_VIEW,
                Right.CATALOG_VIEW_PUBLISHED,
                Right.VAPP_USE_CONSOLE,
                Right.TEMPLATE_MEDIA_CLONE,
                Right.TEMPLATE_MEDIA_EXPORT,
                Right.VAPP_TEMPLATE_INSTANTIATE,
                Right.VAPP_CLONE,
                Right.TEMPLATE_MEDIA_VIEW
        );
        RoleRights roleRightsChange = RolesRightsRelationships.createRoleRight(DefaultRoles.CHANGE, roleRightsRead,
                Right.VAPP_EDIT,
                Right.VAPP_POWER_OPERATIONS,
                Right.VAPP_EDIT_VM_PROPERTIES,
                Right.VAPP_EDIT_VM_MEMORY,
                Right.VAPP_EDIT_VM_CPU,
                Right.VAPP_EDIT_VM_NETWORK,
                Right.VAPP_EDIT_VM_HARDDISK,
                Right.CATALOG_EDIT,
                Right.CATALOG_PUBLISH,
                Right.CLSP_PUBLISH_SUBSCRIBE,
                Right.CATALOG_ADD_VAPP_TEMPLATE,
                Right.TEMPLATE_MEDIA_UPLOAD,
                Right.TEMPLATE_MEDIA_EDIT
        );
        RoleRights roleRightsFullControl = RolesRightsRelationships.createRoleRight(DefaultRoles.FULL_CONTROL, roleRightsChange,
                Right.VAPP_SHARING,
                Right.VAPP_COMPOSE,
                Right.VAPP_UPLOAD,
                Right.VAPP_DOWNLOAD,
                Right.VAPP_DELETE,
                Right.VAPP_CHANGE_OWNER,
                Right.VAPP_MANAGE_VM_PASSWORD_SETTINGS,
                Right.CATALOG_SHARING,
                Right.CATALOG_CHANGE_OWNER,
                Right.TEMPLATE_MEDIA_EXPORT
        );
        defaultRoleAndRights.add(roleRightsFullControl);
        defaultRoleAndRights.add(roleRightsChange);
        defaultRoleAndRights.add(roleRightsRead);
    }

    /**
     * The role's own rights go in first, then each base right not already present is appended, and
     * the result is sorted. For example, catalog author lists TEMPLATE_MEDIA_CLONE, which vApp
     * author also has; the base copy is skipped, so the right appears once. Repeats inside the
     * varargs themselves are kept.
     */
    private static RoleRights createRoleRight(DefaultRoles role, RoleRights base, Right... rights) {
        RoleRights roleRights = RolesRightsRelationships.createRoleRight(role, rights);
        for (Right right : base.rights) {
            if (!roleRights.rights.contains(right)) {
                roleRights.getRights().add(right);
            }
        }
        Collections.sort(roleRights.rights);
        return roleRights;
    }

    /**
     * Adds the rights in the given order, then sorts them by enum ordinal, which is how Right
     * values compare.
     */
    private static RoleRights createRoleRight(DefaultRoles role, Right... rights) {
        RoleRights roleRights = new RoleRights(role);
        for (Right right : rights) {
            roleRights.getRights().add(right);
        }
        Collections.sort(roleRights.rights);
        return roleRights;
    }

}
