/*
 * Maps each permitted action to a numeric id, a hyphenated name, the object types it applies to
 * and the rights that grant it. From that table the code answers two questions: which operations a
 * set of rights allows, and which operation a name denotes. All constants are constructed before
 * the static block runs; that block then walks values() and builds an unmodifiable map from each
 * right's id to the operations that list that right. The three right-based lookups chain into one
 * another: Rights objects become EntityRefs, refs become BaseObjectIds, and the ids are looked up
 * in that map. Name lookup fills a lower-cased cache once, under a lock, on its first call.
 */
package com.vmware.ssdc.backendbase.security;

import com.vmware.ssdc.backendbase.interfaces.ObjectType;
import com.vmware.ssdc.util.Sets;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.Rights;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.springframework.security.core.GrantedAuthority;

/**
   Defines various operations that can be performed on resources in the vCloud system.  Each operation
   is linked with a resource of a particular type, and also with one or more
   fine-grained rights representing the client privileges required in order to perform the operation.
 **/
public enum Operation implements GrantedAuthority {
   /**
    * With one ObjectType and one Right, a constant uses the narrowest constructor, which wraps
    * both values into one-element arrays. Every constant below uses one of the four constructor
    * shapes, and all four end in the same stored form: a Set of object types and an array of
    * rights.
    */
   VAPP_VIEW                            (10019, "vapp-view", ObjectType.VAPP, Right.Base),

   /**
    * The only object type here is ObjectType.UNDEFINED. So operatesOnObjectType(ObjectType.VAPP)
    * returns false for VAPP_CREATE, while it returns true for VAPP_VIEW above.
    */
   VAPP_CREATE                          (10001, "vapp-create", ObjectType.UNDEFINED, Right.VAPP_COMPOSE),
   /**
    * Right.VAPP_DELETE also grants VAPP_VM_DELETE further down. A caller holding that right gets
    * both operations back from getOperationsForRightIds, because the reverse map groups every
    * constant that names the right.
    */
   VAPP_DELETE                          (10003, "vapp-delete", ObjectType.VAPP, Right.VAPP_DELETE),
   VAPP_EDIT                            (10004, "vapp-edit", ObjectType.VAPP, Right.VAPP_EDIT),
   /**
    * Shares Right.VAPP_EDIT with VAPP_EDIT. In the reverse map, the set under that right's id
    * therefore holds both constants, along with VAPP_VM_EDIT, VAPP_VM_HW_UPGRADE and the other
    * entries that list VAPP_EDIT.
    */
   VAPP_RENEW                           (10005, "vapp-renew", ObjectType.VAPP, Right.VAPP_EDIT),
   VAPP_OPEN_IN_VSPHERE_WEB_CLIENT      (10006, "vapp-open-in-vsphere-web-client", ObjectType.VAPP, Right.SYSTEM_ADMINISTRATION),
   /**
    * An array of two object types makes operatesOnObjectType true for both VAPP and CATALOG. The
    * single Right goes through the fourth constructor, which wraps it into a one-element array.
    */
   VAPP_CAPTURE_TO_CATALOG              (10015, "vapp-capture-to-catalog", new ObjectType[] {ObjectType.VAPP, ObjectType.CATALOG}, Right.CATALOG_ADD_VAPP_TEMPLATE),
   VAPP_SHARING                         (10016, "vapp-sharing", ObjectType.VAPP, Right.VAPP_SHARING),
   VAPP_CLONE                           (10017, "vapp-clone", ObjectType.VAPP, Right.VAPP_CLONE),
   /**
    * Two object types and Right.Base. Any caller whose right ids include Base's id receives this
    * operation, together with VAPP_VIEW and the other Base entries.
    */
   VAPP_CAPTURE_OVF                     (10018, "vapp-capture-ovf", new ObjectType[] {ObjectType.VAPP, ObjectType.TEMPLATE}, Right.Base),
   VAPP_ENTER_MAINTENANCE_MODE          (10022, "vapp-enter-maintenance-mode", ObjectType.VAPP, Right.SYSTEM_ADMINISTRATION),
   VAPP_EXIT_MAINTENANCE_MODE           (10023, "vapp-exit-maintenance-mode", ObjectType.VAPP, Right.SYSTEM_ADMINISTRATION),
   VAPP_CHANGE_OWNER                (10020, "vapp-change-owner", ObjectType.VAPP, Right.VAPP_CHANGE_OWNER),
   /**
    * Like VAPP_CREATE, this constant's only object type is ObjectType.UNDEFINED, so it matches no
    * concrete resource type in operatesOnObjectType.
    */
   VAPP_IMPORT                          (10021, "vapp-import", ObjectType.UNDEFINED, Right.SYSTEM_ADMINISTRATION),
   VAPP_UPLOAD                          (10024, "vapp-upload", ObjectType.VAPP, Right.VAPP_UPLOAD),
   VAPP_DOWNLOAD                        (10025, "vapp-download", ObjectType.VAPP, Right.VAPP_DOWNLOAD),

   VAPP_NETWORK_CREATE                  (10201, "vapp-network-create", ObjectType.VAPP, Right.VAPP_EDIT_VM_NETWORK),
   VAPP_NETWORK_DELETE                  (10202, "vapp-network-delete", new ObjectType[] {ObjectType.VAPP, ObjectType.LOGICAL_NETWORK},  Right.VAPP_EDIT_VM_NETWORK),
   /**
    * Two rights are listed. buildReverseMapping adds this constant under each right's id, so
    * holding either VAPP_EDIT_VM_NETWORK or Base is enough for getOperationsForRightIds to return
    * it. The rights are alternatives, not a conjunction.
    */
   VAPP_NETWORK_VIEW                    (10203, "vapp-network-view", new ObjectType[] {ObjectType.VAPP, ObjectType.LOGICAL_NETWORK}, new Right[] {Right.VAPP_EDIT_VM_NETWORK, Right.Base}),
   VAPP_NETWORK_EDIT                    (10204, "vapp-network-edit", new ObjectType[] {ObjectType.VAPP, ObjectType.LOGICAL_NETWORK},  Right.VAPP_EDIT_VM_NETWORK),
   VAPP_NETWORK_EDIT_LINK               (10205, "vapp-network-edit-link", new ObjectType[] {ObjectType.VAPP, ObjectType.LOGICAL_NETWORK}, Right.VAPP_EDIT_VM_NETWORK),
   VAPP_NETWORK_CONFIG_SERVICES         (10206, "vapp-network-config-svcs", new ObjectType[] {ObjectType.VAPP, ObjectType.LOGICAL_NETWORK}, Right.VAPP_EDIT_VM_NETWORK),
   VAPP_NETWORK_RESET_SERVICES          (10207, "vapp-network-reset-svcs", new ObjectType[] {ObjectType.VAPP, ObjectType.LOGICAL_NETWORK}, Right.VAPP_EDIT_VM_NETWORK),
   VAPP_IMPORT_INTO_EXISTING            (10208, "vapp-import-into-existing", ObjectType.VAPP, Right.SYSTEM_ADMINISTRATION),
   VAPP_NETWORK_CONFIGURE_STATIC_ROUTING    (10209, "vapp-network-configure-static-routing", new ObjectType[] {ObjectType.VAPP, ObjectType.LOGICAL_NETWORK}, Right.VAPP_EDIT_VM_NETWORK),
   VAPP_NETWORK_SYNC_SYSLOG_SETTINGS    (10210, "vapp-network-sync-syslog-settings", new ObjectType[] {ObjectType.VAPP, ObjectType.LOGICAL_NETWORK}, Right.VAPP_EDIT_VM_NETWORK),
   /**
    * Same right pattern as VAPP_NETWORK_VIEW: this operation is reachable through
    * VAPP_EDIT_VM_NETWORK or through Base alone.
    */
   VAPP_NETWORK_VIEW_SYSLOG_SETTINGS    (10211, "vapp-network-view-syslog-settings", new ObjectType[] {ObjectType.VAPP, ObjectType.LOGICAL_NETWORK}, new Right[] {Right.VAPP_EDIT_VM_NETWORK, Right.Base}),
   VAPP_NETWORK_NIOBE_VSM_BACKED        (10212, "vapp-network-niobe-vsm-backed", new ObjectType[] {ObjectType.VAPP, ObjectType.LOGICAL_NETWORK}, Right.VAPP_EDIT_VM_NETWORK),
   /**
    * Unlike the other vApp network entries, this one lists only LOGICAL_NETWORK.
    * operatesOnObjectType(ObjectType.VAPP) is false here.
    */
   VAPP_NETWORK_OPEN_IN_VSPHERE_WEB_CLIENT    (10213, "vapp-network-open-in-vsphere-web-client", ObjectType.LOGICAL_NETWORK, Right.SYSTEM_ADMINISTRATION),

   /**
    * The object type is VAPP, not VIRTUAL_MACHINE. A check against a VM's type returns false for
    * this operation but true for VAPP_VM_EDIT.
    */
   VAPP_VM_CREATE                       (10101, "vapp-vm-create", ObjectType.VAPP, Right.VAPP_COMPOSE),
   VAPP_VM_DELETE                       (10102, "vapp-vm-delete", ObjectType.VIRTUAL_MACHINE, Right.VAPP_DELETE),
   VAPP_VM_EDIT                         (10103, "vapp-vm-edit", ObjectType.VIRTUAL_MACHINE, Right.VAPP_EDIT),
   VAPP_VM_VIEW                         (10104, "vapp-vm-view", ObjectType.VIRTUAL_MACHINE, Right.Base),
   VAPP_VM_OPEN_IN_VSPHERE_WEB_CLIENT   (10105, "vapp-vm-open-in-vsphere-web-client", ObjectType.VIRTUAL_MACHINE, Right.SYSTEM_ADMINISTRATION),
   VAPP_SHADOW_VM_OPEN_IN_VSPHERE_WEB_CLIENT   (10106, "vapp-shadow-vm-open-in-vsphere-web-client", ObjectType.VIRTUAL_MACHINE, Right.SYSTEM_ADMINISTRATION),
   VAPP_VM_IMPORT_FROM_EXISTING_VC_VM (10107, "vapp-vm-import-from-existing-vc-vm", ObjectType.VIRTUAL_MACHINE, Right.SYSTEM_ADMINISTRATION),

