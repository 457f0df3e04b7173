/*
 * Turns a task operation, its job status and the entity it acts on into a short display string
 * made of a verb and a description of the target, and maps internal entity type keys to readable
 * names. getJobOperationString is the public entry point: it picks a present- or past-tense verb
 * from a static table according to the status, then builds the target text within whatever length
 * remains of a 128-character budget. Both lookup tables are filled once in the static initializer
 * and are only read afterwards. Recovery text is looked up separately, by building a
 * message-bundle key from the operation and object type and falling back to a default message when
 * no entry exists.
 */
package com.vmware.ssdc.backendbase;

import com.vmware.ssdc.backendbase.interfaces.Constants;
import com.vmware.ssdc.library.DefaultNamingManager;
import com.vmware.ssdc.library.NamingManager;
import com.vmware.ssdc.util.JobStatus;
import com.vmware.ssdc.util.S;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.TaskOperation;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Construct job names and descriptions for display.
 */
public final class JobString {
    /**
     * Used only by getJobOperationString, to log the target entity and operation name at debug
     * level.
     */
    private static final Logger logger = LoggerHelper.getLogger(JobString.class.getName());
    /**
     * Shared naming manager that getOperationTemplate hands the preposition, type name, entity
     * name, id and length budget to, so that it can assemble the target text.
     */
    private static final NamingManager namingManager = DefaultNamingManager.Instance;

    /**
     * Index of the completed-form verb within each two-element array in OPERATION_VERBS;
     * getOperationVerb uses it for every status other than the in-progress and unknown ones.
     */
    private static final int PAST_TENSE = 1;
    /**
     * Index of the in-progress verb within each OPERATION_VERBS array; getOperationVerb uses it
     * for STATUS_PROGRESS, STATUS_PROGRESS_PREPROCESS and STATUS_UNKNOWN.
     */
    private static final int PRESENT_TENSE = 0;
    /**
     * Maps an operation to a pair of verb phrases, present form at index 0 and completed form at
     * index 1. An operation with no entry falls back in getOperationVerb to "Busy" or to the enum
     * name.
     */
    private static final Map<TaskOperation, String[]> OPERATION_VERBS;
    /**
     * Maps an internal entity type key to a readable type name. getObjectTypeString uses it to
     * build display text, and isInternalTypeString uses it to test whether a type key is known.
     */
    private final static Map<String, String> OPERATION_OBJECT_TYPES;

    /**
     * Upper bound on the length of the full operation string, counting the verb, one separating
     * space and the target text. getOperationString subtracts the verb and the space from it to
     * get the budget for the target.
     */
    private final static int OPERATION_NAME_MAX_CHARS = 128;

