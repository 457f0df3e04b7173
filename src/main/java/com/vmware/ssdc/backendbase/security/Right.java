/*
 * Defines the fixed set of rights as enum constants. Each holds a BaseObjectId value, a display
 * name, a description, the ObjectType it applies to and a visibility flag, all stored unchanged by
 * the private constructor. getEnum and from resolve a constant through EnumUtil.fromValue.
 * createEntityRef turns a constant into an EntityRef whose id is the value's text, the form that
 * from reads back. Constants also implement GrantedAuthority, and getAuthority returns null.
 */
package com.vmware.ssdc.backendbase.security;

import com.vmware.ssdc.backendbase.interfaces.ObjectType;
import com.vmware.ssdc.util.EnumUtil;
import com.vmware.ssdc.util.IEnum;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.common.model.BaseObjectId;

import org.springframework.security.core.GrantedAuthority;

/**
 * Implements IEnum with BaseObjectId as its value type, so getValue below supplies the id that the
 * lookups in getEnum and from work against. It also implements GrantedAuthority, so a constant can
 * be placed among Spring Security authorities.
 */
public enum Right implements IEnum<BaseObjectId>, GrantedAuthority {
	//@formatter:off
    /*Right[<[right id]>, "Name", "Description"]*/
    Unknown( BaseObjectId.from("36cd7eab-0092-3118-91ac-04863a6acade"), "Unknown", "Unknown", null, false) ,
    Base( BaseObjectId.from("67e95bb6-844d-39e2-83a4-43b8c9e03744"), "The Base Right", "The Base Right", null, false),
    
    /**
     * Tied to ObjectType.UNDEFINED and hidden. With Unknown and Base it is one of exactly three
     * constants whose isVisible is false; every other right is visible.
     */
    SYSTEM_ADMINISTRATION(BaseObjectId.from("e0e313d7-c3a0-38d3-8367-415193ab2c81"),     "System: Administration",                 "System: Administration",                 ObjectType.UNDEFINED, false),
    