   // Related to Virtual Hardware
   VAPP_VM_CD_INSERT                    (10117, "vapp-vm-cd-insert", ObjectType.VIRTUAL_MACHINE, Right.Base),
   VAPP_VM_CD_EJECT                     (10118, "vapp-vm-cd-eject", ObjectType.VIRTUAL_MACHINE, Right.Base),
   VAPP_VM_FLOPPY_INSERT                (10119, "vapp-vm-floppy-insert", ObjectType.VIRTUAL_MACHINE, Right.Base),
   VAPP_VM_FLOPPY_EJECT                 (10120, "vapp-vm-floppy-eject", ObjectType.VIRTUAL_MACHINE, Right.Base),
   VAPP_VM_TOOLS_INSTALL                (10121, "vapp-vm-tools-install", ObjectType.VIRTUAL_MACHINE, Right.Base),
   VAPP_VM_HW_UPGRADE                   (10121, "vapp-vm-hw-upgrade", ObjectType.VIRTUAL_MACHINE, Right.VAPP_EDIT),
   VAPP_VM_RDP_INFO_VIEW                (10122, "vapp-vm-rdp-info-view", ObjectType.VIRTUAL_MACHINE, Right.Base),

   /**
    * Each of the following hardware edits is keyed to its own narrow right. For example, holding
    * only VAPP_EDIT_VM_MEMORY yields VAPP_VM_MEMORY_EDIT but not VAPP_VM_CPU_EDIT.
    */
   VAPP_VM_PROPERTIES_EDIT              (10123, "vapp-vm-properties-edit", ObjectType.VIRTUAL_MACHINE, Right.VAPP_EDIT_VM_PROPERTIES),
   VAPP_VM_MEMORY_EDIT                  (10124, "vapp-vm-memory-edit", ObjectType.VIRTUAL_MACHINE, Right.VAPP_EDIT_VM_MEMORY),
   VAPP_VM_CPU_EDIT                     (10125, "vapp-vm-cpu-edit", ObjectType.VIRTUAL_MACHINE, Right.VAPP_EDIT_VM_CPU),
   /**
    * Shares VAPP_EDIT_VM_NETWORK with the vApp network group above. That right therefore unlocks
    * both the VM NIC edit and the vApp network operations.
    */
   VAPP_VM_NIC_EDIT                     (10126, "vapp-vm-nic-edit", ObjectType.VIRTUAL_MACHINE, Right.VAPP_EDIT_VM_NETWORK),
   VAPP_VM_HARDDISK_EDIT                (10127, "vapp-vm-harddisk-edit", ObjectType.VIRTUAL_MACHINE, Right.VAPP_EDIT_VM_HARDDISK),
   VAPP_VM_PASSWORD_SETTINGS_MANAGE     (10128, "vapp-vm-password-settings-manage", ObjectType.VIRTUAL_MACHINE, Right.VAPP_MANAGE_VM_PASSWORD_SETTINGS),
   VAPP_VM_PROPERTIES_VIEW              (10129, "vapp-vm-properties-view", ObjectType.VIRTUAL_MACHINE, Right.Base),
   VAPP_VM_NAME_DESCRIPTION_EDIT        (10130, "vapp-vm-name-description-edit", ObjectType.VIRTUAL_MACHINE, Right.VAPP_EDIT),
   VAPP_VM_ANSWER_PENDING_QUESTION      (10131, "vapp-vm-answer-pending-question", ObjectType.VIRTUAL_MACHINE, Right.VAPP_POWER_OPERATIONS),

   VAPP_VM_NETWORK_EDIT                 (10132, "vapp-vm-network-edit", ObjectType.VIRTUAL_MACHINE, Right.VAPP_EDIT_VM_NETWORK),


   // Related to Deploy/Undeploy
   VAPP_VM_DEPLOY                 (10112, "vapp-vm-deploy", new ObjectType[] {ObjectType.VAPP, ObjectType.VIRTUAL_MACHINE}, new Right [] {Right.VAPP_POWER_OPERATIONS}),
   VAPP_DEPLOY_FENCED                   (10007, "vapp-deploy-fenced", new ObjectType[] {ObjectType.VAPP, ObjectType.VIRTUAL_MACHINE}, Right.VAPP_POWER_OPERATIONS),
   VAPP_DEPLOY_NONFENCED                (10008, "vapp-deploy-nonfenced", new ObjectType[] {ObjectType.VAPP, ObjectType.VIRTUAL_MACHINE}, Right.VAPP_POWER_OPERATIONS),
   VAPP_VM_UNDEPLOY                     (10113, "vapp-vm-undeploy", new ObjectType[] {ObjectType.VAPP, ObjectType.VIRTUAL_MACHINE}, new Right[] {Right.VAPP_POWER_OPERATIONS}),
   /**
    * The power operations list both VAPP and VIRTUAL_MACHINE, so operatesOnObjectType accepts
    * either type for the same constant.
    */
   VAPP_VM_POWER_ON                     (10106, "vapp-vm-power-on", new ObjectType[] {ObjectType.VAPP, ObjectType.VIRTUAL_MACHINE}, Right.VAPP_POWER_OPERATIONS),
   VAPP_VM_POWER_OFF                    (10105, "vapp-vm-power-off", new ObjectType[] {ObjectType.VAPP, ObjectType.VIRTUAL_MACHINE}, Right.VAPP_POWER_OPERATIONS),
   VAPP_VM_POWER_RESET                  (10107, "vapp-vm-power-reset", new ObjectType[] {ObjectType.VAPP, ObjectType.VIRTUAL_MACHINE}, Right.VAPP_POWER_OPERATIONS),
   VAPP_VM_POWER_SUSPEND                (10108, "vapp-vm-power-suspend", new ObjectType[] {ObjectType.VAPP, ObjectType.VIRTUAL_MACHINE}, Right.VAPP_POWER_OPERATIONS),
   VAPP_VM_POWER_REBOOT                 (10109, "vapp-vm-power-reboot", new ObjectType[] {ObjectType.VAPP, ObjectType.VIRTUAL_MACHINE}, Right.VAPP_POWER_OPERATIONS),
   VAPP_VM_POWER_SHUTDOWN               (10110, "vapp-vm-power-shutdown", new ObjectType[] {ObjectType.VAPP, ObjectType.VIRTUAL_MACHINE}, Right.VAPP_POWER_OPERATIONS),
   VAPP_VM_DISCARD_SUSPEND              (10114, "vapp-vm-discard-suspend", new ObjectType[] {ObjectType.VAPP, ObjectType.VIRTUAL_MACHINE}, Right.VAPP_POWER_OPERATIONS),

   // Related to Copy/Move.
   VAPP_VM_COPY                         (10115, "vapp-vm-copy", new ObjectType[] {ObjectType.VAPP, ObjectType.VIRTUAL_MACHINE}, Right.VAPP_COMPOSE),
   VAPP_VM_MOVE                         (10116, "vapp-vm-move", new ObjectType[] {ObjectType.VAPP, ObjectType.VIRTUAL_MACHINE}, Right.VAPP_COMPOSE),

   VAPP_VM_CONSOLE_CTRL_ALT_DLT         (10117, "vapp-vm-console-ctrl-alt-dlt", ObjectType.VIRTUAL_MACHINE, Right.VAPP_USE_CONSOLE),

   /**
    * Disk attach and detach list VIRTUAL_MACHINE and DISK, so they match checks against either
    * object type.
    */
   VAPP_VM_DISK_ATTACH                  (10133, "vapp-vm-disk-attach", new ObjectType[] {ObjectType.VIRTUAL_MACHINE, ObjectType.DISK}, Right.VAPP_EDIT_VM_HARDDISK),
   VAPP_VM_DISK_DETACH                  (10134, "vapp-vm-disk-detach", new ObjectType[] {ObjectType.VIRTUAL_MACHINE, ObjectType.DISK}, Right.VAPP_EDIT_VM_HARDDISK),


   /**
    * A one-element ObjectType array goes through the array constructors and ends in the same
    * one-element set as passing ObjectType.VIRTUAL_MACHINE directly.
    */
   VAPP_VM_COMPLIANCE_RESULTS_VIEW      (10135, "vapp-vm-compliance-results-view", new ObjectType[] {ObjectType.VIRTUAL_MACHINE}, Right.SYSTEM_ADMINISTRATION),
   VAPP_VM_CHECK_COMPLIANCE            (10136, "vapp-vm-check-compliance", new ObjectType[] {ObjectType.VIRTUAL_MACHINE}, Right.SYSTEM_ADMINISTRATION),

   VAPP_VM_MIGRATE                      (10150, "vapp-vm-migrate", ObjectType.VIRTUAL_MACHINE, Right.SYSTEM_ADMINISTRATION),


   /**
    * Types are listed VIRTUAL_MACHINE first here but VAPP first elsewhere. operatesOnObjectType
    * only tests set membership, so the listing order has no effect.
    */
   VAPP_VM_CONSOLE_INTERACT             (10018, "vapp-vm-console-interact", new ObjectType[] {ObjectType.VIRTUAL_MACHINE, ObjectType.VAPP}, Right.VAPP_USE_CONSOLE),
   VAPP_VM_UNDEPLOY_FORCED              (10119, "vapp-vm-undeploy-forced", new ObjectType[] {ObjectType.VAPP, ObjectType.VIRTUAL_MACHINE}, Right.SYSTEM_ADMINISTRATION),
   VAPP_VM_DEPLOY_RECUSTOMIZE           (10112, "vapp-vm-deploy-recustomize", new ObjectType[] {ObjectType.VIRTUAL_MACHINE}, new Right[] {Right.VAPP_POWER_OPERATIONS}),



   VAPP_VM_RELOCATE                     (10120, "vapp-vm-relocate", new ObjectType[] {ObjectType.VIRTUAL_MACHINE}, Right.SYSTEM_ADMINISTRATION),
   VAPP_VM_CONSOLIDATE                  (10121, "vapp-vm-consolidate", new ObjectType[] {ObjectType.VIRTUAL_MACHINE}, Right.SYSTEM_ADMINISTRATION),
   VAPP_VM_SHADOW_VM_VIEW               (10122, "vapp-vm-shadow-vm-view", ObjectType.VIRTUAL_MACHINE, Right.SYSTEM_ADMINISTRATION),