    static {
        // Each value must hold exactly two elements, because getOperationVerb indexes it with
        // PRESENT_TENSE and PAST_TENSE without checking its length.
        OPERATION_VERBS = new HashMap<>();
        // Several operations share the same pair; the pairs are separate arrays, but their
        // contents are identical.
        OPERATION_VERBS.put(TaskOperation.VAPP_UPDATE_VM, new String[] { "Updating", "Updated"});
        OPERATION_VERBS.put(TaskOperation.TEMPLATE_UPDATE_VM, new String[] { "Updating", "Updated"});
        // For deploy, the completed form is "Running" rather than a past participle, so a finished
        // deploy job is shown as "Running <target>".
        OPERATION_VERBS.put(TaskOperation.VAPP_DEPLOY, new String[] { "Starting", "Running"});
        OPERATION_VERBS.put(TaskOperation.VAPP_UNDEPLOY_POWER_OFF, new String[] { "Stopping", "Stopped"});
        OPERATION_VERBS.put(TaskOperation.VAPP_UNDEPLOY_SUSPEND, new String[] { "Stopping", "Stopped"});
        OPERATION_VERBS.put(TaskOperation.VAPP_POWER_OFF, new String[] { "Powering Off", "Powered Off"});
        OPERATION_VERBS.put(TaskOperation.VAPP_SUSPEND, new String[] { "Suspending", "Suspended"});
        OPERATION_VERBS.put(TaskOperation.VAPP_RESUME, new String[] { "Resuming", "Resumed"});
        OPERATION_VERBS.put(TaskOperation.VAPP_RESET, new String[] { "Resetting", "Reset"});
        // The completed form is "Reboot", so a finished job reads "Reboot <target>" instead of
        // using a past participle.
        OPERATION_VERBS.put(TaskOperation.VAPP_REBOOT_GUEST, new String[] { "Rebooting", "Reboot"});
        OPERATION_VERBS.put(TaskOperation.VAPP_SHUTDOWN_GUEST, new String[] { "Shutting down", "Shut down"});
        OPERATION_VERBS.put(TaskOperation.VAPP_UPGRADE_HW_VERSION, new String[] { "Upgrading", "Upgraded"});
        // Phrases that end in a preposition, such as "on" here, get no extra preposition from
        // getOperationPreposition, because this operation is not in its list, so the target text
        // follows the phrase directly.
        OPERATION_VERBS.put(TaskOperation.VAPP_INSTALL_TOOLS, new String[] { "Installing VMware Tools on", "Installed VMware Tools on"});
        OPERATION_VERBS.put(TaskOperation.VAPP_DISCARD_SUSPENDED_STATE, new String[] { "Discarding State", "Discarded State of"});
        OPERATION_VERBS.put(TaskOperation.VAPP_INSERT_CD_FLOPPY, new String[] { "Inserting Media", "Inserted Media"});
        OPERATION_VERBS.put(TaskOperation.VAPP_EJECT_CD_FLOPPY, new String[] { "Ejecting Media", "Ejected Media"});
        OPERATION_VERBS.put(TaskOperation.VAPP_RELOCATE_VM, new String[] { "Relocating", "Relocated"});
        OPERATION_VERBS.put(TaskOperation.VAPP_MIGRATE_VMS, new String[] { "Migrating", "Migrated"});
        OPERATION_VERBS.put(TaskOperation.VAPP_CONSOLIDATE_VM, new String[] { "Consolidating", "Consolidated"});
        // Attaching a disk is one of the operations for which getOperationPreposition supplies "to
        // ", giving "Attaching Disk to ..." followed by the target text.
        OPERATION_VERBS.put(TaskOperation.VAPP_ATTACH_DISK, new String[] { "Attaching Disk", "Attached Disk"});
        // Detaching a disk gets "from " from getOperationPreposition, so the target text reads as
        // the thing the disk is removed from.
        OPERATION_VERBS.put(TaskOperation.VAPP_DETACH_DISK, new String[] { "Detaching Disk", "Detached Disk"});
        OPERATION_VERBS.put(TaskOperation.VAPP_CHECK_VM_COMPLIANCE, new String[] { "Running Compliance Check", "Finished Compliance Check"});
        OPERATION_VERBS.put(TaskOperation.VAPP_CREATE_SNAPSHOT, new String[] { "Creating Snapshot", "Finished Creating Snapshot"});
        OPERATION_VERBS.put(TaskOperation.VAPP_REVERT_TO_CURRENT_SNAPSHOT, new String[] { "Reverting to Snapshot", "Finished Reverting to Snapshot"});
        OPERATION_VERBS.put(TaskOperation.VAPP_REMOVE_ALL_SNAPSHOTS, new String[] { "Removing Snapshot", "Finished Removing Snapshot"});
        OPERATION_VERBS.put(TaskOperation.VDC_INSTANTIATE_VAPP, new String[] { "Creating", "Created"});
        OPERATION_VERBS.put(TaskOperation.VDC_COMPOSE_VAPP, new String[] { "Composing", "Composed"});
        OPERATION_VERBS.put(TaskOperation.VDC_RECOMPOSE_VAPP, new String[] { "Recomposing", "Recomposed"});
        OPERATION_VERBS.put(TaskOperation.VDC_CAPTURE_TEMPLATE, new String[] { "Capturing", "Captured"});
        OPERATION_VERBS.put(TaskOperation.VDC_COPY_VAPP, new String[] { "Copying", "Copied"});
        OPERATION_VERBS.put(TaskOperation.VDC_COPY_TEMPLATE, new String[] { "Copying", "Copied"});
        OPERATION_VERBS.put(TaskOperation.VDC_COPY_MEDIA, new String[] { "Copying", "Copied"});
        OPERATION_VERBS.put(TaskOperation.VDC_UPDATE_VAPP, new String[] { "Updating", "Updated"});
        OPERATION_VERBS.put(TaskOperation.VDC_UPDATE_VAPP_NETWORK_SECTION, new String[] { "Updating", "Updated"});
        OPERATION_VERBS.put(TaskOperation.LEGACY_VDC_UPDATE_TEMPLATE, new String[] { "Updating", "Updated"});
        OPERATION_VERBS.put(TaskOperation.VDC_UPDATE_TEMPLATE, new String[] { "Updating", "Updated"});
        OPERATION_VERBS.put(TaskOperation.LEGACY_VDC_UPDATE_MEDIA, new String[] { "Updating", "Updated"});
        OPERATION_VERBS.put(TaskOperation.VDC_UPDATE_MEDIA, new String[] { "Updating", "Updated"});
        OPERATION_VERBS.put(TaskOperation.VDC_DELETE_VAPP, new String[] { "Deleting", "Deleted"});
        OPERATION_VERBS.put(TaskOperation.VDC_DELETE_TEMPLATE, new String[] { "Deleting", "Deleted"});
        OPERATION_VERBS.put(TaskOperation.VDC_DELETE_MEDIA, new String[] { "Deleting", "Deleted"});
        // VDC_ENABLE_DOWNLOAD is given "of " by getOperationPreposition, which leads to "Enabling
        // download of ..." followed by the target.
        OPERATION_VERBS.put(TaskOperation.VDC_ENABLE_DOWNLOAD, new String[] { "Enabling download", "Enabled download"});
        OPERATION_VERBS.put(TaskOperation.VDC_CREATE_VDC, new String[] { "Creating", "Created"});
        OPERATION_VERBS.put(TaskOperation.VDC_DELETE_VDC, new String[] { "Deleting", "Deleted"});
        OPERATION_VERBS.put(TaskOperation.VDC_UPDATE_VDC, new String[] { "Updating", "Updated"});
        OPERATION_VERBS.put(TaskOperation.VDC_UPLOAD_MEDIA, new String[] { "Importing", "Imported"});
        OPERATION_VERBS.put(TaskOperation.VDC_UPLOAD_OVF_DESCRIPTOR, new String[] { "Importing", "Imported"});
        OPERATION_VERBS.put(TaskOperation.VDC_UPLOAD_OVF_CONTENTS, new String[] { "Importing", "Imported"});
        OPERATION_VERBS.put(TaskOperation.VDC_CREATE_DISK, new String[] { "Creating", "Created"});
        OPERATION_VERBS.put(TaskOperation.VDC_DELETE_DISK, new String[] { "Deleting", "Deleted"});
        OPERATION_VERBS.put(TaskOperation.VDC_UPDATE_DISK, new String[] { "Updating", "Updated"});
        OPERATION_VERBS.put(TaskOperation.VDC_UPDATE_STORAGE_CLASSES, new String[] { "Updating Storage Policies for", "Updated Storage Policies for"});
        OPERATION_VERBS.put(TaskOperation.RCL_CREATE_PROVIDER_VDC, new String[] { "Creating", "Created"});
        OPERATION_VERBS.put(TaskOperation.RCL_DELETE_PROVIDER_VDC, new String[] { "Deleting", "Deleted"});
        OPERATION_VERBS.put(TaskOperation.RCL_MERGE_PROVIDER_VDC, new String[] { "Merging", "Merged"});
        OPERATION_VERBS.put(TaskOperation.RCL_PREPARE_HOST, new String[] { "Preparing", "Prepared"});
        OPERATION_VERBS.put(TaskOperation.RCL_UNPREPARE_HOST, new String[] { "Unpreparing", "Unprepared"});
        OPERATION_VERBS.put(TaskOperation.RCL_ENABLE_HOST, new String[] { "Enabling", "Enabled"});
        OPERATION_VERBS.put(TaskOperation.RCL_DISABLE_HOST, new String[] { "Disabling", "Disabled"});
        OPERATION_VERBS.put(TaskOperation.RCL_REPAIR_HOST, new String[] { "Repairing", "Repaired"});
        OPERATION_VERBS.put(TaskOperation.RCL_UPGRADE_HOST_AGENT, new String[] { "Upgrading", "Upgraded"});
        OPERATION_VERBS.put(TaskOperation.RCL_UPDATE_HOST, new String[] { "Updating", "Updated"});
        // The completed phrase starts with "Redeploy" rather than a past participle, so a finished
        // job shows "Redeploy all on this host" followed by the target.
        OPERATION_VERBS.put(TaskOperation.RCL_REDEPLOY_ALL_VMS, new String[] { "Redeploying all on this host", "Redeploy all on this host"});
        OPERATION_VERBS.put(TaskOperation.RCL_UPDATE_PROVIDER_VDC_STORAGE_CLASSES, new String[] { "Updating Storage Policies for", "Updated Storage Policies for"});
        OPERATION_VERBS.put(TaskOperation.RCL_UPDATE_RESOURCE_POOL_SET, new String[] { "Updating", "Updated"});
        OPERATION_VERBS.put(TaskOperation.RCL_ENABLE_VXLAN_FOR_PROVIDER_VDC, new String[] { "Enabling VXLAN", "Enabled VXLAN"});
        OPERATION_VERBS.put(TaskOperation.CATALOG_CREATE_CATALOG, new String[] { "Creating", "Created"});
        OPERATION_VERBS.put(TaskOperation.LIBRARY_ITEM_ENABLE_DOWNLOAD, new String[] { "Enabling", "Enabled"});
        OPERATION_VERBS.put(TaskOperation.LIBRARY_ITEM_SYNC, new String[] { "Synchronizing", "Synchronized"});
        OPERATION_VERBS.put(TaskOperation.LIBRARY_SYNC, new String[] { "Synchronizing", "Synchronized"});
        OPERATION_VERBS.put(TaskOperation.LIBRARY_SYNC_ALL, new String[] { "Synchronizing", "Synchronized"});
        OPERATION_VERBS.put(TaskOperation.LIBRARY_DELETE, new String[] { "Deleting", "Deleted"});
        OPERATION_VERBS.put(TaskOperation.LIBRARY_ITEM_DELETE, new String[] { "Deleting", "Deleted"});
        OPERATION_VERBS.put(TaskOperation.LIBRARY_CACHE_PUBLISHED_ITEMS, new String[] { "Caching", "Cached"});
        OPERATION_VERBS.put(TaskOperation.LIBRARY_CACHE_PUBLISHED_ITEM, new String[] { "Caching", "Cached"});
        OPERATION_VERBS.put(TaskOperation.IMPORT_SINGLETON_TEMPLATE, new String[] { "Importing", "Imported"});
        OPERATION_VERBS.put(TaskOperation.IMPORT_SINGLETON_VAPP, new String[] { "Importing", "Imported"});
        OPERATION_VERBS.put(TaskOperation.IMPORT_MEDIA, new String[] { "Importing", "Imported"});
        OPERATION_VERBS.put(TaskOperation.IMPORT_INTO_EXISTING_VAPP, new String[] { "Importing", "Imported"});
        OPERATION_VERBS.put(TaskOperation.IMPORT_VC_VMS_INTO_EXISTING_VAPP, new String[] { "Importing", "Imported"});
        OPERATION_VERBS.put(TaskOperation.IMPORT_LOCALIZATION_RESOURCE, new String[] { "Importing localization resources", "Imported localization resources"});
        OPERATION_VERBS.put(TaskOperation.NETWORK_CREATE_ORG_NETWORK, new String[] { "Creating", "Created"});
        OPERATION_VERBS.put(TaskOperation.NETWORK_CREATE_PROVIDER_NETWORK, new String[] { "Creating", "Created"});
        OPERATION_VERBS.put(TaskOperation.NETWORK_CREATE_VAPP_NETWORK, new String[] { "Creating", "Created"});
        OPERATION_VERBS.put(TaskOperation.NETWORK_UPDATE_NETWORK, new String[] { "Updating", "Updated"});
        OPERATION_VERBS.put(TaskOperation.NETWORK_RESET, new String[] { "Resetting", "Reset"});
        OPERATION_VERBS.put(TaskOperation.NETWORK_DELETE, new String[] { "Deleting", "Deleted"});
        OPERATION_VERBS.put(TaskOperation.NETWORK_ENABLE_CROSSHOST_SERVICE, new String[] { "Creating", "Created"});
        OPERATION_VERBS.put(TaskOperation.NETWORK_CREATE_NETWORK_POOL, new String[] { "Creating", "Created"});
        OPERATION_VERBS.put(TaskOperation.NETWORK_UPDATE_NETWORK_POOL, new String[] { "Updating", "Updated"});
        OPERATION_VERBS.put(TaskOperation.NETWORK_UPDATE_VLAN_POOL, new String[] { "Updating", "Updated"});
        OPERATION_VERBS.put(TaskOperation.NETWORK_DELETE_NETWORK_POOL, new String[] { "Deleting", "Deleted"});
        OPERATION_VERBS.put(TaskOperation.NETWORK_SYNC_SYSLOG_SETTINGS, new String[] { "Synchronizing syslog settings for", "Synchronized syslog settings for"});
        // The array literal is split over two lines, but it still holds the usual present/past
        // pair.
        OPERATION_VERBS.put(TaskOperation.NETWORK_UPDATE_IPSEC_VPN_TUNNEL_STATUS, new String[]
                { "Updating VPN tunnel status for", "Updated VPN tunnel status for"});
        OPERATION_VERBS.put(TaskOperation.NETWORK_GATEWAY_CREATE, new String[] { "Creating", "Created"});
        OPERATION_VERBS.put(TaskOperation.NETWORK_GATEWAY_DELETE, new String[] { "Deleting", "Deleted"});
        OPERATION_VERBS.put(TaskOperation.NETWORK_GATEWAY_UPDATE, new String[] { "Updating", "Updated"});
        OPERATION_VERBS.put(TaskOperation.NETWORK_REAPPLY_GATEWAY_SERVICES, new String[] { "Reapplying services", "Reapplied services"});
        OPERATION_VERBS.put(TaskOperation.NETWORK_GATEWAY_REDEPLOY, new String[] { "Redeploying", "Redeployed" });
        OPERATION_VERBS.put(TaskOperation.NETWORK_GATEWAY_CONFIGURATION_UPGRADE, new String[] {
                "Upgrading configuration", "Upgraded configuration" });
        OPERATION_VERBS.put(TaskOperation.NETWORK_GATEWAY_UPDATE_PROPERTIES, new String[] { "Updating properties", "Updated properties" });
        OPERATION_VERBS.put(TaskOperation.NETWORK_CONFIGURE_GATEWAY_SERVICES, new String[] { "Updating services", "Updated services" });
        OPERATION_VERBS.put(TaskOperation.NETWORK_GATEWAY_SYNCHRONIZE_SYSLOG, new String[] { "Synchronizing syslog", "Synchronized syslog" });
        OPERATION_VERBS.put(TaskOperation.NETWORK_CREATE_ORG_VDC_NETWORK, new String[] { "Creating", "Created"});
        OPERATION_VERBS.put(TaskOperation.NETWORK_RESET_ORG_VDC_NETWORK, new String[] { "Resetting", "Reset"});
        OPERATION_VERBS.put(TaskOperation.NETWORK_RESET_ORG_NETWORK, new String[] { "Resetting", "Reset"});
        OPERATION_VERBS.put(TaskOperation.SYSTEM_REGISTER_VIMSERVER, new String[] { "Registering", "Registered"});
        OPERATION_VERBS.put(TaskOperation.SYSTEM_UNREGISTER_VIMSERVER, new String[] { "Unregistering", "Unregistered"});
        OPERATION_VERBS.put(TaskOperation.SYSTEM_UPDATE_VIMSERVER, new String[] { "Updating", "Updated"});
        OPERATION_VERBS.put(TaskOperation.SYSTEM_FORCE_RECONNECT_VIMSERVER, new String[] { "Restarting proxy for", "Restarted proxy for"});
        OPERATION_VERBS.put(TaskOperation.SYSTEM_PURGE_STRANDED_ITEM, new String[] { "Purging", "Purged"});
        OPERATION_VERBS.put(TaskOperation.SYSTEM_PURGE_ALL_STRANDED_ITEMS, new String[] { "Purging", "Purged"});
        OPERATION_VERBS.put(TaskOperation.SYSTEM_REFRESH_VIMSERVER, new String[] { "Refreshing", "Refreshed"});
        OPERATION_VERBS.put(TaskOperation.SYSTEM_REGISTER_LOOKUPSERVICE, new String[] { "Registering", "Registered"});
        OPERATION_VERBS.put(TaskOperation.SYSTEM_UNREGISTER_LOOKUPSERVICE, new String[] { "Unregistering", "Unregistered"});
        OPERATION_VERBS.put(TaskOperation.SYSTEM_REFRESH_STORAGE_CLASSES, new String[] { "Refreshing Storage Policies data", "Refreshed Storage Policies data"});
        OPERATION_VERBS.put(TaskOperation.SYSTEM_UPDATE_VC_TRUSTSTORE, new String[]{ "Updating vCenter truststore", "Updated vCenter truststore"});
        OPERATION_VERBS.put(TaskOperation.SYSTEM_UPDATE_LDAP_CERTIFICATE, new String[]{ "Updating system LDAP certificate", "Updated system LDAP certificate"});
        OPERATION_VERBS.put(TaskOperation.SYSTEM_UPDATE_LDAP_KEYSTORE, new String[]{ "Updating system LDAP key store", "Updated system LDAP key store"});
        OPERATION_VERBS.put(TaskOperation.SYSTEM_UPDATE_LDAP_SSPI_KEYTAB, new String[]{ "Updating system LDAP SSPI key tab", "Updated system LDAP SSPI key tab"});
        OPERATION_VERBS.put(TaskOperation.SYSTEM_UPDATE_AMQP_CERTIFICATE, new String[]{ "Updating AMQP certificate", "Updated AMQP certificate"});
        OPERATION_VERBS.put(TaskOperation.SYSTEM_UPDATE_AMQP_TRUSTSTORE, new String[]{ "Updating AMQP truststore", "Updated AMQP truststore"});
        OPERATION_VERBS.put(TaskOperation.ORG_UPDATE_LDAP_CERTIFICATE, new String[]{ "Updating LDAP certificate", "Updated LDAP certificate"});
        OPERATION_VERBS.put(TaskOperation.ORG_UPDATE_LDAP_KEYSTORE, new String[]{ "Updating LDAP key store", "Updated LDAP key store"});
        OPERATION_VERBS.put(TaskOperation.ORG_UPDATE_LDAP_SSPI_KEYTAB, new String[]{ "Updating LDAP SSPI key tab", "Updated LDAP SSPI key tab"});
        OPERATION_VERBS.put(TaskOperation.COMMON_PURGE_DELETED_ITEM, new String[] { "Purging", "Purged"});
        OPERATION_VERBS.put(TaskOperation.METADATA_UPDATE, new String[] { "Updating metadata for", "Updated metadata for"});
        OPERATION_VERBS.put(TaskOperation.METADATA_DELETE, new String[] { "Deleting metadata for", "Deleted metadata for"});

        // Generic job operations follow. Several of them, such as JOB_ADD_HARD_DISK, JOB_INSTALL,
        // JOB_UNINSTALL, JOB_EULA_ACCEPTED and the guest reboot and shutdown, are also handled in
        // getOperationPreposition, which inserts a connecting word between the verb and the
        // target.
        OPERATION_VERBS.put(TaskOperation.JOB_ADD, new String[] { "Adding", "Added"});
        // Combined with the "to " preposition, an in-progress job reads "Adding a Hard Disk to
        // ..." followed by the target text.
        OPERATION_VERBS.put(TaskOperation.JOB_ADD_HARD_DISK, new String[] { "Adding a Hard Disk", "Added a Hard Disk"});
        OPERATION_VERBS.put(TaskOperation.JOB_CREATE, new String[] { "Creating", "Created"});
        OPERATION_VERBS.put(TaskOperation.JOB_CROSSHOST_DISABLE, new String[] { "Disabling host spanning", "Disabled host spanning"});
        OPERATION_VERBS.put(TaskOperation.JOB_CROSSHOST_ENABLE, new String[] { "Enabling host spanning", "Enabled host spanning"});
        OPERATION_VERBS.put(TaskOperation.JOB_DELETE, new String[] { "Deleting", "Deleted"});
        OPERATION_VERBS.put(TaskOperation.JOB_DEPLOY, new String[] { "Starting", "Running"});
        OPERATION_VERBS.put(TaskOperation.JOB_DISABLE, new String[] { "Disabling", "Disabled"});
        OPERATION_VERBS.put(TaskOperation.JOB_VM_DISABLE, new String[] { "Disabling virtual machine creation", "Disabled virtual machine creation"});
        OPERATION_VERBS.put(TaskOperation.JOB_MEDIA_DISABLE, new String[] { "Disabling Media", "Disabled Media"});
        OPERATION_VERBS.put(TaskOperation.JOB_DISCARD_SUSPENDED_STATE, new String[] { "Discarding State", "Discarded State of"});
        OPERATION_VERBS.put(TaskOperation.JOB_ACQUIRE_SCREEN_TICKET, new String[] { "Acquiring Screen Ticket of", "Acquired Screen Ticket of"});
        OPERATION_VERBS.put(TaskOperation.JOB_ENABLE, new String[] { "Enabling", "Enabled"});
        OPERATION_VERBS.put(TaskOperation.JOB_VM_ENABLE, new String[] { "Enabling virtual machine creation", "Enabled virtual machine creation"});
        OPERATION_VERBS.put(TaskOperation.JOB_MEDIA_ENABLE, new String[] { "Enabling Media", "Enabled Media"});
        OPERATION_VERBS.put(TaskOperation.JOB_IMPORT, new String[] { "Importing", "Imported"});
        OPERATION_VERBS.put(TaskOperation.JOB_INSTALL, new String[] { "Installing Agent", "Installed Agent"});
        OPERATION_VERBS.put(TaskOperation.JOB_POWER_OFF, new String[] { "Powering Off", "Powered Off"});
        OPERATION_VERBS.put(TaskOperation.JOB_POWER_ON, new String[] { "Powering On", "Powered On"});
        OPERATION_VERBS.put(TaskOperation.JOB_REDEPLOY_ALL_ON_HOST, new String[] { "Redeploying all on this host", "Redeploy all on this host"});
        OPERATION_VERBS.put(TaskOperation.JOB_REMOVE, new String[] { "Removing", "Removed"});
        OPERATION_VERBS.put(TaskOperation.JOB_REPAIR, new String[] { "Repairing", "Repaired"});
        OPERATION_VERBS.put(TaskOperation.JOB_RESET, new String[] { "Resetting", "Reset"});
        OPERATION_VERBS.put(TaskOperation.JOB_RESUME, new String[] { "Resuming", "Resumed"});
        // Combined with the "the Guest OS for " preposition, an in-progress job reads "Rebooting
        // the Guest OS for ..." followed by the target.
        OPERATION_VERBS.put(TaskOperation.JOB_REBOOT_GUEST, new String[] { "Rebooting", "Reboot"});
        OPERATION_VERBS.put(TaskOperation.JOB_SHUTDOWN_GUEST, new String[] { "Shutting down", "Shut down"});
        OPERATION_VERBS.put(TaskOperation.JOB_VC_START_CONNECTION, new String[] { "Starting connection to", "Started connection to"});
        OPERATION_VERBS.put(TaskOperation.JOB_VC_STOP_CONNECTION, new String[] { "Stopping connection to", "Stopped connection to"});
        OPERATION_VERBS.put(TaskOperation.JOB_SUSPEND, new String[] { "Suspending", "Suspended"});
        OPERATION_VERBS.put(TaskOperation.JOB_LDAP_SYNC, new String[] { "Synchronizing", "Synchronized"});
        OPERATION_VERBS.put(TaskOperation.JOB_UNDEPLOY, new String[] { "Stopping", "Stopped"});
        OPERATION_VERBS.put(TaskOperation.JOB_UNDEPLOY_ALL_ON_HOST, new String[] { "Powering off all on this host", "Powered off all on this host"});
        OPERATION_VERBS.put(TaskOperation.JOB_UNINSTALL, new String[] { "Uninstalling Agent", "Uninstalled Agent"});
        OPERATION_VERBS.put(TaskOperation.JOB_UPDATE, new String[] { "Updating", "Updated"});
        OPERATION_VERBS.put(TaskOperation.JOB_UPGRADE, new String[] { "Upgrading", "Upgraded"});
        OPERATION_VERBS.put(TaskOperation.JOB_UPGRADE_HW_VERSION, new String[] { "Upgrading", "Upgraded"});
        // The completed form appends "finished" instead of changing the tense of the verb.
        OPERATION_VERBS.put(TaskOperation.JOB_CUSTOM, new String[] { "External processing", "External processing finished"});
        OPERATION_VERBS.put(TaskOperation.JOB_EULA_ACCEPTED, new String[] { "Accepting EULA(s)", "Accepted EULA(s)"});

        // Keys are matched by exact string equality in getObjectTypeString and
        // isInternalTypeString, so a type key that differs in case or prefix is treated as unknown
        // and passed through unchanged.
        OPERATION_OBJECT_TYPES = new HashMap<>();
        OPERATION_OBJECT_TYPES.put("com.vmware.vcloud.entity.catalog", "Catalog");
        OPERATION_OBJECT_TYPES.put("com.vmware.vcloud.entity.catalogitem", "Catalog Item");
        OPERATION_OBJECT_TYPES.put("com.vmware.vcloud.entity.cell", "Cell");
        OPERATION_OBJECT_TYPES.put("com.vmware.vcloud.entity.condition", "Condition");
        OPERATION_OBJECT_TYPES.put("com.vmware.vcloud.entity.datastore", "Datastore");
        OPERATION_OBJECT_TYPES.put("com.vmware.vcloud.entity.strandedItem", "Stranded Item");
        OPERATION_OBJECT_TYPES.put("com.vmware.vcloud.entity.disk", "Disk");
        OPERATION_OBJECT_TYPES.put("com.vmware.vcloud.entity.dvswitch", "Distributed Virtual Switch");
        OPERATION_OBJECT_TYPES.put("com.vmware.vcloud.entity.group", "Group");
        OPERATION_OBJECT_TYPES.put("com.vmware.vcloud.entity.host", "Host");
        OPERATION_OBJECT_TYPES.put("com.vmware.cloud.entity.kerberosDomainRealmMapping", "Kerberos Domain Realm Mapping");
        OPERATION_OBJECT_TYPES.put("com.vmware.cloud.entity.kerberosRealm", "Kerberos Realm");
        OPERATION_OBJECT_TYPES.put("com.vmware.vcloud.entity.ldap", "LDAP");
        OPERATION_OBJECT_TYPES.put("com.vmware.vcloud.entity.media", "Media File");
        OPERATION_OBJECT_TYPES.put("com.vmware.vcloud.entity.network", "Network");
        OPERATION_OBJECT_TYPES.put("com.vmware.vcloud.entity.networkpool", "Network Pool");
        OPERATION_OBJECT_TYPES.put("com.vmware.vcloud.entity.gateway", "EdgeGateway");
        OPERATION_OBJECT_TYPES.put("com.vmware.vcloud.entity.org", "Organization");
        OPERATION_OBJECT_TYPES.put("com.vmware.vcloud.entity.orgMember", "Organization Member");
        OPERATION_OBJECT_TYPES.put("com.vmware.vcloud.entity.portGroup", "Port Group");
        OPERATION_OBJECT_TYPES.put("com.vmware.vcloud.entity.providervdc", "Provider Virtual Datacenter");
        OPERATION_OBJECT_TYPES.put("com.vmware.vcloud.entity.resourcepool", "Resource Pool");
        OPERATION_OBJECT_TYPES.put("com.vmware.vcloud.entity.right", "Right");
        OPERATION_OBJECT_TYPES.put("com.vmware.vcloud.entity.role", "Role");
        OPERATION_OBJECT_TYPES.put("com.vmware.vcloud.entity.shieldmanager", "Shield Manager");
        OPERATION_OBJECT_TYPES.put("com.vmware.vcloud.entity.smtpServer", "SMTP Server");
        OPERATION_OBJECT_TYPES.put("com.vmware.vcloud.entity.task", "Task");
        OPERATION_OBJECT_TYPES.put("com.vmware.vcloud.entity.user", "User");
        OPERATION_OBJECT_TYPES.put("com.vmware.vcloud.entity.vapp", "Virtual Application");
        OPERATION_OBJECT_TYPES.put("com.vmware.vcloud.entity.vapptemplate", "Virtual Application Template");
        OPERATION_OBJECT_TYPES.put("com.vmware.vcloud.entity.vdc", "Virtual Datacenter");
        OPERATION_OBJECT_TYPES.put("com.vmware.vcloud.entity.vimobject", "VirtualCenter Object");
        OPERATION_OBJECT_TYPES.put("com.vmware.vcloud.entity.vimserver", "VirtualCenter");
        OPERATION_OBJECT_TYPES.put("com.vmware.vcloud.entity.vm", "Virtual Machine");
        OPERATION_OBJECT_TYPES.put("com.vmware.vcloud.entity.externalObject", "External Service Object");
        OPERATION_OBJECT_TYPES.put("com.vmware.vcloud.entity.lookupService", "Lookup Service");
    }