    /**
     * Every vApp right targets ObjectType.VAPP and repeats its name as its description.
     */
    VAPP_COMPOSE(         BaseObjectId.from("2dc8abec-2e0d-3789-a5f9-ce0453160b53"),     "vApp: Create / Reconfigure",             "vApp: Create / Reconfigure",             ObjectType.VAPP, true),
    VAPP_DELETE(          BaseObjectId.from("df05c07f-c537-3777-8d9b-a9cfe8d49014"),     "vApp: Delete",                           "vApp: Delete",                           ObjectType.VAPP, true),
    VAPP_EDIT(            BaseObjectId.from("c2a29357-1b2a-3f9d-9cd6-de3d525d49f3"),     "vApp: Edit Properties",                  "vApp: Edit Properties",                  ObjectType.VAPP, true),
    VAPP_POWER_OPERATIONS(BaseObjectId.from("580860cd-55bc-322d-ac39-4f9d8e3e1cd2"),     "vApp: Power Operations",                 "vApp: Power Operations",                 ObjectType.VAPP, true),
    VAPP_SHARING(         BaseObjectId.from("1222edb5-adb4-32c4-be70-0e88aef1f03b"),     "vApp: Sharing",                          "vApp: Sharing",                          ObjectType.VAPP, true),
    VAPP_CLONE(           BaseObjectId.from("4965b0e7-9ed8-371d-8b08-fc716d20bf4b"),     "vApp: Copy",                             "vApp: Copy",                             ObjectType.VAPP, true),
    VAPP_USE_CONSOLE(     BaseObjectId.from("0efcfea8-d79f-3556-8275-0ba6e18ce05b"),     "vApp: Use Console",                      "vApp: Use Console",                      ObjectType.VAPP, true),
    VAPP_CHANGE_OWNER(    BaseObjectId.from("8832800f-575f-3501-ad84-8e15f3898f11"),     "vApp: Change Owner",                     "vApp: Change Owner",                     ObjectType.VAPP, true),
    VAPP_SNAPSHOT_OPERATIONS(BaseObjectId.from("af90833f-5014-3fa5-b7f7-f2e653ec200b"),  "vApp: Snapshot Operations",              "vApp: Snapshot Operations",              ObjectType.VAPP, true),
    VAPP_UPLOAD (         BaseObjectId.from("ad2ca91e-9541-3869-a960-433e3f502a15"),     "vApp: Upload",                           "vApp: Upload",                           ObjectType.VAPP, true),
    VAPP_DOWNLOAD(        BaseObjectId.from("5ce247aa-6155-3478-97e0-2480ff8747d1"),     "vApp: Download",                         "vApp: Download",                         ObjectType.VAPP, true),
    VAPP_EDIT_VM_PROPERTIES(BaseObjectId.from("5250ab79-8f50-33f9-8af5-015cb39c380b"),   "vApp: Edit VM Properties",              "vApp: Edit VM Properties",               ObjectType.VAPP, true),
    VAPP_EDIT_VM_MEMORY(  BaseObjectId.from("c6c827dc-fc42-33a8-844f-8ab5a91f8a6c"),     "vApp: Edit VM Memory",                   "vApp: Edit VM Memory",                   ObjectType.VAPP, true),
    VAPP_EDIT_VM_CPU (    BaseObjectId.from("729a3828-8b63-31b2-88db-f56612a06722"),     "vApp: Edit VM CPU",                      "vApp: Edit VM CPU",                      ObjectType.VAPP, true),
    VAPP_EDIT_VM_NETWORK( BaseObjectId.from("f24fffde-f953-3976-9f2b-8b355b25881d"),     "vApp: Edit VM Network",                  "vApp: Edit VM Network",                  ObjectType.VAPP, true),
    VAPP_EDIT_VM_HARDDISK(BaseObjectId.from("cd02b5f8-c54a-334a-b782-5d31a1d77d85"),     "vApp: Edit VM Hard Disk",                "vApp: Edit VM Hard Disk",                ObjectType.VAPP, true),
    VAPP_MANAGE_VM_PASSWORD_SETTINGS(BaseObjectId.from("b2bb3262-8724-3775-ab39-f8713782c856"),"vApp: Manage VM Password Settings",   "vApp: Manage VM Password Settings",      ObjectType.VAPP, true),
    
    CATALOG_CREATE_DELETE(BaseObjectId.from("893b4d54-5677-3c89-a335-e10f96516e0c"),     "Catalog: Create / Delete a Catalog",     "Catalog: Create / Delete a Catalog",     ObjectType.CATALOG, true),
    CATALOG_EDIT         (BaseObjectId.from("9c449c77-f7d0-3944-bf13-e58abe1ca68c"),     "Catalog: Edit Properties",               "Catalog: Edit Properties",               ObjectType.CATALOG, true),
    CATALOG_ADD_VAPP_TEMPLATE(BaseObjectId.from("4886663f-ae31-37fc-9a70-3dbe2f24a8c5"),     "Catalog: Add vApp from My Cloud",        "Catalog: Add vApp from My Cloud",        ObjectType.CATALOG, true),
    /**
     * From here to CATALOG_VIEW_PUBLISHED the description differs from the name: getName gives the
     * short label, e.g. "Catalog: Publish", and getDescription gives the longer text, e.g.
     * "Catalog: Publish To Other Organizations".
     */
    CATALOG_PUBLISH      (BaseObjectId.from("e2b61554-7dbf-3f9d-919f-bc59f7564153"),     "Catalog: Publish",                       "Catalog: Publish To Other Organizations",ObjectType.CATALOG, true),
    CATALOG_SHARING      (BaseObjectId.from("79b736fb-1cb8-3e25-8ce4-b2c33b66909c"),     "Catalog: Sharing",                       "Catalog: Sharing To Users / Groups in the Current Organization",ObjectType.CATALOG, true),
    CATALOG_VIEW         (BaseObjectId.from("fa4ce8f8-c640-3b65-8fa5-a863b56c3d51"),     "Catalog: View Private and Shared Catalogs", "Catalog: View Private and Shared Catalogs within Current Organization", ObjectType.CATALOG, true),
    CATALOG_VIEW_PUBLISHED(BaseObjectId.from("f01671e6-dfad-379d-b8e2-0d18e37ce993"),     "Catalog: View Published Catalogs",       "Catalog: View Shared Catalogs from Other Organizations", ObjectType.CATALOG, true),
    CATALOG_CHANGE_OWNER(BaseObjectId.from ("39ec03d4-440d-32cf-8507-f01acd822540"),     "Catalog: Change Owner",                  "Catalog: Change Owner",                  ObjectType.CATALOG, true),