   VAPP_VM_NESTED_HV_VIEW         (10140, "vapp-vm-nested-hv-view", ObjectType.VIRTUAL_MACHINE, Right.CATALOG_ADD_VAPP_TEMPLATE),
   VAPP_VM_NESTED_HV_EDIT         (10141, "vapp-vm-nested-hv-edit", ObjectType.VIRTUAL_MACHINE, Right.CATALOG_ADD_VAPP_TEMPLATE),


   /**
    * The snapshot operations share VAPP_SNAPSHOT_OPERATIONS. One right id returns all three from
    * getOperationsForRightIds.
    */
   VAPP_VM_SNAPSHOT_CREATE        (10142, "vapp-vm-snapshot-create", new ObjectType[] {ObjectType.VAPP, ObjectType.VIRTUAL_MACHINE}, Right.VAPP_SNAPSHOT_OPERATIONS),
   VAPP_VM_SNAPSHOT_REMOVE_ALL    (10143, "vapp-vm-snapshot-remove-all", new ObjectType[] {ObjectType.VAPP, ObjectType.VIRTUAL_MACHINE}, Right.VAPP_SNAPSHOT_OPERATIONS),
   VAPP_VM_SNAPSHOT_REVERT_TO_CURRENT   (10144, "vapp-vm-snapshot-revert-current", new ObjectType[] {ObjectType.VAPP, ObjectType.VIRTUAL_MACHINE}, Right.VAPP_SNAPSHOT_OPERATIONS),
   VAPP_VM_DEFAULT_STORAGE_PROFILE_EDIT (10150, "vapp-vm-storage-profile-edit", new ObjectType[] {ObjectType.VAPP, ObjectType.VIRTUAL_MACHINE}, Right.VAPP_EDIT_VM_PROPERTIES),

   // Related to Catalog
   CATALOG_CREATE             (20001, "catalog-create", ObjectType.CATALOG, Right.CATALOG_CREATE_DELETE),
   CATALOG_DELETE             (20002, "catalog-delete", ObjectType.CATALOG, Right.CATALOG_CREATE_DELETE),
   CATALOG_EDIT               (20003, "catalog-edit", ObjectType.CATALOG, Right.CATALOG_EDIT),

   /**
    * Two rights: CATALOG_ADD_VAPP_TEMPLATE or TEMPLATE_MEDIA_UPLOAD alone lets
    * getOperationsForRightIds include this constant.
    */
   CATALOG_ADD_VAPP_TEMPLATE  (20004, "catalog-add-vapp-template", ObjectType.CATALOG, new Right[] {Right.CATALOG_ADD_VAPP_TEMPLATE, Right.TEMPLATE_MEDIA_UPLOAD} ),
   /**
    * Reachable through TEMPLATE_MEDIA_UPLOAD or TEMPLATE_MEDIA_CLONE. MEDIA_DELETE, MEDIA_COPY and
    * MEDIA_MOVE list the same pair.
    */
   CATALOG_ADD_MEDIA          (20005, "catalog-add-media", ObjectType.CATALOG,  new Right[] {Right.TEMPLATE_MEDIA_UPLOAD, Right.TEMPLATE_MEDIA_CLONE}),

   CATALOG_PUBLISH            (20006, "catalog-publish", ObjectType.CATALOG, Right.CATALOG_PUBLISH),
   /**
    * The name string equals that of CATALOG_ADD_MEDIA. valueByName("catalog-add-media") therefore
    * returns CATALOG_ADD_MEDIA, which is declared earlier, and never this constant. Lookups by
    * right still reach this constant through TEMPLATE_MEDIA_UPLOAD.
    */
   CATALOG_UPLOAD_MEDIA             (20007, "catalog-add-media", ObjectType.CATALOG, Right.TEMPLATE_MEDIA_UPLOAD),
   CLSP_PUBLISH_SUBSCRIBE     (20006, "clsp-publish-subscribe", ObjectType.CATALOG, Right.CLSP_PUBLISH_SUBSCRIBE),
   CATALOG_SHARING            (20006, "catalog-sharing", ObjectType.CATALOG, Right.CATALOG_SHARING),
   CATALOG_VIEW               (20008, "catalog-view", ObjectType.CATALOG, Right.CATALOG_VIEW),
   CATALOG_VIEW_PUBLISHED     (20009, "catalog-view-published", ObjectType.CATALOG, Right.CATALOG_VIEW_PUBLISHED),

   CATALOG_CHANGE_OWNER       (20012, "catalog-change-owner", ObjectType.CATALOG, Right.CATALOG_CHANGE_OWNER),
   /**
    * Listed under TEMPLATE_MEDIA_UPLOAD and CATALOG_ADD_VAPP_TEMPLATE, so either right returns it.
    * VAPP_TEMPLATE_DELETE and VAPP_TEMPLATE_MOVE use the same pair.
    */
   CATALOG_ITEM_TEMPLATE_DELETE  (20013, "catalog-item-template-delete", ObjectType.CATALOG, new Right[] {Right.TEMPLATE_MEDIA_UPLOAD, Right.CATALOG_ADD_VAPP_TEMPLATE}),
   CATALOG_ITEM_MEDIA_DELETE     (20014, "catalog-item-media-delete", ObjectType.CATALOG, Right.TEMPLATE_MEDIA_UPLOAD),


   CATALOG_VAPP_SHADOW_VM_VIEW      (20015, "catalog-vapp-shadow-vm-view", ObjectType.CATALOG, Right.SYSTEM_ADMINISTRATION),

   CATALOG_SYNC                  (20016, "catalog-sync", ObjectType.CATALOG, Right.CATALOG_EDIT),

   // Related to vApp template
   VAPP_TEMPLATE_DELETE (30001, "vapp-template-delete", ObjectType.TEMPLATE, new Right[] {Right.TEMPLATE_MEDIA_UPLOAD, Right.CATALOG_ADD_VAPP_TEMPLATE}),
   VAPP_TEMPLATE_EDIT   (30002, "vapp-template-edit", ObjectType.TEMPLATE, Right.TEMPLATE_MEDIA_EDIT),
   VAPP_TEMPLATE_IMPORT (30003, "vapp-template-import", ObjectType.TEMPLATE, Right.SYSTEM_ADMINISTRATION),
   VAPP_TEMPLATE_EXPORT (30004, "vapp-template-export", ObjectType.TEMPLATE, Right.TEMPLATE_MEDIA_EXPORT),
   VAPP_TEMPLATE_CLONE  (30005, "vapp-template-clone", ObjectType.TEMPLATE, Right.TEMPLATE_MEDIA_CLONE),
   VAPP_TEMPLATE_VIEW   (30006, "vapp-template-view", ObjectType.TEMPLATE, Right.TEMPLATE_MEDIA_VIEW),

   VAPP_TEMPLATE_INSTANTIATE (30007, "vapp-template-instantiate", ObjectType.TEMPLATE, Right.VAPP_TEMPLATE_INSTANTIATE),
   VAPP_TEMPLATE_UPLOAD      (30008, "vapp-template-upload", ObjectType.TEMPLATE, Right.TEMPLATE_MEDIA_UPLOAD),
   VAPP_TEMPLATE_RESUME_UPLOAD   (30009, "vapp-template-resume-upload", ObjectType.TEMPLATE, Right.TEMPLATE_MEDIA_UPLOAD),

   VAPP_TEMPLATE_COPY      (30010, "vapp-template-copy", ObjectType.TEMPLATE, Right.TEMPLATE_MEDIA_CLONE),
   VAPP_TEMPLATE_MOVE      (30011, "vapp-template-move", ObjectType.TEMPLATE, new Right[] {Right.TEMPLATE_MEDIA_UPLOAD, Right.CATALOG_ADD_VAPP_TEMPLATE}),

   VAPP_TEMPLATE_CREATE    (30013, "vapp-template-create", ObjectType.TEMPLATE, Right.VAPP_TEMPLATE_INSTANTIATE),
   VAPP_TEMPLATE_RENEW  (30014, "vapp-template-renew", ObjectType.TEMPLATE, Right.TEMPLATE_MEDIA_EDIT),

   VAPP_TEMPLATE_ALLOW_CHANGE_CUSTOMIZE_ON_INSTANTIATE(30016, "vapp-template-allow-change-customize-on-instantiate", ObjectType.TEMPLATE, Right.TEMPLATE_MEDIA_EDIT),
   VAPP_TEMPLATE_OPEN_IN_VSPHERE_WEB_CLIENT (30017, "vapp-template-open-in-vsphere-web-client", ObjectType.TEMPLATE, Right.SYSTEM_ADMINISTRATION),
   VAPP_TEMPLATE_SYNC  (30018, "vapp-template-sync", ObjectType.TEMPLATE, Right.TEMPLATE_MEDIA_EDIT),
   // Related to media template
   MEDIA_DELETE      (40001, "media-delete", ObjectType.MEDIA, new Right[] {Right.TEMPLATE_MEDIA_UPLOAD, Right.TEMPLATE_MEDIA_CLONE}),
   MEDIA_EDIT        (40002, "media-edit", ObjectType.MEDIA, Right.TEMPLATE_MEDIA_EDIT),
   /**
    * MEDIA_UPLOAD is the only media entry that also lists ORG_VDC, so
    * operatesOnObjectType(ObjectType.ORG_VDC) is true for it alone among the media constants.
    */
   MEDIA_UPLOAD      (40003, "media-upload", new ObjectType[] {ObjectType.MEDIA, ObjectType.ORG_VDC}, Right.TEMPLATE_MEDIA_UPLOAD),
   MEDIA_VIEW        (40004, "media-view", ObjectType.MEDIA, Right.TEMPLATE_MEDIA_VIEW),
   MEDIA_COPY        (40005, "media-copy", ObjectType.MEDIA, new Right[] {Right.TEMPLATE_MEDIA_UPLOAD, Right.TEMPLATE_MEDIA_CLONE}),
   MEDIA_MOVE        (40006, "media-move", ObjectType.MEDIA, new Right[] {Right.TEMPLATE_MEDIA_UPLOAD, Right.TEMPLATE_MEDIA_CLONE}),
   MEDIA_IMPORT      (40007, "media-import", ObjectType.MEDIA, Right.SYSTEM_ADMINISTRATION),
   MEDIA_RESUME_UPLOAD (40008, "media-resume-upload", ObjectType.MEDIA, Right.TEMPLATE_MEDIA_UPLOAD),
   MEDIA_CREATE			(40009, "media-create", ObjectType.MEDIA, Right.TEMPLATE_MEDIA_UPLOAD),
   MEDIA_EXPORT          (40010, "media-export", ObjectType.MEDIA, Right.TEMPLATE_MEDIA_EXPORT),
   MEDIA_SYNC  (30018, "media-sync", ObjectType.MEDIA, Right.TEMPLATE_MEDIA_EDIT),