    /**
     * Get an operation string for a job
     * @param object
     * @param jobStatus
     * @param operation
     */
    public static String getJobOperationString(EntityRef object, JobStatus jobStatus, TaskOperation operation) {
        // The null check keeps the debug log from calling toString on a missing entity. A null
        // object is still passed on, and getOperationTemplate turns it into an empty target, which
        // leaves only the verb.
        if (null != object) {
            logger.debug("Job object - Object : {0} operation name: {1}", object.toString(), operation.name());
        }
        // All the formatting is delegated. The public method adds only the debug log, so
        // getOperationString's result is returned unchanged.
        return getOperationString(object, jobStatus, operation);
    }

    /**
     * Gets an object type string from an internal entity type
     * @param objectType
     */
    public static String getObjectTypeString(String objectType) {
        // A known key is translated, and anything else is returned as given. For example,
        // "com.vmware.vcloud.entity.vm" gives "Virtual Machine", while an unlisted "custom.type"
        // gives "custom.type". A null input returns null, because HashMap.containsKey(null) is
        // false for this map.
        return (OPERATION_OBJECT_TYPES.containsKey(objectType)) ? OPERATION_OBJECT_TYPES.get(objectType) : objectType;
    }

    /**
     * Check if a type string is internal type
     * @param objectType
     */
    public static boolean isInternalTypeString(String objectType) {
        // Returns true only for the exact keys registered in the static initializer. These are the
        // same strings that getObjectTypeString would translate.
        return OPERATION_OBJECT_TYPES.containsKey(objectType);
    }