    /**
     * Its id differs from CATALOG_PUBLISH's only in the last two hex digits. Edits to either id
     * must keep the two values apart, since getEnum and from resolve a constant by its value.
     */
    CLSP_PUBLISH_SUBSCRIBE(BaseObjectId.from("e2b61554-7dbf-3f9d-919f-bc59f7564100"),    "Catalog: VCSP Publish Subscribe",        "Catalog: VCSP Publish Subscribe",        ObjectType.CATALOG, true),

    /**
     * Template and media rights, including VAPP_TEMPLATE_INSTANTIATE, attach to
     * ObjectType.CATALOG_ITEM rather than CATALOG.
     */
    TEMPLATE_MEDIA_EDIT  (BaseObjectId.from("3eedbfb4-c4a3-373d-b4b5-d76ca363ab50"),     "vApp Template / Media: Edit",            "vApp Template / Media: Edit",            ObjectType.CATALOG_ITEM, true),
    TEMPLATE_MEDIA_UPLOAD(BaseObjectId.from("86006d64-9326-3b60-9cbb-d4e511233cc8"),     "vApp Template / Media: Create / Upload",              "vApp Template / Media: Create / Upload", ObjectType.CATALOG_ITEM, true),
    TEMPLATE_MEDIA_EXPORT(BaseObjectId.from("82f79ccf-3039-3436-aa99-06f1911f04eb"),     "vApp Template: Download",                "vApp Template: Download",                ObjectType.CATALOG_ITEM, true),
    TEMPLATE_MEDIA_CLONE (BaseObjectId.from("444def42-24a8-33b5-a780-13af93b52fac"),     "vApp Template / Media: Copy",           "vApp Template / Media: Copy",           ObjectType.CATALOG_ITEM, true),
    TEMPLATE_MEDIA_VIEW  (BaseObjectId.from("1aa46727-6192-365d-b571-5ce51beb3b48"),     "vApp Template / Media: View",            "vApp Template / Media: View",            ObjectType.CATALOG_ITEM, true),
    VAPP_TEMPLATE_INSTANTIATE(BaseObjectId.from("ab08b301-7f06-33a6-8f0c-eb8bdaa782d6"), "vApp Template: Add to My Cloud",         "vApp Template: Add to My Cloud",         ObjectType.CATALOG_ITEM, true),
    