   // Related to Organizations
   ORGANIZATION_CREATE                            (50001, "org-create", ObjectType.ORGANIZATION, Right.SYSTEM_ADMINISTRATION),
   ORGANIZATION_DELETE                            (50002, "org-delete", ObjectType.ORGANIZATION, Right.SYSTEM_ADMINISTRATION),
   /**
    * ORGANIZATION_EDIT is keyed to ORG_EDIT, but ORGANIZATION_EDIT_NAME on the next line is keyed
    * to SYSTEM_ADMINISTRATION. Holding ORG_EDIT yields the first and not the second.
    */
   ORGANIZATION_EDIT                              (50003, "org-edit", ObjectType.ORGANIZATION, Right.ORG_EDIT),
   ORGANIZATION_EDIT_NAME                         (50003, "org-edit-name", ObjectType.ORGANIZATION, Right.SYSTEM_ADMINISTRATION),
   ORGANIZATION_EDIT_SMTP                         (50004, "org-edit-smtp", ObjectType.ORGANIZATION, Right.ORG_EDIT_SMTP),
   ORGANIZATION_EDIT_LDAP                         (50005, "org-edit-ldap", ObjectType.ORGANIZATION, Right.SYSTEM_ADMINISTRATION),
   ORGANIZATION_EDIT_QUOTAS_POLICY                (50006, "org-edit-quotas-policy", ObjectType.ORGANIZATION, Right.ORG_EDIT_QUOTAS_POLICY),
   ORGANIZATION_VIEW                              (50007, "org-view", ObjectType.ORGANIZATION, Right.ORG_VIEW),
   ORGANIZATION_ACTIVATE                          (50008, "org-activate", ObjectType.ORGANIZATION, Right.SYSTEM_ADMINISTRATION),
   ORGANIZATION_DEACTIVATE                        (50009, "org-deactivate", ObjectType.ORGANIZATION, Right.SYSTEM_ADMINISTRATION),
   ORGANIZATION_EDIT_LEASES_POLICY                (50010, "org-edit-leases-policy", ObjectType.ORGANIZATION, Right.ORG_EDIT_LEASES_POLICY),
   ORGANIZATION_EDIT_OPERATION_LIMITS             (50011, "org-edit-operation-limits", ObjectType.ORGANIZATION, Right.SYSTEM_ADMINISTRATION),
   ORGANIZATION_EDIT_PASSWORD_POLICY              (50016, "org-edit-password-policy", ObjectType.ORGANIZATION, Right.ORG_EDIT_PASSWORD_POLICY),
   ORGANIZATION_EDIT_FEDERATION_SETTINGS          (50017, "org-edit-federation-settings", ObjectType.ORGANIZATION, Right.ORG_EDIT_FEDERATION_SETTINGS),


   /**
    * Two object types, ORG_VDC and PROVIDER_VDC; a check against either returns true.
    */
   ORGANIZATION_VDC_CREATE                        (60001, "org-vdc-create", new ObjectType[] {ObjectType.ORG_VDC, ObjectType.PROVIDER_VDC}, Right.SYSTEM_ADMINISTRATION),
   ORGANIZATION_VDC_DELETE                        (60002, "org-vdc-delete", ObjectType.ORG_VDC, Right.SYSTEM_ADMINISTRATION),
   ORGANIZATION_VDC_EDIT                          (60003, "org-vdc-edit", ObjectType.ORG_VDC, Right.SYSTEM_ADMINISTRATION),
   /**
    * Lists ORGANIZATION as well as ORG_VDC, so a check made against an organization also matches
    * this view operation.
    */
   ORGANIZATION_VDC_VIEW                          (60004, "org-vdc-view", new ObjectType[] {ObjectType.ORGANIZATION, ObjectType.ORG_VDC}, Right.SYSTEM_ADMINISTRATION),

   ORGANIZATION_VDC_ENABLE                        (60005, "org-vdc-enable", ObjectType.ORG_VDC, Right.SYSTEM_ADMINISTRATION),
   ORGANIZATION_VDC_DISABLE                       (60006, "org-vdc-disable", ObjectType.ORG_VDC, Right.SYSTEM_ADMINISTRATION),
   ORGANIZATION_VDC_USER_VIEW                     (60007, "org-vdc-user-view", ObjectType.ORG_VDC, Right.ORG_VDC_VIEW),

   PROVIDER_VDC_CREATE                            (70001, "provider-vdc-create", ObjectType.PROVIDER_VDC, Right.SYSTEM_ADMINISTRATION),
   PROVIDER_VDC_DELETE                            (70002, "provider-vdc-delete", ObjectType.PROVIDER_VDC, Right.SYSTEM_ADMINISTRATION),
   PROVIDER_VDC_EDIT                              (70003, "provider-vdc-edit", ObjectType.PROVIDER_VDC, Right.SYSTEM_ADMINISTRATION),
   PROVIDER_VDC_VIEW                              (70004, "provider-vdc-view", ObjectType.PROVIDER_VDC, Right.SYSTEM_ADMINISTRATION),

   PROVIDER_VDC_ENABLE                            (70005, "provider-vdc-enable", ObjectType.PROVIDER_VDC, Right.SYSTEM_ADMINISTRATION),
   PROVIDER_VDC_DISABLE                           (70006, "provider-vdc-disable", ObjectType.PROVIDER_VDC, Right.SYSTEM_ADMINISTRATION),
   PROVIDER_VDC_RESOURCE_POOL_ADD                 (70007, "provider-vdc-resource-pool-add", ObjectType.PROVIDER_VDC, Right.SYSTEM_ADMINISTRATION),
   PROVIDER_VDC_MERGE                             (70008, "provider-vdc-merge", ObjectType.PROVIDER_VDC, Right.SYSTEM_ADMINISTRATION),
   PROVIDER_VDC_ENABLE_VXLAN                      (70009, "provider-vdc-enable-vxlan", ObjectType.PROVIDER_VDC, Right.SYSTEM_ADMINISTRATION),

   /**
    * Only ORGANIZATION is listed here, while the delete and edit entries that follow also list
    * LOGICAL_NETWORK.
    */
   ORGANIZATION_NETWORK_CREATE                    (80001, "org-network-create", ObjectType.ORGANIZATION, Right.SYSTEM_ADMINISTRATION),
   ORGANIZATION_NETWORK_DELETE                    (80002, "org-network-delete", new ObjectType[] {ObjectType.ORGANIZATION, ObjectType.LOGICAL_NETWORK}, Right.SYSTEM_ADMINISTRATION),
   ORGANIZATION_NETWORK_EDIT                      (80003, "org-network-edit", new ObjectType[] {ObjectType.ORGANIZATION, ObjectType.LOGICAL_NETWORK}, Right.ORG_NETWORK_EDIT),
   ORGANIZATION_NETWORK_VIEW                      (80004, "org-network-view", new ObjectType[] {ObjectType.ORGANIZATION, ObjectType.LOGICAL_NETWORK}, Right.ORG_NETWORK_VIEW),
   ORGANIZATION_NETWORK_CONFIG_SERVICES           (80005, "org-network-config-svcs", new ObjectType[] {ObjectType.ORGANIZATION, ObjectType.LOGICAL_NETWORK}, Right.ORG_NETWORK_EDIT),
   ORGANIZATION_NETWORK_RESET_SERVICES            (80006, "org-network-reset-svcs", new ObjectType[] {ObjectType.ORGANIZATION, ObjectType.LOGICAL_NETWORK}, Right.ORG_NETWORK_EDIT),
   ORGANIZATION_NETWORK_IPSEC_VPN_TUNNEL_ADD           (80007, "org-network-ipsec-vpn-tunnel-add", new ObjectType[] {ObjectType.ORGANIZATION, ObjectType.LOGICAL_NETWORK},Right.ORG_NETWORK_EDIT),
   ORGANIZATION_NETWORK_IPSEC_VPN_TUNNEL_ENABLE    (80008, "org-network-ipsec-vpn-tunnel-enable", new ObjectType[] {ObjectType.ORGANIZATION, ObjectType.LOGICAL_NETWORK},Right.ORG_NETWORK_EDIT),
   ORGANIZATION_NETWORK_CONFIGURE_STATIC_ROUTING    (80009, "org-network-configure-static-routing", new ObjectType[] {ObjectType.ORGANIZATION, ObjectType.LOGICAL_NETWORK},Right.ORG_NETWORK_EDIT),
   ORGANIZATION_NETWORK_SYNC_SYSLOG_SETTINGS        (80010, "org-network-sync-syslog-settings", new ObjectType[] {ObjectType.ORGANIZATION, ObjectType.LOGICAL_NETWORK},Right.ORG_NETWORK_EDIT),
   ORGANIZATION_NETWORK_VIEW_SYSLOG_SETTINGS         (80011, "org-network-view-syslog-settings", new ObjectType[] {ObjectType.ORGANIZATION, ObjectType.LOGICAL_NETWORK},Right.ORG_NETWORK_VIEW),
   ORGANIZATION_NETWORK_NIOBE_VSM_BACKED             (80012, "org-network-niobe-vsm-backed", new ObjectType[] {ObjectType.ORGANIZATION, ObjectType.LOGICAL_NETWORK},Right.ORG_NETWORK_EDIT),