    /**
     * Get a recovery string for the job
     */
    public static String getRecoveryString(TaskOperation operation, String objectType) {
        // The key combines the operation's enum name and the raw object type, for example
        // VAPP_DEPLOY with "vapp" gives "RECOVERY_VAPP_DEPLOY_vapp".
        String bundleKey = getResourceBundleKey(operation, objectType);
        // Looks the key up in the backend message bundle. The same bundle name is used again below
        // for the default message.
        String result = S.localize("com.vmware.ssdc.backend.messagebundle", bundleKey);
        // The test compares references with ==, so the default message is chosen only when the
        // localizer returns the very String instance that was passed in as the key.
        if (result == bundleKey) {
            // there're no recovery message defined. Use default message
            return S.localize("com.vmware.ssdc.backend.messagebundle", "RECOVERY.DEFAULT_MESSAGE");
        } else {
            // A distinct string came back, and it is used as the recovery message.
            return result;
        }
    }

    /**
     * Builds a bundle key from the operation name and object type using positional format
     * arguments. The object type is used as is, with no translation through OPERATION_OBJECT_TYPES
     * and no change of case.
     */
    private static String getResourceBundleKey(TaskOperation operation, String objectType) {
        // The operation must be non-null, since name() is called on it directly.
        return String.format("RECOVERY_%1$s_%2$s", operation.name(), objectType);
    }