    ORG_EDIT(                BaseObjectId.from("a9bb4826-fd63-3df8-b604-119748cc4878"),  "Organization: Edit Properties",          "Organization: Edit Properties",          ObjectType.ORGANIZATION, true),
    ORG_EDIT_SMTP(           BaseObjectId.from("ffa60ee8-2dd0-37dc-bc3e-17fbc5bdd1ce"),  "Organization: Edit SMTP Settings",         "Organization: Edit SMTP Settings",       ObjectType.ORGANIZATION, true),
    ORG_EDIT_QUOTAS_POLICY(  BaseObjectId.from("b065a1c4-4ba4-36b3-8a2b-2e5f2b05abd6"),  "Organization: Edit Quotas Policy",          "Organization: Edit Quotas Policy",       ObjectType.ORGANIZATION, true),
    ORG_VIEW(                BaseObjectId.from("30a64c60-c5cc-3b4f-a321-5e6f2bca02c2"),  "Organization: View",                       "Organization: View",                     ObjectType.ORGANIZATION, true),
    /**
     * The organization network rights stay under ObjectType.ORGANIZATION, while ORG_VDC_VIEW below
     * uses ORG_VDC and the vDC network rights at the end use LOGICAL_NETWORK.
     */
    ORG_NETWORK_EDIT(        BaseObjectId.from("6cb3596a-15eb-3c2f-a657-5f14f2039719"),  "Organization Network: Edit Properties",   "Organization Network: Edit Properties",  ObjectType.ORGANIZATION, true),
    ORG_NETWORK_VIEW(        BaseObjectId.from("194c71a1-3d68-3156-b789-6a6384028b78"),  "Organization Network: View",             "Organization Network: View",             ObjectType.ORGANIZATION, true),
    ORG_EDIT_LEASES_POLICY(  BaseObjectId.from("39946bab-445e-3dfd-8fbe-e9afd2e52971"),  "Organization: Edit Leases Policy",          "Organization: Edit Leases Policy",       ObjectType.ORGANIZATION, true),
    ORG_EDIT_PASSWORD_POLICY(BaseObjectId.from("c666dbd5-559f-3567-8a3a-ba5938a24c12"),  "Organization: Edit Password Policy",         "Organization: Edit Password Policy",     ObjectType.ORGANIZATION, true),
    ORG_EDIT_FEDERATION_SETTINGS(BaseObjectId.from("60d60d89-6839-3fa7-a24e-cf5bb67cd3ff"), "Organization: Edit Federation Settings","Organization: Edit Federation Settings",ObjectType.ORGANIZATION, true),
    ORG_VDC_VIEW(            BaseObjectId.from("f66d8e79-b584-3d79-a501-d71aaa2ebbf9"),  "Organization vDC: View",                  "Organization vDC: View",                 ObjectType.ORG_VDC, true),

    /**
     * A single right covers viewing both groups and users, filed under ObjectType.USER.
     */
    GROUP_USER_VIEW(         BaseObjectId.from("5e579955-fe9d-3f0b-bc6b-a3da4db328f1"),  "Group / User: View",  "Group / User: View",         ObjectType.USER, true),
    
    /**
     * General rights use ObjectType.UNDEFINED like SYSTEM_ADMINISTRATION, but unlike it they are
     * visible.
     */
    GENERAL_NOTIFICATION(  BaseObjectId.from("68e7ea03-e095-323c-aafd-6f29be6d3997"),    "General: Send Notification",   "General: Send Notification",   ObjectType.UNDEFINED, true),
    GENERAL_ADMINISTRATOR_CONTROL( BaseObjectId.from("2cd2d9d7-262c-34f8-8bee-fd92f422cc2c"), "General: Administrator Control","General: Administrator Control", ObjectType.UNDEFINED, true),
    GENERAL_ADMINISTRATOR_VIEW( BaseObjectId.from("0b8c8cd2-5af9-32ad-a0bd-dc356503a552"),  "General: Administrator View",   "General: Administrator View",   ObjectType.UNDEFINED, true),

    /**
     * DISK_CREATE is filed under ObjectType.ORG_VDC while the other four disk rights use DISK. Any
     * grouping by getObjectType therefore places it with the vDC rights.
     */
    DISK_CREATE(        BaseObjectId.from("438e45e9-9389-3e29-9073-638b36921a2a"),  "Disk: Create",          "Disk: Create",          ObjectType.ORG_VDC, true),
    DISK_DELETE(        BaseObjectId.from("1e5ad20d-1023-34d1-b073-1ea30bce3854"),  "Disk: Delete",          "Disk: Delete",          ObjectType.DISK, true),
    DISK_EDIT(          BaseObjectId.from("7bbee458-b3c5-3252-ba5a-b1781b1c7b92"),  "Disk: Edit Properties", "Disk: Edit Properties", ObjectType.DISK, true),
    DISK_VIEW(          BaseObjectId.from("fd036ae5-b78b-3c9f-8f28-a7f6b33d0d92"),  "Disk: View Properties", "Disk: View Properties", ObjectType.DISK, true),
    DISK_CHANGE_OWNER(  BaseObjectId.from("5ddb661d-caf0-3680-9a74-59d4b06137f3"),  "Disk: Change Owner",   "Disk: Change Owner",    ObjectType.DISK, true),