   //Related to Gateway Operations
   GATEWAY_CREATE                                  (80013, "edgeGateway-create", ObjectType.GATEWAY, Right.SYSTEM_ADMINISTRATION),
   GATEWAY_DELETE                                  (80014, "edgeGateway-delete", ObjectType.GATEWAY, Right.SYSTEM_ADMINISTRATION),
   /**
    * The gateway service operations share ORG_VDC_CONFIGURE_GATEWAY_SERVICES, so that single right
    * id returns configure, redeploy, reapply, syslog sync and view together.
    */
   GATEWAY_CONFIGURE_SERVICES                       (80015, "edgeGateway-configure-services", ObjectType.GATEWAY, Right.ORG_VDC_CONFIGURE_GATEWAY_SERVICES),
   GATEWAY_UPDATE                                  (80017, "edgeGateway-update", ObjectType.GATEWAY, Right.SYSTEM_ADMINISTRATION),
   GATEWAY_UPDATE_PROPERTIES                        (80018, "edgeGateway-update-properties", ObjectType.GATEWAY, Right.SYSTEM_ADMINISTRATION),
   GATEWAY_UPGRADE                                 (80019, "edgeGateway-upgrade", ObjectType.GATEWAY, Right.SYSTEM_ADMINISTRATION),
   GATEWAY_REDEPLOY                              (80020, "edgeGateway-redeploy", ObjectType.GATEWAY, Right.ORG_VDC_CONFIGURE_GATEWAY_SERVICES),
   GATEWAY_REAPPLY_SERVICES                      (80021, "edgeGateway-reapply-services", ObjectType.GATEWAY, Right.ORG_VDC_CONFIGURE_GATEWAY_SERVICES),
   GATEWAY_SYNCHRONIZE_SYSLOG          (80022, "edgeGateway-synchronize-syslog", ObjectType.GATEWAY, Right.ORG_VDC_CONFIGURE_GATEWAY_SERVICES),
   GATEWAY_VIEW                  (80023, "edgeGateway-view", ObjectType.GATEWAY, Right.ORG_VDC_CONFIGURE_GATEWAY_SERVICES),
   //related to ORG VDC Network operations
   ORGANIZATION_VDC_NETWORK_CREATE                (80024, "organization-vdc-network-create", new ObjectType[] {ObjectType.ORGANIZATION, ObjectType.LOGICAL_NETWORK}, Right.ORG_VDC_NETWORK_EDIT),
   ORGANIZATION_VDC_NETWORK_EDIT                  (80025, "organization-vdc-network-edit", ObjectType.LOGICAL_NETWORK, Right.ORG_VDC_NETWORK_EDIT),
   ORGANIZATION_VDC_NETWORK_DELETE              (80026, "organization-vdc-network-delete", ObjectType.LOGICAL_NETWORK, Right.ORG_VDC_NETWORK_EDIT),
   ORGANIZATION_VDC_NETWORK_VIEW                  (80027, "organization-vdc-network-view", ObjectType.LOGICAL_NETWORK, Right.ORG_VDC_NETWORK_VIEW),
   ORGANIZATION_VDC_NETWORK_CONFIG_SERVICES       (80028, "organization-vdc-network-config-services", ObjectType.LOGICAL_NETWORK, Right.ORG_VDC_NETWORK_EDIT),
   /**
    * The name ends in "reset_services" with an underscore. valueByName ignores case only, so the
    * lookup string must use the underscore as well.
    */
   ORGANIZATION_VDC_NETWORK_RESET_SERVICES        (80029, "organization-vdc-network-reset_services", ObjectType.LOGICAL_NETWORK, Right.ORG_VDC_NETWORK_EDIT),
   /**
    * A one-element Right array holding Base; grouped under Base exactly as a lone Right.Base would
    * be.
    */
   ORGANIZATION_VDC_NETWORK_SIMPLE_VIEW           (80030, "organization-vdc-network-simple-view", ObjectType.LOGICAL_NETWORK, new Right[] {Right.Base}),
   ORGANIZATION_VDC_NETWORK_OPEN_IN_VSPHERE_WEB_CLIENT (80031, "organization-vdc-network-open-in-vsphere-web-client", ObjectType.LOGICAL_NETWORK, Right.SYSTEM_ADMINISTRATION),

   /**
    * Creation lists ORGANIZATION, while most user operations list USER. The same split appears for
    * the import variants.
    */
   USER_CREATE                                    (90001, "user-create", ObjectType.ORGANIZATION, Right.GENERAL_ADMINISTRATOR_CONTROL),
   USER_DELETE                                    (90002, "user-delete", ObjectType.USER, Right.GENERAL_ADMINISTRATOR_CONTROL),
   USER_EDIT                                      (90003, "user-edit", ObjectType.USER, Right.GENERAL_ADMINISTRATOR_CONTROL),
   USER_ENABLE                                    (90004, "user-enable", ObjectType.USER, Right.GENERAL_ADMINISTRATOR_CONTROL),
   USER_DISABLE                                   (90005, "user-disable", ObjectType.USER, Right.GENERAL_ADMINISTRATOR_CONTROL),
   USER_IMPORT                                    (90006, "user-import", ObjectType.ORGANIZATION, Right.GENERAL_ADMINISTRATOR_CONTROL),
   /**
    * Two types, USER and ORGANIZATION, both granted by GROUP_USER_VIEW; GROUP_VIEW and ROLE_VIEW
    * follow the same pattern.
    */
   USER_VIEW                                      (90007, "user-view", new ObjectType[] {ObjectType.USER, ObjectType.ORGANIZATION}, Right.GROUP_USER_VIEW),
   USER_UNLOCK                                    (90008, "user-unlock", ObjectType.USER, Right.GENERAL_ADMINISTRATOR_CONTROL),
   USER_IMPORT_LDAP                               (90009, "user-import-ldap", ObjectType.ORGANIZATION, Right.GENERAL_ADMINISTRATOR_CONTROL),
   USER_IMPORT_SAML                               (90010, "user-import-saml", ObjectType.ORGANIZATION, Right.GENERAL_ADMINISTRATOR_CONTROL),

   GROUP_DELETE                                   (100002, "group-delete", ObjectType.GROUP, Right.GENERAL_ADMINISTRATOR_CONTROL),
   GROUP_EDIT                                     (100003, "group-edit", ObjectType.GROUP, Right.GENERAL_ADMINISTRATOR_CONTROL),
   GROUP_VIEW                                     (100004, "group-view", new ObjectType[] {ObjectType.GROUP, ObjectType.ORGANIZATION}, Right.GROUP_USER_VIEW),
   GROUP_IMPORT                                   (100005, "group-import", ObjectType.ORGANIZATION, Right.GENERAL_ADMINISTRATOR_CONTROL),
   GROUP_IMPORT_LDAP                              (100006, "group-import-ldap", ObjectType.ORGANIZATION, Right.GENERAL_ADMINISTRATOR_CONTROL),
   GROUP_IMPORT_SAML                              (100007, "group-import-saml", ObjectType.ORGANIZATION, Right.GENERAL_ADMINISTRATOR_CONTROL),

   /**
    * These general entries all list ORGANIZATION and each has its own right, so each right id maps
    * to exactly one of them among these three.
    */
   GENERAL_NOTIFICATION                            (110002, "general-notification", ObjectType.ORGANIZATION, Right.GENERAL_NOTIFICATION),
   GENERAL_ADMINISTRATOR_CONTROL                   (110003, "general-administrator-control", ObjectType.ORGANIZATION, Right.GENERAL_ADMINISTRATOR_CONTROL),
   GENERAL_ADMINISTRATOR_VIEW                      (110004, "general-administrator-view", ObjectType.ORGANIZATION, Right.GENERAL_ADMINISTRATOR_VIEW),

   ROLE_CREATE                                    (120001, "role-create", ObjectType.ROLE, Right.SYSTEM_ADMINISTRATION),
   ROLE_EDIT                                      (120002, "role-edit", ObjectType.ROLE, Right.SYSTEM_ADMINISTRATION),
   ROLE_DELETE                                    (120003, "role-delete", ObjectType.ROLE, Right.SYSTEM_ADMINISTRATION),
   ROLE_VIEW                                      (120004, "role-view", new ObjectType[] {ObjectType.ROLE, ObjectType.ORGANIZATION}, Right.GROUP_USER_VIEW),
   ROLE_COPY                                      (120005, "role-copy", ObjectType.ROLE, Right.SYSTEM_ADMINISTRATION),

   HOST_PREPARE                                   (130001, "host-prepare", ObjectType.HOST, Right.SYSTEM_ADMINISTRATION),
   HOST_UNPREPARE                                 (130002, "host-unprepare", ObjectType.HOST, Right.SYSTEM_ADMINISTRATION),
   HOST_VIEW                                      (130003, "host-view", ObjectType.HOST, Right.SYSTEM_ADMINISTRATION),
   HOST_ENABLE                                    (130004, "host-enable", ObjectType.HOST, Right.SYSTEM_ADMINISTRATION),
   HOST_DISABLE                                   (130005, "host-disable", ObjectType.HOST, Right.SYSTEM_ADMINISTRATION),
   HOST_UPGRADE                                   (130006, "host-upgrade", ObjectType.HOST, Right.SYSTEM_ADMINISTRATION),
   HOST_REPAIR                                    (130007, "host-repair", ObjectType.HOST, Right.SYSTEM_ADMINISTRATION),
   HOST_OPEN_IN_VSPHERE_WEB_CLIENT                (130008, "host-open-in-vsphere-web-client", ObjectType.HOST, Right.SYSTEM_ADMINISTRATION),

   HOST_MIGRATE_VMS                   (130009, "host-migrate-vms", ObjectType.HOST, Right.SYSTEM_ADMINISTRATION),

   /**
    * Keyed only to SYSTEM_ADMINISTRATION. Like every other constant, it is returned whenever that
    * right's id appears among the ids passed to getOperationsForRightIds.
    */
   SYS_ADMIN_ONLY                                   (150001, "system-administrator-only", ObjectType.ORGANIZATION, Right.SYSTEM_ADMINISTRATION),
   LICENSE_REPORT_VIEW                              (150002, "license-report-view", ObjectType.LICENSING_REPORT, Right.SYSTEM_ADMINISTRATION),

   /**
    * Job and task entries list both JOB and TASK. View, cancel and the activity log use Base,
    * while TASK_UPDATE needs SYSTEM_ADMINISTRATION.
    */
   ACTIVITY_LOG_VIEW                                (160001, "activity-log-view", new ObjectType[] {ObjectType.JOB, ObjectType.TASK}, Right.Base),

   TASK_VIEW                                        (160002, "task-view", new ObjectType[] {ObjectType.JOB, ObjectType.TASK}, Right.Base),
   TASK_CANCEL                                      (160003, "task-cancel", new ObjectType[] {ObjectType.JOB, ObjectType.TASK}, Right.Base),
   TASK_UPDATE                                      (160004, "task-update", new ObjectType[] {ObjectType.JOB, ObjectType.TASK}, Right.SYSTEM_ADMINISTRATION),