    /**
     * Create a verb/object name.
     * @param object
     * @param jobStatus
     * @param operation
     * @return A string containing the appropriate verb for the job status and an object name, if appropriate.
     */
    private static String getOperationString(EntityRef object, JobStatus jobStatus, TaskOperation operation) {
        // The verb is computed first because its length sets how much room the target text may
        // use.
        String operationVerb = getOperationVerb(jobStatus, operation);
        // For example, the verb "Powering Off" is 12 characters, so the budget is 128 - 13 = 115.
        // That leaves a total of at most 12 + 1 + 115 = 128, provided the target stays within the
        // budget it is given.
        String operationTemplate = getOperationTemplate(object, operation, OPERATION_NAME_MAX_CHARS - (operationVerb.length() + 1));  // +1 for the space after the verb

        // The verb always starts the result, so even with no target the string is never empty.
        StringBuilder operationString = new StringBuilder(operationVerb);
        // A separating space is added only before a non-blank target. A null object therefore
        // yields just the verb, for example "Deleting", with no trailing space.
        if (StringUtils.isNotBlank(operationTemplate)) {
            operationString.append(" ");
            operationString.append(operationTemplate);
        }

        // Returns the verb alone, or the verb, a single space and the target text.
        return operationString.toString();
    }

    /**
     * Builds a descriptive string of the target of an operation. Returns empty string if the job does not have
     * an appropriate entity type to describe.
     * @param object the object upon which the operation is being performed.
     * @param operation The TaskOperation being performed on the object.
     * @param maxLength Maximum length allowed for the operation.
     */
    private static String getOperationTemplate(EntityRef object, TaskOperation operation, int maxLength) {
        // With no entity there is nothing to describe, and getOperationString then skips the space
        // and returns the verb alone.
        if (null == object) {
            return "";
        }

        // LDAP synchronization builds its own sentence and skips the naming manager, so it gets no
        // preposition, type name or id.
        if (operation == TaskOperation.JOB_LDAP_SYNC) {
            String result;
            // The entity's id is compared with the system organization's id. A match describes the
            // system-wide LDAP, and any other organization is described by name.
            if (BaseObjectId.from(object).equals(Constants.SYS_ORG_ID)) {
                result = "System LDAP.";
            } else {
                // The organization name is placed in double quotes. For an organization named
                // "Sales", this gives: LDAP for the "Sales" organization.
                result = String.format("LDAP for the \"%1$s\" organization.", object.getName());
            }
            // StringUtils.left cuts the sentence to the budget from getOperationString, so a long
            // organization name can lose its ending, including the closing quote and period.
            return StringUtils.left(result, maxLength);
        }

        // The preposition comes with its trailing space already included, or is empty for
        // operations that need none, so the naming manager receives it ready to place before the
        // type name.
        String preposition = getOperationPreposition(operation);
        // An unknown type key is passed through unchanged, so non-internal types appear in the
        // text exactly as stored on the reference.
        String objectTypeString = getObjectTypeString(object.getType());
        String objectName = object.getName();
        // The id part stays empty unless the reference has an id. In that case it is wrapped in
        // parentheses, for example "(abc)".
        String objectId = "";
        if (StringUtils.isNotEmpty(object.getId())) {
            objectId = String.format("(%s)", object.getId());
        }
        // The final layout and any trimming to maxLength are left to the shared naming manager,
        // which receives all four parts together with the budget.
        return namingManager.generateJobNameString(preposition, objectTypeString, objectName, objectId, maxLength);
    }