    /**
     * The only right on ObjectType.VDC_STORAGE_CLASS.
     */
    VDC_STORAGE_PROFILE_SETDEFAULT(BaseObjectId.from ("3379f74c-9961-3007-8547-981fcd080d52"),"Organization vDC Storage Profile: Set Default","Organization vDC Storage Profile: Set Default",ObjectType.VDC_STORAGE_CLASS, true),

    /**
     * Gateway services use ObjectType.GATEWAY, and the two vDC network rights below use
     * LOGICAL_NETWORK.
     */
    ORG_VDC_CONFIGURE_GATEWAY_SERVICES  ( BaseObjectId.from ("b080bb50-cff1-3258-9683-842d34255a95"), "Organization vDC Gateway: Configure Services", "Organization vDC Gateway: Configure Services", ObjectType.GATEWAY, true),
    ORG_VDC_NETWORK_EDIT                ( BaseObjectId.from ("b0cfe989-521b-3d7f-9bc2-f23c74a99633"), "Organization vDC Network: Edit Properties" , "Organization vDC Network: Edit Properties" , ObjectType.LOGICAL_NETWORK, true),
    ORG_VDC_NETWORK_VIEW                ( BaseObjectId.from ("2c8d98ef-4acc-3be4-9214-fcb9682b7a19"), "Organization vDC Network: View"                 , "Organization vDC Network: View"                , ObjectType.LOGICAL_NETWORK, true),
    /**
     * The lone semicolon ends the constant list, so a new right can be appended above it with a
     * trailing comma, as every row already has.
     */
    ;//@formatter:on

    /**
     * Resolves a right from an int key through EnumUtil.fromValue; from below is the path that
     * passes a BaseObjectId.
     */
    public static Right getEnum(int value) {
        return EnumUtil.fromValue(Right.class, value);
    }

    /**
     * The reference id is the id of the right's value, as createEntityRef gives it. A null
     * reference throws NullPointerException.
     */
    public static Right  from(EntityRef rightRef) {
        // BaseObjectId.from rebuilds the id from the reference's string, the text createEntityRef
        // writes through value.toString(), and EnumUtil.fromValue then resolves it to a constant.
        return EnumUtil.fromValue(Right.class, BaseObjectId.from(rightRef.getId()));
    }

    /**
     * Fixed per constant; this is the id that createEntityRef turns into text.
     */
    private final BaseObjectId value;
    /**
     * Display label, separate from Enum.name(): for VAPP_COMPOSE, name() gives "VAPP_COMPOSE"
     * while getName gives "vApp: Create / Reconfigure".
     */
    private final String name;
    private final String description;
    private final ObjectType objectType;
    /**
     * False only for Unknown, Base and SYSTEM_ADMINISTRATION.
     */
    private final boolean isVisible;

    /**
     * Stores the arguments as given, with no checks. Enum constructors run once per constant when
     * the class is initialized.
     */
    private Right(BaseObjectId value, String name, String description, ObjectType objectType, boolean isVisible) {
        this.value = value;
        this.name = name;
        this.description = description;
        this.objectType = objectType;
        this.isVisible = isVisible;
    }

    /**
     * Required by IEnum; returns the BaseObjectId, not the ordinal.
     */
    @Override
    public BaseObjectId getValue() {
        return value;
    }

    /**
     * createEntityRef also uses this label as the reference's name.
     */
    public String getName() {
        return name;
    }

    /**
     * Callers switching on the result must handle null for Unknown and Base, since a switch on a
     * null enum throws NullPointerException.
     */
    public ObjectType getObjectType() {
        return objectType;
    }

    public boolean isVisible() {
        return isVisible;
    }

    /**
     * Equals getName for every right except the four catalog rights from CATALOG_PUBLISH to
     * CATALOG_VIEW_PUBLISHED.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Returns null for every constant, which under the GrantedAuthority contract marks an
     * authority that has no String form.
     */
    @Override
    public String getAuthority() {
        return null;
    }

    /**
     * The reference carries the display name, not name(), so for VAPP_DELETE it reads "vApp:
     * Delete". from uses only its id.
     */
    public EntityRef createEntityRef() {
        return new EntityRef(value.toString(), "com.vmware.vcloud.entity.right", name);
    }
}