   DATASTORE_VIEW                                   (170001, "datastore-view", ObjectType.DATASTORE, Right.SYSTEM_ADMINISTRATION),
   DATASTORE_OPEN_IN_VSPHERE_WEB_CLIENT             (170002, "datastore-open-in-vsphere-web-client", ObjectType.DATASTORE, Right.SYSTEM_ADMINISTRATION),
   DATASTORE_EDIT                                   (170003, "datastore-edit", ObjectType.DATASTORE, Right.SYSTEM_ADMINISTRATION),
   DATASTORE_DELETE                                 (170003, "datastore-delete", ObjectType.DATASTORE, Right.SYSTEM_ADMINISTRATION),
   DATASTORE_ENABLE                                 (170004, "datastore-enable", ObjectType.DATASTORE, Right.SYSTEM_ADMINISTRATION),
   DATASTORE_DISABLE                                (170005, "datastore-disable", ObjectType.DATASTORE, Right.SYSTEM_ADMINISTRATION),

   RESOURCE_POOL_VIEW                               (200001, "resource-pool-view", ObjectType.RESOURCE_POOL, Right.SYSTEM_ADMINISTRATION),
   RESOURCE_POOL_OPEN_IN_VSPHERE_WEB_CLIENT         (200002, "resource-pool-open-in-vsphere-web-client", ObjectType.RESOURCE_POOL, Right.SYSTEM_ADMINISTRATION),

   RESOURCE_POOL_OPEN                               (200003, "resource-pool-open", ObjectType.RESOURCE_POOL, Right.SYSTEM_ADMINISTRATION),
   /**
    * Named for resource pools, but the object type is VIRTUAL_MACHINE, so
    * operatesOnObjectType(ObjectType.RESOURCE_POOL) is false for it.
    */
   RESOURCE_POOL_VM_VIEW                            (210001, "resource-pool-vm-view", ObjectType.VIRTUAL_MACHINE, Right.SYSTEM_ADMINISTRATION),

   CELL_CONFIG_VIEW                                 (220101, "cell-config-view", ObjectType.CELL, Right.SYSTEM_ADMINISTRATION),

   PROVIDER_NETWORK_CREATE               (230001, "provider-network-create", ObjectType.LOGICAL_NETWORK, Right.SYSTEM_ADMINISTRATION),
   PROVIDER_NETWORK_DELETE               (230002, "provider-network-delete", ObjectType.LOGICAL_NETWORK, Right.SYSTEM_ADMINISTRATION),
   PROVIDER_NETWORK_EDIT                 (230003, "provider-network-edit" , ObjectType.LOGICAL_NETWORK, Right.SYSTEM_ADMINISTRATION),
   PROVIDER_NETWORK_VIEW                 (230004, "provider-network-view" , ObjectType.LOGICAL_NETWORK, Right.SYSTEM_ADMINISTRATION),
   PROVIDER_NETWORK_OPEN_IN_VSPHERE_WEB_CLIENT  (230005, "provider-network-open-in-vsphere-web-client", ObjectType.LOGICAL_NETWORK, Right.SYSTEM_ADMINISTRATION),

   NETWORK_POOL_CREATE                         (180001, "network-pool-create", ObjectType.NETWORK_POOL, Right.SYSTEM_ADMINISTRATION),
   NETWORK_POOL_DELETE                         (180002, "network-pool-delete", ObjectType.NETWORK_POOL, Right.SYSTEM_ADMINISTRATION),
   NETWORK_POOL_VIEW                           (180003, "network-pool-view", ObjectType.NETWORK_POOL, Right.SYSTEM_ADMINISTRATION),
   NETWORK_POOL_EDIT                           (180004, "network-pool-edit", ObjectType.NETWORK_POOL, Right.SYSTEM_ADMINISTRATION),
   NETWORK_POOL_OPEN_IN_VSPHERE_WEB_CLIENT     (180005, "network-pool-open-in-vsphere-web-client", ObjectType.NETWORK_POOL, Right.SYSTEM_ADMINISTRATION),
   NETWORK_POOL_REPAIR                         (180006, "network-pool-repair", ObjectType.NETWORK_POOL, Right.SYSTEM_ADMINISTRATION),


   PORT_GROUP_OPEN_IN_VSPHERE_WEB_CLIENT  (190001, "port-group-open-in-vsphere-web-client", ObjectType.PORTGROUP, Right.SYSTEM_ADMINISTRATION),
   DV_SWITCH_OPEN_IN_VSPHERE_WEB_CLIENT   (200001, "dv-switch-open-in-vsphere-web-client", ObjectType.DVSWITCH, Right.SYSTEM_ADMINISTRATION),

   VCENTER_VIEW                     (240001, "vcenter-view", ObjectType.VIRTUAL_CENTER, Right.SYSTEM_ADMINISTRATION),
   VCENTER_ATTACH                   (240002, "vcenter-attach", ObjectType.VIRTUAL_CENTER, Right.SYSTEM_ADMINISTRATION),
   VCENTER_DETACH                   (240003, "vcenter-detach", ObjectType.VIRTUAL_CENTER, Right.SYSTEM_ADMINISTRATION),
   VCENTER_ENABLE                   (240004, "vcenter-enable", ObjectType.VIRTUAL_CENTER, Right.SYSTEM_ADMINISTRATION),
   VCENTER_DISABLE                  (240005, "vcenter-disable", ObjectType.VIRTUAL_CENTER, Right.SYSTEM_ADMINISTRATION),
   VCENTER_REFRESH                  (240006, "vcenter-refresh", ObjectType.VIRTUAL_CENTER, Right.SYSTEM_ADMINISTRATION),
   VCENTER_OPEN_IN_VSPHERE_WEB_CLIENT (240007, "vcenter-open-in-vsphere-web-client", ObjectType.VIRTUAL_CENTER, Right.SYSTEM_ADMINISTRATION),
   VCENTER_REFRESH_STORAGE_PROFILE (240008, "vcenter-refresh-storage-profile", ObjectType.VIRTUAL_CENTER, Right.SYSTEM_ADMINISTRATION),

   /**
    * Two types, VAPP and TEMPLATE, granted by GENERAL_ADMINISTRATOR_VIEW.
    */
   EXPIRED_ITEMS_VIEW               (250000, "expired-items-view", new ObjectType [] { ObjectType.VAPP, ObjectType.TEMPLATE }, Right.GENERAL_ADMINISTRATOR_VIEW),

   // Simple view operations
   CATALOG_SIMPLE_VIEW                         (260001, "catalog-simple-view", new ObjectType [] { ObjectType.CATALOG, ObjectType.ORGANIZATION}, new Right[] {Right.Base, Right.CATALOG_VIEW}),
   VAPP_TEMPLATE_SIMPLE_VIEW                   (260002, "vapp-template-simple-view", new ObjectType [] { ObjectType.CATALOG, ObjectType.TEMPLATE }, new Right[] {Right.Base}),
   MEDIA_SIMPLE_VIEW                           (260003, "media-simple-view", ObjectType.MEDIA, new Right[] {Right.Base}),
   /**
    * Four object types; operatesOnObjectType is true for CATALOG, TEMPLATE, MEDIA and
    * CATALOG_ITEM. CATALOG_VIEW or TEMPLATE_MEDIA_VIEW grants it.
    */
   CATALOG_ITEM_SIMPLE_VIEW                    (260014, "catalog-item-simple-view", new ObjectType [] {ObjectType.CATALOG, ObjectType.TEMPLATE, ObjectType.MEDIA, ObjectType.CATALOG_ITEM}, new Right[] {Right.CATALOG_VIEW, Right.TEMPLATE_MEDIA_VIEW }),

   ORGANIZATION_SIMPLE_VIEW               (260004, "org-simple-view", ObjectType.ORGANIZATION, new Right[] {Right.Base, Right.ORG_VIEW}),
   ORGANIZATION_VDC_SIMPLE_VIEW           (260005, "org-vdc-simple-view", new ObjectType [] {ObjectType.ORG_VDC, ObjectType.ORGANIZATION}, new Right[] {Right.Base, Right.ORG_VDC_VIEW}),
   USER_SIMPLE_VIEW                       (260006, "user-simple-view", new ObjectType [] {ObjectType.USER, ObjectType.ORGANIZATION}, new Right[] {Right.Base, Right.GROUP_USER_VIEW}),
   /**
    * Both user self-service entries use only Base, so any right set that contains Base's id
    * includes them.
    */
   USER_PREFERENCE_EDIT                   (2600013, "user-preference-edit", ObjectType.USER, new Right [] {Right.Base}),
   USER_PASSWORD_EDIT                     (2600014, "user-password-edit", ObjectType.USER, new Right [] {Right.Base}),

   GROUP_SIMPLE_VIEW                       (260007, "group-simple-view", new ObjectType [] {ObjectType.GROUP, ObjectType.ORGANIZATION}, new Right[] {Right.Base, Right.GROUP_USER_VIEW}),
   /**
    * Three alternative rights: Base, GENERAL_ADMINISTRATOR_CONTROL or GROUP_USER_VIEW.
    * buildReverseMapping adds this constant to three separate sets in the map.
    */
   ROLE_SIMPLE_VIEW                        (260008, "role-simple-view", ObjectType.ROLE, new Right[] {Right.Base, Right.GENERAL_ADMINISTRATOR_CONTROL, Right.GROUP_USER_VIEW}),
   ACTIVITY_LOG_SIMPLE_VIEW                (260009, "activity-log-simple-view", new ObjectType [] { ObjectType.JOB, ObjectType.TASK}, new Right[] {Right.Base}),
   PROVIDER_VDC_SIMPLE_VIEW                (260010, "provider-vdc-simple-view", ObjectType.PROVIDER_VDC, new Right[] {Right.SYSTEM_ADMINISTRATION}),
   ORGANIZATION_NETWORK_SIMPLE_VIEW        (260011, "org-network-simple-view", new ObjectType [] { ObjectType.ORGANIZATION , ObjectType.LOGICAL_NETWORK}, new Right[] {Right.Base}),
   /**
    * Granted by ORG_NETWORK_EDIT or SYSTEM_ADMINISTRATION, unlike PROVIDER_NETWORK_VIEW, which
    * needs SYSTEM_ADMINISTRATION alone.
    */
   PROVIDER_NETWORK_SIMPLE_VIEW            (260012, "provider-network-simple-view", ObjectType.LOGICAL_NETWORK , new Right[] {Right.ORG_NETWORK_EDIT, Right.SYSTEM_ADMINISTRATION}),
   /**
    * RIGHT_SIMPLE_VIEW and RIGHT_VIEW carry identical types and rights, so one right id returns
    * both together.
    */
   RIGHT_SIMPLE_VIEW                       (260013, "right-simple-view", ObjectType.RIGHT , new Right[] {Right.GROUP_USER_VIEW, Right.SYSTEM_ADMINISTRATION}),
   RIGHT_VIEW                              (260014, "right-view", ObjectType.RIGHT , new Right[] {Right.GROUP_USER_VIEW, Right.SYSTEM_ADMINISTRATION}),