    /**
     * Returns the connecting word to put between the verb and the target, including its trailing
     * space, or an empty string for operations not listed. It is consulted only on the non-LDAP
     * path in getOperationTemplate.
     */
    private static String getOperationPreposition(TaskOperation operation) {
        // Adding a hard disk and attaching a disk require "to" as preposition
        if (operation == TaskOperation.JOB_ADD_HARD_DISK || operation == TaskOperation.VAPP_ATTACH_DISK) {
            return "to ";
        } else if (operation == TaskOperation.JOB_DISCARD_SUSPENDED_STATE || operation == TaskOperation.VDC_ENABLE_DOWNLOAD) {
            // These two operations describe the target as the thing something is taken or enabled
            // "of", for example "Enabling download of" followed by the target.
            return "of ";
        } else if (operation == TaskOperation.JOB_VM_DISABLE || operation == TaskOperation.JOB_MEDIA_DISABLE ||
                operation == TaskOperation.JOB_VM_ENABLE || operation == TaskOperation.JOB_INSTALL) {
            // Enabling or disabling virtual machine or media creation, and installing the agent,
            // are described as acting "on" the target.
            return "on ";
        } else if (operation == TaskOperation.JOB_UNINSTALL || operation == TaskOperation.VAPP_DETACH_DISK) {
            return "from ";
        } else if (operation == TaskOperation.JOB_EULA_ACCEPTED) {
            // Accepting EULAs is described as being done "for" the target.
            return "for ";
        } else if (operation == TaskOperation.JOB_REBOOT_GUEST || operation == TaskOperation.JOB_SHUTDOWN_GUEST) {
            // This longer phrase turns "Rebooting" or "Shutting down" into an action on the guest
            // operating system of the target, for example "Shutting down the Guest OS for"
            // followed by the target.
            return "the Guest OS for ";
        }

        // Every other operation, including those whose verb phrase already ends in "on", "for" or
        // "of", gets no extra word.
        return "";
    }