   // Related to Provider VDC  resource pool Operations

   PROVIDER_VDC_RESOURCE_POOL_VIEW                                  (280000, "provider-vdc-resource-pool-view", ObjectType.PROVIDER_VDC_RESOURCE_POOL, Right.SYSTEM_ADMINISTRATION),
   PROVIDER_VDC_RESOURCE_POOL_ENABLE                                (280001, "provider-vdc-resource-pool-enable", ObjectType.PROVIDER_VDC_RESOURCE_POOL, Right.SYSTEM_ADMINISTRATION),
   PROVIDER_VDC_RESOURCE_POOL_DISABLE                               (280002, "provider-vdc-resource-pool-disable", ObjectType.PROVIDER_VDC_RESOURCE_POOL, Right.SYSTEM_ADMINISTRATION),
   PROVIDER_VDC_RESOURCE_POOL_DELETE                                (280003, "provider-vdc-resource-pool-delete", ObjectType.PROVIDER_VDC_RESOURCE_POOL, Right.SYSTEM_ADMINISTRATION),
   PROVIDER_VDC_RESOURCE_POOL_OPEN_IN_VSPHERE_WEB_CLIENT            (280004, "provider-vdc-resource-pool-open-in-vsphere-web-client", ObjectType.PROVIDER_VDC_RESOURCE_POOL, Right.SYSTEM_ADMINISTRATION),
   PROVIDER_VDC_RESOURCE_POOL_MIGRATE_VMS                           (280005, "provider-vdc-resource-pool-migrate-vms", ObjectType.PROVIDER_VDC_RESOURCE_POOL, Right.SYSTEM_ADMINISTRATION),
   PROVIDER_VDC_RESOURCE_POOL_OPEN                                  (280006, "provider-vdc-resource-pool-open", ObjectType.PROVIDER_VDC_RESOURCE_POOL, Right.SYSTEM_ADMINISTRATION),
   PROVIDER_VDC_RESOURCE_POOL_VM_LIST                               (280007, "provider-vdc-resource-pool-vm-list", ObjectType.PROVIDER_VDC_RESOURCE_POOL, Right.SYSTEM_ADMINISTRATION),

   // Related to Extension Extensibility Points
   TASK_EXTENSION_RESUME                     (290001, "task-extension-request-resume", ObjectType.TASK_EXTENSION_REQUEST, Right.SYSTEM_ADMINISTRATION),
   TASK_EXTENSION_ABORT                        (290002, "task-extension-request-abort", ObjectType.TASK_EXTENSION_REQUEST, Right.SYSTEM_ADMINISTRATION),
   TASK_EXTENSION_FAIL                         (290003, "task-extension-request-fail", ObjectType.TASK_EXTENSION_REQUEST, Right.SYSTEM_ADMINISTRATION),


   // Related to Disks
   DISK_CREATE                (300001, "disk-create", ObjectType.ORG_VDC, Right.DISK_CREATE),
   DISK_DELETE                (300002, "disk-delete", ObjectType.DISK, Right.DISK_DELETE),
   DISK_EDIT                  (300003, "disk-edit", ObjectType.DISK, Right.DISK_EDIT),
   DISK_VIEW                 (300004, "disk-view", ObjectType.DISK, Right.DISK_VIEW),
   DISK_CHANGE_OWNER          (300005, "disk-change-owner", ObjectType.DISK, Right.DISK_CHANGE_OWNER),

   STORAGE_CLASS_VIEW                               (310001, "storage-class-view", ObjectType.PROVIDER_VDC_STORAGE_CLASS, Right.SYSTEM_ADMINISTRATION),

   PROVIDER_VDC_STORAGE_CLASS_VIEW                  (311001, "pvdc-sclass-view", ObjectType.PROVIDER_VDC_STORAGE_CLASS, Right.SYSTEM_ADMINISTRATION),
   PROVIDER_VDC_STORAGE_CLASS_EDIT                  (311002, "pvdc-sclass-edit", ObjectType.PROVIDER_VDC_STORAGE_CLASS, Right.SYSTEM_ADMINISTRATION),
   PROVIDER_VDC_STORAGE_CLASS_ENABLE                (311003, "pvdc-sclass-enable", ObjectType.PROVIDER_VDC_STORAGE_CLASS, Right.SYSTEM_ADMINISTRATION),
   PROVIDER_VDC_STORAGE_CLASS_DISABLE               (311005, "pvdc-sclass-disable", ObjectType.PROVIDER_VDC_STORAGE_CLASS, Right.SYSTEM_ADMINISTRATION),
   PROVIDER_VDC_STORAGE_CLASS_REMOVE                (311007, "pvdc-sclass-remove", ObjectType.PROVIDER_VDC_STORAGE_CLASS, Right.SYSTEM_ADMINISTRATION),
   PROVIDER_VDC_STORAGE_PROFILE_OPEN_IN_VSPHERE_WEB_CLIENT (311009, "pvdc-sprofile-open-in-vsphere-web-client", ObjectType.PROVIDER_VDC_STORAGE_CLASS, Right.SYSTEM_ADMINISTRATION),

   /**
    * Three alternative rights: ORG_VDC_VIEW, CATALOG_CREATE_DELETE or TEMPLATE_MEDIA_CLONE. The
    * other storage class edits need SYSTEM_ADMINISTRATION, except set-as-default, which has its
    * own right.
    */
   ORG_VDC_STORAGE_CLASS_VIEW                       (311101, "org-vdc-sclass-view", ObjectType.VDC_STORAGE_CLASS, new Right[] {Right.ORG_VDC_VIEW, Right.CATALOG_CREATE_DELETE, Right.TEMPLATE_MEDIA_CLONE}),
   ORG_VDC_STORAGE_CLASS_EDIT                       (311102, "org-vdc-sclass-edit", ObjectType.VDC_STORAGE_CLASS, Right.SYSTEM_ADMINISTRATION),
   ORG_VDC_STORAGE_CLASS_ENABLE                     (311103, "org-vdc-sclass-enable", ObjectType.VDC_STORAGE_CLASS, Right.SYSTEM_ADMINISTRATION),
   ORG_VDC_STORAGE_CLASS_DISABLE                    (311105, "org-vdc-sclass-disable", ObjectType.VDC_STORAGE_CLASS, Right.SYSTEM_ADMINISTRATION),
   ORG_VDC_STORAGE_CLASS_SETASDEFAULT               (311106, "org-vdc-sclass-setasdefault", ObjectType.VDC_STORAGE_CLASS, Right.VDC_STORAGE_PROFILE_SETDEFAULT),
   ORG_VDC_STORAGE_CLASS_REMOVE                     (311107, "org-vdc-sclass-remove", ObjectType.VDC_STORAGE_CLASS, Right.SYSTEM_ADMINISTRATION),
   ORG_VDC_STORAGE_PROFILE_OPEN_IN_VSPHERE_WEB_CLIENT       (311109, "org-vdc-sprofile-open-in-vsphere-web-client", ObjectType.VDC_STORAGE_CLASS, Right.SYSTEM_ADMINISTRATION),

   ORG_VDC_RESOURCE_POOL_VIEW                       (311120, "org-vdc-resource-pool-view", ObjectType.ORG_VDC_RESOURCE_POOL, Right.SYSTEM_ADMINISTRATION),
   ORG_VDC_RESOURCE_POOL_OPEN_IN_VSPHERE_WEB_CLIENT (311121, "org-vdc-resource-pool-open-in-vsphere-web-client", ObjectType.ORG_VDC_RESOURCE_POOL, Right.SYSTEM_ADMINISTRATION),

   // Related to Service Extensions
   VCD_EXTENSION_VIEW               (320001, "vcd-extension-view", ObjectType.SERVICE_EXTENSION, Right.SYSTEM_ADMINISTRATION),
   VCD_EXTENSION_REGISTER           (320002, "vcd-extension-register", ObjectType.SERVICE_EXTENSION, Right.SYSTEM_ADMINISTRATION),
   VCD_EXTENSION_UNREGISTER         (320003, "vcd-extension-unregister", ObjectType.SERVICE_EXTENSION, Right.SYSTEM_ADMINISTRATION),

   VCD_EXTENSION_REFRESH_SERVICE_OFFERINGS   (320004, "vcd-extension-refresh-service-offerings", ObjectType.SERVICE_EXTENSION, Right.SYSTEM_ADMINISTRATION),

   /**
    * The service offering instance operations are granted by GENERAL_ADMINISTRATOR_VIEW for
    * viewing and by VAPP_EDIT for changes.
    */
   VCD_VDC_SERVICE_OFFERING_INSTANCE_VIEW  (320005, "vcd-vdc-service-offering-instance-view", ObjectType.VCD_SERVICE_OFFERING_INSTANCE, Right.GENERAL_ADMINISTRATOR_VIEW),
   VCD_VDC_SERVICE_OFFERING_INSTANCE_CREATE  (320006, "vcd-vdc-service-offering-instance-create", ObjectType.VCD_SERVICE_OFFERING_INSTANCE, Right.VAPP_EDIT),
   /**
    * The name starts with "vapp-vm-" although the constant starts with VCD_. valueByName goes only
    * by the string, so "vapp-vm-service-offering-instance-associate" is the key that finds it.
    */
   VCD_SERVICE_OFFERING_INSTANCE_ASSOCIATE  (320007, "vapp-vm-service-offering-instance-associate", ObjectType.VCD_SERVICE_OFFERING_INSTANCE, Right.VAPP_EDIT ),
   VCD_SERVICE_OFFERING_INSTANCE_DISASSOCIATE (320008, "vapp-vm-service-offering-instance-disassociate", ObjectType.VCD_SERVICE_OFFERING_INSTANCE, Right.VAPP_EDIT ),
   VCD_SERVICE_OFFERING_INSTANCE_EDIT (320009, "vcd-service-offering-instance-edit", ObjectType.VCD_SERVICE_OFFERING_INSTANCE, Right.VAPP_EDIT),
   VCD_SERVICE_OFFERING_INSTANCE_DELETE (320010, "vcd-service-offering-instance-delete", ObjectType.VCD_SERVICE_OFFERING_INSTANCE, Right.VAPP_EDIT),

   VCD_VDC_SERVICE_OFFERING_VIEW             (320011, "vcd-vdc-service-offering-view", ObjectType.VCD_SERVICE_OFFERING, Right.GENERAL_ADMINISTRATOR_VIEW),
   /**
    * Association and disassociation list SERVICE_EXTENSION, not VCD_SERVICE_OFFERING as the view
    * on the line above does.
    */
   VCD_VDC_SERVICE_OFFERING_ASSOCIATE     (320012, "vcd-vdc-service-offering-associate", ObjectType.SERVICE_EXTENSION , Right.SYSTEM_ADMINISTRATION),
   /**
    * The semicolon ends the constant list. All constants above are fully constructed, in
    * declaration order, before the static block below runs.
    */
   VCD_VDC_SERVICE_OFFERING_DISASSOCIATE     (320013, "vcd-vdc-service-offering-disassociate", ObjectType.SERVICE_EXTENSION , Right.SYSTEM_ADMINISTRATION);

   /**
    * Numeric id from the declaration. The lookups in this enum key on names and rights, not on
    * this value.
    */
   private int id;
   /**
    * Name string as written in the declaration. valueByName compares its lower-cased form, and
    * namesForOperations returns it unchanged.
    */
   private String name;
   /**
    * Types this operation applies to; operatesOnObjectType tests membership here.
    */
   private Set<ObjectType> objectTypes;
   /**
    * Alternative rights, any one of which grants the operation through the reverse map. Each
    * declaration passes a newly created array.
    */
   private Right[] rights;

   /**
    * Keys are the values returned by Right.getValue for each listed right. Values are the sets of
    * operations naming that right. Read by getOperationsForRightIds after class initialisation and
    * never modified afterwards.
    */
   private static final Map<BaseObjectId, Set<Operation>> rightOperationsMap;

   // Lower-cased operation names to operations, filled on the first valueByName() lookup.
   private static final Map<String, Operation> operationCache;

   static {
      // Built here and not in the constructor, because the reverse map needs every constant to
      // exist already. Iterating values() inside the static block sees the complete list.
      rightOperationsMap = buildReverseMapping();
      // Starts empty; valueByName uses the empty state as its signal to fill the map.
      operationCache = new HashMap<String, Operation>();
   }

   /**
    * Every other constructor delegates here, so all four input shapes end as a Set of types and a
    * Right array.
    */
   private Operation(int id, String name, ObjectType[] objectTypes, Right[] rights) {
      this.id = id;
      this.name = name;
      // The types are turned into a Set, which gives operatesOnObjectType a membership test and
      // makes repeated entries collapse.
      this.objectTypes = Sets.asSet(objectTypes);
      // Stores the given array reference; getRights returns that same array.
      this.rights = rights;
   }

   private Operation(int id, String name, ObjectType objectTypes, Right right) {
      // Wraps both single values, so VAPP_VIEW's Base right and VAPP type become one-element array
      // inputs for the main constructor.
      this(id, name, new ObjectType[] { objectTypes }, new Right[] { right });
   }

   private Operation(int id, String name, ObjectType objectTypes, Right[] rights) {
      // Wraps only the object type; used by constants such as CATALOG_ADD_MEDIA that list several
      // rights against one type.
      this(id, name, new ObjectType[] { objectTypes }, rights);
   }

   private Operation(int id, String name, ObjectType[] objectTypes, Right rights) {
      // Wraps only the right; used by constants such as VAPP_CAPTURE_TO_CATALOG that list several
      // types with one right.
      this(id, name, objectTypes, new Right[] { rights });
   }

   /**
    Gets the tenant displayable name associated with this operation.
    **/
   public String getName() {
      // The returned string is the key valueByName matches case-insensitively.
      return name;
   }

   public int getId() {
      return id;
   }

   /**
    Gets the object types this operation applies to.
    **/
   public Set<ObjectType> getObjectTypes() {
      return objectTypes;
   }

   /**
    Gets the rights on which access to this tenant operation should be keyed.
    **/
   public Right[] getRights() {
      // Returns the stored array itself; changing its elements would alter what callers see later,
      // but not the reverse map, which is built only once.
      return rights;
   }

   /**
    Determines whether this operation can be performed on resources of the indicated type.
    **/
   public boolean operatesOnObjectType(ObjectType objectTypeToCheck) {
      // Pure membership test: VAPP_VM_POWER_ON answers true for VAPP and for VIRTUAL_MACHINE, and
      // false for CATALOG.
      return objectTypes.contains(objectTypeToCheck);
   }

   /**
    Returns those tenant operations that would be allowed if an entity had the indicated rights.
    **/
   public static Set<Operation> getOperationsForRightIds(Collection<BaseObjectId> rightIds) {
      // A null collection returns the shared immutable empty set. The non-null path instead
      // returns a new HashSet, which callers can modify.
      if (rightIds == null)
         return Collections.emptySet();

      // A fresh set collects the results, so the sets stored in rightOperationsMap are never
      // handed out or altered.
      Set<Operation> result = new HashSet<Operation>();

      for (BaseObjectId rightId : rightIds) {
         // Ids with no operation return null from the map and contribute nothing. A collection of
         // only unknown ids yields an empty, mutable set.
         Set<Operation> allowedOperations = rightOperationsMap.get(rightId);
         if (allowedOperations != null) {
            // The results are a union: right ids for VAPP_EDIT and Base together return every
            // operation listing either right, and each operation appears at most once.
            result.addAll(allowedOperations);
         }
      }

      return result;
   }

   public static Set<Operation> getOperationsForRightRefs(Collection<EntityRef> rightRefs) {
      // Stays as the immutable empty set when rightRefs is null; otherwise it is replaced by the
      // result of the id lookup.
      Set<Operation> result = Collections.emptySet();
      if (rightRefs != null) {
         Collection<BaseObjectId> rightIds = new ArrayList<BaseObjectId>();
         for (EntityRef rightRef : rightRefs) {
            // Each ref's id string becomes a BaseObjectId so it can match the map keys. A null
            // element in rightRefs causes a NullPointerException on getId().
            rightIds.add(BaseObjectId.from(rightRef.getId()));
         }

         // Delegates the lookup, so null and unknown-id handling follow getOperationsForRightIds.
         result = getOperationsForRightIds(rightIds);
      }
      return result;
   }

   public static Set<Operation> getOperationsForRights(Collection<Rights> rights) {
      // Null input returns the immutable empty set, like getOperationsForRightRefs.
      Set<Operation> result = Collections.emptySet();
      if (rights != null) {
         Collection<EntityRef> entityRefs = new ArrayList<EntityRef>();
         for (Rights right : rights) {
            // Each Rights object becomes an EntityRef, and that ref's id is then parsed again one
            // level down. This is a three-step chain from Rights to operations.
            entityRefs.add(right.createEntityRef());
         }

         result = getOperationsForRightRefs(entityRefs);
      }
      return result;
   }

    /**
     Returns the names of the operation collection provided
     **/
   public static final Collection<String> namesForOperations(Collection<Operation> operations) {
      // A LinkedList keeps the collection's iteration order and repeated operations. A null
      // argument returns an empty, mutable list.
      Collection<String> names = new LinkedList<String>();
      if (operations == null) {
         return names;
      }
      for (Operation op : operations) {
         // Each name is added exactly as declared, without lower-casing.
         names.add(op.getName());
      }
      return names;
   }

   /**
    Returns the operation represented by the name provided
    **/
   public static Operation valueByName(String operationName) {
      // populate on first lookup and cache off each operation for subsequent lookups.
      synchronized (operationCache) {
         // The empty check makes the fill run once. values() always has entries, so after the
         // first call the map is never empty again. If two constants share a name, the one
         // declared earlier in the list is kept.
         if (operationCache.size() == 0) {
            for (Operation operation : Operation.values()) {
               // toLowerCase() uses the default locale, and the lookup on the line below uses the
               // same call. A stored "edgeGateway-view" and a requested "EDGEGATEWAY-VIEW"
               // therefore reduce to the same key.
               if (!operationCache.containsKey(operation.getName().toLowerCase())) {
                  operationCache.put(operation.getName().toLowerCase(), operation);
               }
            }
         }

         // The read also happens under the lock, so a lookup never overlaps a fill in progress. An
         // unknown name returns null, and a null operationName throws NullPointerException at
         // toLowerCase.
         return operationCache.get(operationName.toLowerCase());
      }
   }

   /**
    * Called once from the static block, after every constant exists. It inverts each constant's
    * rights array into a right-to-operations index.
    */
   private static Map<BaseObjectId, Set<Operation>> buildReverseMapping() {
      Map<BaseObjectId, Set<Operation>> result = new HashMap<BaseObjectId, Set<Operation>>();

      // Walks the constants in declaration order. Because the results are sets, the order affects
      // no lookup result.
      for (Operation op : Operation.values()) {
         for (Right opRight : op.getRights()) {
            // Keys by the right's value, so two constants naming the same Right share one set.
            // VAPP_NETWORK_VIEW, for example, lands in both the VAPP_EDIT_VM_NETWORK set and the
            // Base set.
            Set<Operation> rightOperations = result.get(opRight.getValue());
            if (rightOperations == null) {
               // The first time a right is seen, an empty set is created and registered, so the
               // add below always has a target.
               rightOperations = new HashSet<Operation>();
               result.put(opRight.getValue(), rightOperations);
            }
            rightOperations.add(op);
         }
      }

      // Wrapping makes the outer map read-only. The inner sets are reached only through
      // getOperationsForRightIds, which copies them into its own result.
      return Collections.unmodifiableMap(result);
   }

   public String getAuthority() {
      // Returns null for every constant; the string form used for lookups is getName, which
      // valueByName matches.
      return null;
   }
}