    /**
     * Get an appropriate verb (tense) for the operation
     * @param jobStatus
     * @param operation
     */
    private static String getOperationVerb(JobStatus jobStatus, TaskOperation operation) {
        // A mapped operation always produces one of its two table phrases, and an unmapped one
        // falls through to the generic branch below.
        if (OPERATION_VERBS.containsKey(operation)) {
            // The array holds the present form at index 0 and the completed form at index 1, as
            // the two constants define.
            final String[] verbs = OPERATION_VERBS.get(operation);
            // In-progress, preprocessing and unknown statuses take the present form, and every
            // other status, including null, takes the completed form. For example, VAPP_SUSPEND
            // while in progress gives "Suspending", and the same operation with any other status
            // gives "Suspended".
            return (jobStatus == JobStatus.STATUS_PROGRESS ||
                    jobStatus == JobStatus.STATUS_PROGRESS_PREPROCESS ||
                    jobStatus == JobStatus.STATUS_UNKNOWN) ?
                    verbs[PRESENT_TENSE] : verbs[PAST_TENSE];
        } else {
            // Unmapped operations show "Busy" only while in progress or preprocessing. Any other
            // status, STATUS_UNKNOWN included, shows the enum name itself, such as
            // "JOB_SOMETHING", unlike mapped operations, which treat unknown as in progress.
            return (jobStatus == JobStatus.STATUS_PROGRESS || jobStatus == JobStatus.STATUS_PROGRESS_PREPROCESS) ?
                    "Busy" : operation.name();
        }
    }
}
