-- Core tables: organizations and their members, users and groups (local, LDAP and federated),
-- roles and rights, identity providers and federation settings, sessions and user preferences,
-- and the views the model maps read-only. Ids are BaseObjectId strings.

CREATE TABLE organization (
   org_id                      varchar(64)   NOT NULL,
   name                        varchar(255)  NOT NULL,
   display_name                varchar(255),
   description                 text,
   is_enabled                  boolean       NOT NULL,
   is_readonly                 boolean       NOT NULL,
   def_stored_vm_quota         integer       NOT NULL,
   def_deployed_vm_quota       integer       NOT NULL,
   use_default_smtp_server     boolean       NOT NULL,
   use_default_org_email       boolean       NOT NULL,
   consoles_per_vm_limit       integer,
   ops_per_org_limit           integer,
   ops_per_user_limit          integer,
   publish_allowed             boolean       NOT NULL DEFAULT false,
   publish_external_allowed    boolean       NOT NULL DEFAULT false,
   allow_library_subscriptions boolean       NOT NULL DEFAULT false,
   ldap_user_search_base       varchar(1024),
   ldap_group_search_base      varchar(1024),
   CONSTRAINT organization_pk PRIMARY KEY (org_id)
);

-- Organization names are looked up ignoring case, so they are unique ignoring case.
CREATE UNIQUE INDEX organization_name_uk ON organization (lower(name));

CREATE TABLE role (
   role_id     varchar(64)  NOT NULL,
   name        varchar(255) NOT NULL,
   description text,
   role_type   integer      NOT NULL,
   is_readonly boolean      NOT NULL DEFAULT false,
   bundle_key  varchar(255),
   CONSTRAINT role_pk PRIMARY KEY (role_id),
   CONSTRAINT role_name_uk UNIQUE (name)
);

CREATE TABLE rights (
   right_id          varchar(64)  NOT NULL,
   name              varchar(255) NOT NULL,
   description       text,
   category          varchar(255),
   service_namespace varchar(255),
   bundle_key        varchar(255),
   is_readonly       boolean      NOT NULL DEFAULT false,
   CONSTRAINT rights_pk PRIMARY KEY (right_id),
   CONSTRAINT rights_name_uk UNIQUE (name)
);

CREATE TABLE role_right (
   role_id  varchar(64) NOT NULL,
   right_id varchar(64) NOT NULL,
   CONSTRAINT role_right_pk PRIMARY KEY (role_id, right_id),
   CONSTRAINT role_right_role_fk FOREIGN KEY (role_id) REFERENCES role (role_id) ON DELETE CASCADE,
   CONSTRAINT role_right_right_fk FOREIGN KEY (right_id) REFERENCES rights (right_id) ON DELETE CASCADE
);

-- member_type is the EnumMemberType value: 1 user, 2 group, 3 organization. member_id is the id
-- of that user, group or organization. A member without a role of its own has a null role_id.
CREATE TABLE org_member (
   org_member_id     varchar(64)  NOT NULL,
   org_id            varchar(64)  NOT NULL,
   member_id         varchar(64)  NOT NULL,
   member_type       integer      NOT NULL,
   member_name       varchar(255),
   description       text,
   role_id           varchar(64),
   is_enabled        boolean      NOT NULL DEFAULT true,
   in_sync           boolean      NOT NULL DEFAULT true,
   is_stranded       boolean      NOT NULL DEFAULT false,
   lockout_time      timestamp,
   bad_logins        integer      NOT NULL DEFAULT 0,
   next_vapp_seq_num integer,
   stored_vm_quota   integer,
   deployed_vm_quota integer,
   CONSTRAINT org_member_pk PRIMARY KEY (org_member_id),
   CONSTRAINT org_member_org_fk FOREIGN KEY (org_id) REFERENCES organization (org_id),
   CONSTRAINT org_member_role_fk FOREIGN KEY (role_id) REFERENCES role (role_id),
   CONSTRAINT org_member_member_uk UNIQUE (org_id, member_type, member_id)
);

-- Member names are looked up ignoring case: two members of one kind in one organization may not
-- share a name. A clash on insert or rename raises a constraint violation.
CREATE UNIQUE INDEX org_member_name_uk ON org_member (org_id, member_type, lower(member_name));

-- Local and LDAP users. source_id is the member source the user comes from.
CREATE TABLE users (
   user_id           varchar(64)   NOT NULL,
   username          varchar(255)  NOT NULL,
   fullname          varchar(255),
   email             varchar(255),
   phone             varchar(255),
   im                varchar(255),
   password          varchar(255),
   external          boolean       NOT NULL DEFAULT false,
   name_in_source    varchar(1024),
   source_id         varchar(64),
   enable_alerts     boolean       NOT NULL DEFAULT false,
   alert_email       varchar(255),
   subject_prefix    varchar(255),
   is_default_cached boolean       NOT NULL DEFAULT false,
   token_key         bytea,
   CONSTRAINT users_pk PRIMARY KEY (user_id)
);

CREATE TABLE groups (
   id             varchar(64)   NOT NULL,
   name           varchar(255)  NOT NULL,
   description    text,
   name_in_source varchar(1024),
   source_id      varchar(64),
   CONSTRAINT groups_pk PRIMARY KEY (id)
);

CREATE TABLE users_groups (
   user_id  varchar(64) NOT NULL,
   group_id varchar(64) NOT NULL,
   CONSTRAINT users_groups_pk PRIMARY KEY (user_id, group_id),
   CONSTRAINT users_groups_user_fk FOREIGN KEY (user_id) REFERENCES users (user_id) ON DELETE CASCADE,
   CONSTRAINT users_groups_group_fk FOREIGN KEY (group_id) REFERENCES groups (id) ON DELETE CASCADE
);

CREATE TABLE saml_identity_provider_settings (
   id       varchar(64) NOT NULL,
   metadata text,
   CONSTRAINT saml_identity_provider_settings_pk PRIMARY KEY (id)
);

-- type is the IdentityProviderType name. An organization has at most one provider of each type.
CREATE TABLE identity_provider (
   id            varchar(64) NOT NULL,
   org_id        varchar(64) NOT NULL,
   type          varchar(32) NOT NULL,
   definition_id varchar(64),
   enabled       boolean     NOT NULL DEFAULT false,
   CONSTRAINT identity_provider_pk PRIMARY KEY (id),
   CONSTRAINT identity_provider_org_fk FOREIGN KEY (org_id) REFERENCES organization (org_id),
   CONSTRAINT identity_provider_org_type_uk UNIQUE (org_id, type)
);

CREATE TABLE federation_settings (
   org_id                  varchar(64) NOT NULL,
   key_store               bytea,
   expiration_date         timestamp,
   is_cert_expiry_notified boolean     NOT NULL DEFAULT false,
   CONSTRAINT federation_settings_pk PRIMARY KEY (org_id),
   CONSTRAINT federation_settings_org_fk FOREIGN KEY (org_id) REFERENCES organization (org_id)
);

CREATE TABLE saml_message_storage (
   message_id   varchar(255) NOT NULL,
   saml_message text,
   issue_date   timestamp,
   CONSTRAINT saml_message_storage_pk PRIMARY KEY (message_id)
);

-- Users and groups of a SAML identity provider: user_id and group_id are their names there.
CREATE TABLE federated_user (
   id            varchar(64)  NOT NULL,
   provider_id   varchar(64)  NOT NULL,
   user_id       varchar(255) NOT NULL,
   last_access   timestamp,
   email_address varchar(255),
   full_name     varchar(255),
   CONSTRAINT federated_user_pk PRIMARY KEY (id),
   CONSTRAINT federated_user_provider_fk FOREIGN KEY (provider_id) REFERENCES identity_provider (id)
);

CREATE TABLE federated_group (
   id          varchar(64)  NOT NULL,
   provider_id varchar(64)  NOT NULL,
   group_id    varchar(255) NOT NULL,
   CONSTRAINT federated_group_pk PRIMARY KEY (id),
   CONSTRAINT federated_group_provider_fk FOREIGN KEY (provider_id) REFERENCES identity_provider (id)
);

CREATE TABLE federated_user_group (
   user_id  varchar(64) NOT NULL,
   group_id varchar(64) NOT NULL,
   CONSTRAINT federated_user_group_pk PRIMARY KEY (user_id, group_id),
   CONSTRAINT federated_user_group_user_fk FOREIGN KEY (user_id) REFERENCES federated_user (id) ON DELETE CASCADE,
   CONSTRAINT federated_user_group_group_fk FOREIGN KEY (group_id) REFERENCES federated_group (id) ON DELETE CASCADE
);

-- The session id is stored as the bytes of its string. The queries name session_id and
-- date_last_accessed directly.
CREATE TABLE user_session (
   session_id         bytea       NOT NULL,
   user_id            varchar(64) NOT NULL,
   login_org_id       varchar(64) NOT NULL,
   create_time        timestamp   NOT NULL,
   date_last_accessed timestamp   NOT NULL,
   locale             varchar(32),
   client_ip_address  varchar(64),
   CONSTRAINT user_session_pk PRIMARY KEY (session_id)
);

-- Keyed by the org member id of the user.
CREATE TABLE org_user_preference (
   org_user_id                 varchar(64) NOT NULL,
   start_page                  integer     NOT NULL,
   number_of_items             integer     NOT NULL,
   deployment_lease_alert_time integer     NOT NULL,
   storage_lease_alert_time    integer     NOT NULL,
   CONSTRAINT org_user_preference_pk PRIMARY KEY (org_user_id),
   CONSTRAINT org_user_preference_member_fk FOREIGN KEY (org_user_id) REFERENCES org_member (org_member_id)
      ON DELETE CASCADE
);

-- vApps: the org vDC and organization they live in and the user who owns them.
CREATE TABLE vapp (
   id         varchar(64) NOT NULL,
   org_vdc_id varchar(64) NOT NULL,
   org_id     varchar(64) NOT NULL,
   user_id    varchar(64) NOT NULL,
   CONSTRAINT vapp_pk PRIMARY KEY (id)
);

-- Every user, local or LDAP (users) and federated (federated_user). org_id is the organization of
-- the user: for a federated user the one of its identity provider, for another user the first
-- organization it is a member of.
CREATE VIEW user_view AS
   SELECT u.user_id, u.username, u.fullname, u.email, u.phone, u.im, u.password, u.external, u.name_in_source,
          u.source_id, u.enable_alerts, u.alert_email, u.subject_prefix, u.is_default_cached, u.token_key,
          (SELECT min(m.org_id) FROM org_member m WHERE m.member_type = 1 AND m.member_id = u.user_id) AS org_id,
          CAST('INTEGRATED' AS varchar(32)) AS provider_type
   FROM users u
   UNION ALL
   SELECT f.id, f.user_id, f.full_name, f.email_address, NULL, NULL, NULL, true, f.user_id,
          NULL, false, NULL, NULL, false, NULL,
          p.org_id,
          CAST('SAML' AS varchar(32))
   FROM federated_user f JOIN identity_provider p ON p.id = f.provider_id;

-- The groups each user belongs to, local or LDAP and federated.
CREATE VIEW user_group_link AS
   SELECT user_id, group_id FROM users_groups
   UNION ALL
   SELECT user_id, group_id FROM federated_user_group;

-- A user member (org_member_id) of an organization and each role it inherits through a group
-- member of the same organization.
CREATE VIEW org_user_inherited_role_view AS
   SELECT DISTINCT u.org_id, u.org_member_id, g.role_id AS app_role_id
   FROM org_member u
   JOIN user_group_link l ON l.user_id = u.member_id
   JOIN org_member g ON g.org_id = u.org_id AND g.member_type = 2 AND g.member_id = l.group_id
   WHERE u.member_type = 1 AND g.role_id IS NOT NULL;

-- The user members of an organization that hold a role, their own or an inherited one.
CREATE VIEW organization_user_view AS
   SELECT m.org_id, m.member_id, m.org_member_id
   FROM org_member m
   WHERE m.member_type = 1
     AND (m.role_id IS NOT NULL
          OR EXISTS (SELECT 1 FROM org_user_inherited_role_view v WHERE v.org_member_id = m.org_member_id));

-- The user members of an organization that hold no role at all, so they are to be stranded.
CREATE VIEW possible_stranded_user AS
   SELECT m.org_member_id, m.org_id
   FROM org_member m
   WHERE m.member_type = 1 AND m.role_id IS NULL
     AND NOT EXISTS (SELECT 1 FROM org_user_inherited_role_view v WHERE v.org_member_id = m.org_member_id);

-- For each group member (org_member_id) of an organization that has a role, the users in that group.
CREATE VIEW organization_group_user_view AS
   SELECT g.org_id, l.user_id, g.org_member_id, g.role_id AS app_role_id
   FROM org_member g
   JOIN user_group_link l ON l.group_id = g.member_id
   WHERE g.member_type = 2 AND g.role_id IS NOT NULL;

-- The group members of organizations, local or LDAP and federated, with their identity provider
-- and role. A group without a role has the invalid role id and an empty role name. These columns
-- form the composite id of the mapped view, so none of them may be null.
CREATE VIEW organization_group_view AS
   SELECT m.org_member_id, m.member_id AS group_id, m.org_id, m.member_id, g.name,
          COALESCE(g.description, '') AS description, COALESCE(g.name_in_source, '') AS ldap_identifier,
          (SELECT p.id FROM identity_provider p WHERE p.org_id = m.org_id AND p.type = 'INTEGRATED') AS identity_provider_id,
          COALESCE(m.role_id, 'cfcd2084-95d5-35ef-a6e7-dff9f98764da') AS app_role_id, COALESCE(r.name, '') AS app_role_name
   FROM org_member m
   JOIN groups g ON g.id = m.member_id
   LEFT JOIN role r ON r.role_id = m.role_id
   WHERE m.member_type = 2
   UNION ALL
   SELECT m.org_member_id, m.member_id, m.org_id, m.member_id, f.group_id,
          COALESCE(m.description, ''), f.group_id,
          f.provider_id,
          COALESCE(m.role_id, 'cfcd2084-95d5-35ef-a6e7-dff9f98764da'), COALESCE(r.name, '')
   FROM org_member m
   JOIN federated_group f ON f.id = m.member_id
   LEFT JOIN role r ON r.role_id = m.role_id
   WHERE m.member_type = 2;

-- The users holding the system administrator role, directly or through a group.
CREATE VIEW admin_users_view AS
   SELECT m.member_id AS user_id
   FROM org_member m
   WHERE m.member_type = 1 AND m.role_id = 'fe17fa90-5153-339e-bb05-3726db369bd5'
   UNION
   SELECT l.user_id
   FROM org_member m
   JOIN user_group_link l ON l.group_id = m.member_id
   WHERE m.member_type = 2 AND m.role_id = 'fe17fa90-5153-339e-bb05-3726db369bd5';

-- The members of the system organization holding the system administrator role (the hidden system
-- user among them): user_id is set for a user, group_id for a group.
CREATE VIEW admin_user_group_view AS
   SELECT CASE WHEN m.member_type = 1 THEN m.member_id END AS user_id,
          CASE WHEN m.member_type = 2 THEN m.member_id END AS group_id
   FROM org_member m
   WHERE m.member_type IN (1, 2) AND m.role_id = 'fe17fa90-5153-339e-bb05-3726db369bd5'
     AND m.org_id = '29e1497f-37fe-3f23-8b32-6fefb6442c8c';

-- The number of vApps each user owns in each organization.
CREATE VIEW user_objects_view AS
   SELECT v.user_id, v.org_id, CAST(count(*) AS integer) AS num_obj
   FROM vapp v
   GROUP BY v.user_id, v.org_id;


-- Seed rows: the system organization, its hidden system user and the membership of that user,
-- the system identity provider, the built-in roles and rights.

INSERT INTO organization (org_id, name, display_name, description, is_enabled, is_readonly, def_stored_vm_quota,
   def_deployed_vm_quota, use_default_smtp_server, use_default_org_email, consoles_per_vm_limit, ops_per_org_limit,
   ops_per_user_limit, publish_allowed, publish_external_allowed, allow_library_subscriptions)
   VALUES ('29e1497f-37fe-3f23-8b32-6fefb6442c8c', 'System', 'System', '', true, true, 1000, 100, true, true, 5, 0, 0, false, false, false);

INSERT INTO users (user_id, username, fullname, email, phone, im, external, name_in_source, source_id, enable_alerts,
   is_default_cached)
   VALUES ('bdb1dd10-5679-379c-a82b-28edd1c8ccd2', 'system', 'system', '', '', '', false, 'system', '3959c5ac-49b9-3619-a11b-6db4dd752a98', false, false);

INSERT INTO role (role_id, name, description, role_type, is_readonly, bundle_key) VALUES
   ('fe17fa90-5153-339e-bb05-3726db369bd5', 'System Administrator', 'Built-in rights for administering this installation', 100, true, 'ROLE_ADMIN'),
   ('414caaf7-7287-380b-a3bb-3c9eb07d0304', 'Full Control', 'Share, Change Owner,  Delete, Edit', 1, true, 'ROLE_FULL_CONTROL'),
   ('3a11b2c4-2c5e-35aa-b26c-e612ed57a354', 'Change', 'Edit Properties, Read, Use', 1, true, 'ROLE_CHANGE'),
   ('02c059e9-0212-34c4-ad0d-96b7a47a13c7', 'Read', 'Read, Use', 1, true, 'ROLE_READ'),
   ('279ae0f1-e344-39a6-ae8e-8a036d77081f', 'Organization Administrator', 'Built-in rights for administering an organization', 100, false, 'ROLE_ORGANIZATION_ADMINISTRATOR'),
   ('417e1de6-2ccf-39b4-b5e8-b18e8c6068ff', 'Catalog Author', 'Rights given to a user who creates and publishes new catalogs', 100, false, 'ROLE_CATALOG_CREATOR'),
   ('6bca4b9c-a3d7-3089-853f-37291cdb375b', 'vApp Author', 'Rights given to a user who uses catalogs and creates vApps', 100, false, 'ROLE_VAPP_OWNER'),
   ('bb55eb81-d4e9-30dc-a612-54fafff57325', 'vApp User', 'Rights given to a user who uses vApps created by others', 100, false, 'ROLE_USER'),
   ('8aaaaefa-e627-3f4b-a71f-375e903b4b56', 'Console Access Only', 'Rights given to a user who can only view virtual machine state and properties and use the guest OS', 100, false, 'ROLE_VIEW_ONLY');

INSERT INTO org_member (org_member_id, org_id, member_id, member_type, member_name, description, role_id,
   is_enabled, in_sync, is_stranded, bad_logins, stored_vm_quota, deployed_vm_quota)
   VALUES ('be313dbf-ff42-3317-a0d8-4126285913af', '29e1497f-37fe-3f23-8b32-6fefb6442c8c', 'bdb1dd10-5679-379c-a82b-28edd1c8ccd2', 1, 'system', '', 'fe17fa90-5153-339e-bb05-3726db369bd5', true, true, false, 0, 0, 0);

INSERT INTO identity_provider (id, org_id, type, enabled) VALUES ('ce7a949c-9bd8-3604-8fea-6846fba51df9', '29e1497f-37fe-3f23-8b32-6fefb6442c8c', 'INTEGRATED', true);

INSERT INTO rights (right_id, name, description, category, is_readonly, bundle_key) VALUES
   ('2dc8abec-2e0d-3789-a5f9-ce0453160b53', 'vApp: Create / Reconfigure', 'vApp: Create / Reconfigure', 'vApp', true, 'RIGHT_VAPP_COMPOSE'),
   ('df05c07f-c537-3777-8d9b-a9cfe8d49014', 'vApp: Delete', 'vApp: Delete', 'vApp', true, 'RIGHT_VAPP_DELETE'),
   ('c2a29357-1b2a-3f9d-9cd6-de3d525d49f3', 'vApp: Edit Properties', 'vApp: Edit Properties', 'vApp', true, 'RIGHT_VAPP_EDIT'),
   ('580860cd-55bc-322d-ac39-4f9d8e3e1cd2', 'vApp: Power Operations', 'vApp: Power Operations', 'vApp', true, 'RIGHT_VAPP_POWER_OPERATIONS'),
   ('1222edb5-adb4-32c4-be70-0e88aef1f03b', 'vApp: Sharing', 'vApp: Sharing', 'vApp', true, 'RIGHT_VAPP_SHARING'),
   ('4965b0e7-9ed8-371d-8b08-fc716d20bf4b', 'vApp: Copy', 'vApp: Copy', 'vApp', true, 'RIGHT_VAPP_CLONE'),
   ('0efcfea8-d79f-3556-8275-0ba6e18ce05b', 'vApp: Use Console', 'vApp: Use Console', 'vApp', true, 'RIGHT_VAPP_USE_CONSOLE'),
   ('8832800f-575f-3501-ad84-8e15f3898f11', 'vApp: Change Owner', 'vApp: Change Owner', 'vApp', true, 'RIGHT_VAPP_CHANGE_OWNER'),
   ('af90833f-5014-3fa5-b7f7-f2e653ec200b', 'vApp: Snapshot Operations', 'vApp: Snapshot Operations', 'vApp', true, 'RIGHT_VAPP_SNAPSHOT_OPERATIONS'),
   ('ad2ca91e-9541-3869-a960-433e3f502a15', 'vApp: Upload', 'vApp: Upload', 'vApp', true, 'RIGHT_VAPP_UPLOAD'),
   ('5ce247aa-6155-3478-97e0-2480ff8747d1', 'vApp: Download', 'vApp: Download', 'vApp', true, 'RIGHT_VAPP_DOWNLOAD'),
   ('5250ab79-8f50-33f9-8af5-015cb39c380b', 'vApp: Edit VM Properties', 'vApp: Edit VM Properties', 'vApp', true, 'RIGHT_VAPP_EDIT_VM_PROPERTIES'),
   ('c6c827dc-fc42-33a8-844f-8ab5a91f8a6c', 'vApp: Edit VM Memory', 'vApp: Edit VM Memory', 'vApp', true, 'RIGHT_VAPP_EDIT_VM_MEMORY'),
   ('729a3828-8b63-31b2-88db-f56612a06722', 'vApp: Edit VM CPU', 'vApp: Edit VM CPU', 'vApp', true, 'RIGHT_VAPP_EDIT_VM_CPU'),
   ('f24fffde-f953-3976-9f2b-8b355b25881d', 'vApp: Edit VM Network', 'vApp: Edit VM Network', 'vApp', true, 'RIGHT_VAPP_EDIT_VM_NETWORK'),
   ('cd02b5f8-c54a-334a-b782-5d31a1d77d85', 'vApp: Edit VM Hard Disk', 'vApp: Edit VM Hard Disk', 'vApp', true, 'RIGHT_VAPP_EDIT_VM_HARDDISK'),
   ('b2bb3262-8724-3775-ab39-f8713782c856', 'vApp: Manage VM Password Settings', 'vApp: Manage VM Password Settings', 'vApp', true, 'RIGHT_VAPP_MANAGE_VM_PASSWORD_SETTINGS'),
   ('893b4d54-5677-3c89-a335-e10f96516e0c', 'Catalog: Create / Delete a Catalog', 'Catalog: Create / Delete a Catalog', 'Catalog', true, 'RIGHT_CATALOG_CREATE_DELETE'),
   ('9c449c77-f7d0-3944-bf13-e58abe1ca68c', 'Catalog: Edit Properties', 'Catalog: Edit Properties', 'Catalog', true, 'RIGHT_CATALOG_EDIT'),
   ('4886663f-ae31-37fc-9a70-3dbe2f24a8c5', 'Catalog: Add vApp from My Cloud', 'Catalog: Add vApp from My Cloud', 'Catalog', true, 'RIGHT_CATALOG_ADD_VAPP_TEMPLATE'),
   ('e2b61554-7dbf-3f9d-919f-bc59f7564153', 'Catalog: Publish', 'Catalog: Publish To Other Organizations', 'Catalog', true, 'RIGHT_CATALOG_PUBLISH'),
   ('79b736fb-1cb8-3e25-8ce4-b2c33b66909c', 'Catalog: Sharing', 'Catalog: Sharing To Users / Groups in the Current Organization', 'Catalog', true, 'RIGHT_CATALOG_SHARING'),
   ('fa4ce8f8-c640-3b65-8fa5-a863b56c3d51', 'Catalog: View Private and Shared Catalogs', 'Catalog: View Private and Shared Catalogs within Current Organization', 'Catalog', true, 'RIGHT_CATALOG_VIEW'),
   ('f01671e6-dfad-379d-b8e2-0d18e37ce993', 'Catalog: View Published Catalogs', 'Catalog: View Shared Catalogs from Other Organizations', 'Catalog', true, 'RIGHT_CATALOG_VIEW_PUBLISHED'),
   ('39ec03d4-440d-32cf-8507-f01acd822540', 'Catalog: Change Owner', 'Catalog: Change Owner', 'Catalog', true, 'RIGHT_CATALOG_CHANGE_OWNER'),
   ('e2b61554-7dbf-3f9d-919f-bc59f7564100', 'Catalog: VCSP Publish Subscribe', 'Catalog: VCSP Publish Subscribe', 'Catalog', true, 'RIGHT_CLSP_PUBLISH_SUBSCRIBE'),
   ('3eedbfb4-c4a3-373d-b4b5-d76ca363ab50', 'vApp Template / Media: Edit', 'vApp Template / Media: Edit', 'vApp Template / Media', true, 'RIGHT_TEMPLATE_MEDIA_EDIT'),
   ('86006d64-9326-3b60-9cbb-d4e511233cc8', 'vApp Template / Media: Create / Upload', 'vApp Template / Media: Create / Upload', 'vApp Template / Media', true, 'RIGHT_TEMPLATE_MEDIA_UPLOAD'),
   ('82f79ccf-3039-3436-aa99-06f1911f04eb', 'vApp Template: Download', 'vApp Template: Download', 'vApp Template / Media', true, 'RIGHT_TEMPLATE_MEDIA_EXPORT'),
   ('444def42-24a8-33b5-a780-13af93b52fac', 'vApp Template / Media: Copy', 'vApp Template / Media: Copy', 'vApp Template / Media', true, 'RIGHT_TEMPLATE_MEDIA_CLONE'),
   ('1aa46727-6192-365d-b571-5ce51beb3b48', 'vApp Template / Media: View', 'vApp Template / Media: View', 'vApp Template / Media', true, 'RIGHT_TEMPLATE_MEDIA_VIEW'),
   ('ab08b301-7f06-33a6-8f0c-eb8bdaa782d6', 'vApp Template: Add to My Cloud', 'vApp Template: Add to My Cloud', 'vApp Template / Media', true, 'RIGHT_VAPP_TEMPLATE_INSTANTIATE'),
   ('a9bb4826-fd63-3df8-b604-119748cc4878', 'Organization: Edit Properties', 'Organization: Edit Properties', 'Organization', true, 'RIGHT_ORG_EDIT'),
   ('ffa60ee8-2dd0-37dc-bc3e-17fbc5bdd1ce', 'Organization: Edit SMTP Settings', 'Organization: Edit SMTP Settings', 'Organization', true, 'RIGHT_ORG_EDIT_SMTP'),
   ('b065a1c4-4ba4-36b3-8a2b-2e5f2b05abd6', 'Organization: Edit Quotas Policy', 'Organization: Edit Quotas Policy', 'Organization', true, 'RIGHT_ORG_EDIT_QUOTAS_POLICY'),
   ('30a64c60-c5cc-3b4f-a321-5e6f2bca02c2', 'Organization: View', 'Organization: View', 'Organization', true, 'RIGHT_ORG_VIEW'),
   ('6cb3596a-15eb-3c2f-a657-5f14f2039719', 'Organization Network: Edit Properties', 'Organization Network: Edit Properties', 'Organization', true, 'RIGHT_ORG_NETWORK_EDIT'),
   ('194c71a1-3d68-3156-b789-6a6384028b78', 'Organization Network: View', 'Organization Network: View', 'Organization', true, 'RIGHT_ORG_NETWORK_VIEW'),
   ('39946bab-445e-3dfd-8fbe-e9afd2e52971', 'Organization: Edit Leases Policy', 'Organization: Edit Leases Policy', 'Organization', true, 'RIGHT_ORG_EDIT_LEASES_POLICY'),
   ('c666dbd5-559f-3567-8a3a-ba5938a24c12', 'Organization: Edit Password Policy', 'Organization: Edit Password Policy', 'Organization', true, 'RIGHT_ORG_EDIT_PASSWORD_POLICY'),
   ('60d60d89-6839-3fa7-a24e-cf5bb67cd3ff', 'Organization: Edit Federation Settings', 'Organization: Edit Federation Settings', 'Organization', true, 'RIGHT_ORG_EDIT_FEDERATION_SETTINGS'),
   ('f66d8e79-b584-3d79-a501-d71aaa2ebbf9', 'Organization vDC: View', 'Organization vDC: View', 'Organization vDC', true, 'RIGHT_ORG_VDC_VIEW'),
   ('5e579955-fe9d-3f0b-bc6b-a3da4db328f1', 'Group / User: View', 'Group / User: View', 'Group / User', true, 'RIGHT_GROUP_USER_VIEW'),
   ('68e7ea03-e095-323c-aafd-6f29be6d3997', 'General: Send Notification', 'General: Send Notification', 'General', true, 'RIGHT_GENERAL_NOTIFICATION'),
   ('2cd2d9d7-262c-34f8-8bee-fd92f422cc2c', 'General: Administrator Control', 'General: Administrator Control', 'General', true, 'RIGHT_GENERAL_ADMINISTRATOR_CONTROL'),
   ('0b8c8cd2-5af9-32ad-a0bd-dc356503a552', 'General: Administrator View', 'General: Administrator View', 'General', true, 'RIGHT_GENERAL_ADMINISTRATOR_VIEW'),
   ('438e45e9-9389-3e29-9073-638b36921a2a', 'Disk: Create', 'Disk: Create', 'Organization vDC', true, 'RIGHT_DISK_CREATE'),
   ('1e5ad20d-1023-34d1-b073-1ea30bce3854', 'Disk: Delete', 'Disk: Delete', 'Disk', true, 'RIGHT_DISK_DELETE'),
   ('7bbee458-b3c5-3252-ba5a-b1781b1c7b92', 'Disk: Edit Properties', 'Disk: Edit Properties', 'Disk', true, 'RIGHT_DISK_EDIT'),
   ('fd036ae5-b78b-3c9f-8f28-a7f6b33d0d92', 'Disk: View Properties', 'Disk: View Properties', 'Disk', true, 'RIGHT_DISK_VIEW'),
   ('5ddb661d-caf0-3680-9a74-59d4b06137f3', 'Disk: Change Owner', 'Disk: Change Owner', 'Disk', true, 'RIGHT_DISK_CHANGE_OWNER'),
   ('3379f74c-9961-3007-8547-981fcd080d52', 'Organization vDC Storage Profile: Set Default', 'Organization vDC Storage Profile: Set Default', 'Organization vDC Storage Profile', true, 'RIGHT_VDC_STORAGE_PROFILE_SETDEFAULT'),
   ('b080bb50-cff1-3258-9683-842d34255a95', 'Organization vDC Gateway: Configure Services', 'Organization vDC Gateway: Configure Services', 'Organization vDC Gateway', true, 'RIGHT_ORG_VDC_CONFIGURE_GATEWAY_SERVICES'),
   ('b0cfe989-521b-3d7f-9bc2-f23c74a99633', 'Organization vDC Network: Edit Properties', 'Organization vDC Network: Edit Properties', 'Organization vDC Network', true, 'RIGHT_ORG_VDC_NETWORK_EDIT'),
   ('2c8d98ef-4acc-3be4-9214-fcb9682b7a19', 'Organization vDC Network: View', 'Organization vDC Network: View', 'Organization vDC Network', true, 'RIGHT_ORG_VDC_NETWORK_VIEW');

INSERT INTO role_right (role_id, right_id) VALUES
   ('fe17fa90-5153-339e-bb05-3726db369bd5', '2dc8abec-2e0d-3789-a5f9-ce0453160b53'),
   ('fe17fa90-5153-339e-bb05-3726db369bd5', 'df05c07f-c537-3777-8d9b-a9cfe8d49014'),
   ('fe17fa90-5153-339e-bb05-3726db369bd5', 'c2a29357-1b2a-3f9d-9cd6-de3d525d49f3'),
   ('fe17fa90-5153-339e-bb05-3726db369bd5', '580860cd-55bc-322d-ac39-4f9d8e3e1cd2'),
   ('fe17fa90-5153-339e-bb05-3726db369bd5', '1222edb5-adb4-32c4-be70-0e88aef1f03b'),
   ('fe17fa90-5153-339e-bb05-3726db369bd5', '4965b0e7-9ed8-371d-8b08-fc716d20bf4b'),
   ('fe17fa90-5153-339e-bb05-3726db369bd5', '0efcfea8-d79f-3556-8275-0ba6e18ce05b'),
   ('fe17fa90-5153-339e-bb05-3726db369bd5', '8832800f-575f-3501-ad84-8e15f3898f11'),
   ('fe17fa90-5153-339e-bb05-3726db369bd5', 'af90833f-5014-3fa5-b7f7-f2e653ec200b'),
   ('fe17fa90-5153-339e-bb05-3726db369bd5', 'ad2ca91e-9541-3869-a960-433e3f502a15'),
   ('fe17fa90-5153-339e-bb05-3726db369bd5', '5ce247aa-6155-3478-97e0-2480ff8747d1'),
   ('fe17fa90-5153-339e-bb05-3726db369bd5', '5250ab79-8f50-33f9-8af5-015cb39c380b'),
   ('fe17fa90-5153-339e-bb05-3726db369bd5', 'c6c827dc-fc42-33a8-844f-8ab5a91f8a6c'),
   ('fe17fa90-5153-339e-bb05-3726db369bd5', '729a3828-8b63-31b2-88db-f56612a06722'),
   ('fe17fa90-5153-339e-bb05-3726db369bd5', 'f24fffde-f953-3976-9f2b-8b355b25881d'),
   ('fe17fa90-5153-339e-bb05-3726db369bd5', 'cd02b5f8-c54a-334a-b782-5d31a1d77d85'),
   ('fe17fa90-5153-339e-bb05-3726db369bd5', 'b2bb3262-8724-3775-ab39-f8713782c856'),
   ('fe17fa90-5153-339e-bb05-3726db369bd5', '893b4d54-5677-3c89-a335-e10f96516e0c'),
   ('fe17fa90-5153-339e-bb05-3726db369bd5', '9c449c77-f7d0-3944-bf13-e58abe1ca68c'),
   ('fe17fa90-5153-339e-bb05-3726db369bd5', '4886663f-ae31-37fc-9a70-3dbe2f24a8c5'),
   ('fe17fa90-5153-339e-bb05-3726db369bd5', 'e2b61554-7dbf-3f9d-919f-bc59f7564153'),
   ('fe17fa90-5153-339e-bb05-3726db369bd5', '79b736fb-1cb8-3e25-8ce4-b2c33b66909c'),
   ('fe17fa90-5153-339e-bb05-3726db369bd5', 'fa4ce8f8-c640-3b65-8fa5-a863b56c3d51'),
   ('fe17fa90-5153-339e-bb05-3726db369bd5', 'f01671e6-dfad-379d-b8e2-0d18e37ce993'),
   ('fe17fa90-5153-339e-bb05-3726db369bd5', '39ec03d4-440d-32cf-8507-f01acd822540'),
   ('fe17fa90-5153-339e-bb05-3726db369bd5', 'e2b61554-7dbf-3f9d-919f-bc59f7564100'),
   ('fe17fa90-5153-339e-bb05-3726db369bd5', '3eedbfb4-c4a3-373d-b4b5-d76ca363ab50'),
   ('fe17fa90-5153-339e-bb05-3726db369bd5', '86006d64-9326-3b60-9cbb-d4e511233cc8'),
   ('fe17fa90-5153-339e-bb05-3726db369bd5', '82f79ccf-3039-3436-aa99-06f1911f04eb'),
   ('fe17fa90-5153-339e-bb05-3726db369bd5', '444def42-24a8-33b5-a780-13af93b52fac'),
   ('fe17fa90-5153-339e-bb05-3726db369bd5', '1aa46727-6192-365d-b571-5ce51beb3b48'),
   ('fe17fa90-5153-339e-bb05-3726db369bd5', 'ab08b301-7f06-33a6-8f0c-eb8bdaa782d6'),
   ('fe17fa90-5153-339e-bb05-3726db369bd5', 'a9bb4826-fd63-3df8-b604-119748cc4878'),
   ('fe17fa90-5153-339e-bb05-3726db369bd5', 'ffa60ee8-2dd0-37dc-bc3e-17fbc5bdd1ce'),
   ('fe17fa90-5153-339e-bb05-3726db369bd5', 'b065a1c4-4ba4-36b3-8a2b-2e5f2b05abd6'),
   ('fe17fa90-5153-339e-bb05-3726db369bd5', '30a64c60-c5cc-3b4f-a321-5e6f2bca02c2'),
   ('fe17fa90-5153-339e-bb05-3726db369bd5', '6cb3596a-15eb-3c2f-a657-5f14f2039719'),
   ('fe17fa90-5153-339e-bb05-3726db369bd5', '194c71a1-3d68-3156-b789-6a6384028b78'),
   ('fe17fa90-5153-339e-bb05-3726db369bd5', '39946bab-445e-3dfd-8fbe-e9afd2e52971'),
   ('fe17fa90-5153-339e-bb05-3726db369bd5', 'c666dbd5-559f-3567-8a3a-ba5938a24c12'),
   ('fe17fa90-5153-339e-bb05-3726db369bd5', '60d60d89-6839-3fa7-a24e-cf5bb67cd3ff'),
   ('fe17fa90-5153-339e-bb05-3726db369bd5', 'f66d8e79-b584-3d79-a501-d71aaa2ebbf9'),
   ('fe17fa90-5153-339e-bb05-3726db369bd5', '5e579955-fe9d-3f0b-bc6b-a3da4db328f1'),
   ('fe17fa90-5153-339e-bb05-3726db369bd5', '68e7ea03-e095-323c-aafd-6f29be6d3997'),
   ('fe17fa90-5153-339e-bb05-3726db369bd5', '2cd2d9d7-262c-34f8-8bee-fd92f422cc2c'),
   ('fe17fa90-5153-339e-bb05-3726db369bd5', '0b8c8cd2-5af9-32ad-a0bd-dc356503a552'),
   ('fe17fa90-5153-339e-bb05-3726db369bd5', '438e45e9-9389-3e29-9073-638b36921a2a'),
   ('fe17fa90-5153-339e-bb05-3726db369bd5', '1e5ad20d-1023-34d1-b073-1ea30bce3854'),
   ('fe17fa90-5153-339e-bb05-3726db369bd5', '7bbee458-b3c5-3252-ba5a-b1781b1c7b92'),
   ('fe17fa90-5153-339e-bb05-3726db369bd5', 'fd036ae5-b78b-3c9f-8f28-a7f6b33d0d92'),
   ('fe17fa90-5153-339e-bb05-3726db369bd5', '5ddb661d-caf0-3680-9a74-59d4b06137f3'),
   ('fe17fa90-5153-339e-bb05-3726db369bd5', '3379f74c-9961-3007-8547-981fcd080d52'),
   ('fe17fa90-5153-339e-bb05-3726db369bd5', 'b080bb50-cff1-3258-9683-842d34255a95'),
   ('fe17fa90-5153-339e-bb05-3726db369bd5', 'b0cfe989-521b-3d7f-9bc2-f23c74a99633'),
   ('fe17fa90-5153-339e-bb05-3726db369bd5', '2c8d98ef-4acc-3be4-9214-fcb9682b7a19'),
   ('414caaf7-7287-380b-a3bb-3c9eb07d0304', '2dc8abec-2e0d-3789-a5f9-ce0453160b53'),
   ('414caaf7-7287-380b-a3bb-3c9eb07d0304', 'df05c07f-c537-3777-8d9b-a9cfe8d49014'),
   ('414caaf7-7287-380b-a3bb-3c9eb07d0304', 'c2a29357-1b2a-3f9d-9cd6-de3d525d49f3'),
   ('414caaf7-7287-380b-a3bb-3c9eb07d0304', '580860cd-55bc-322d-ac39-4f9d8e3e1cd2'),
   ('414caaf7-7287-380b-a3bb-3c9eb07d0304', '1222edb5-adb4-32c4-be70-0e88aef1f03b'),
   ('414caaf7-7287-380b-a3bb-3c9eb07d0304', '4965b0e7-9ed8-371d-8b08-fc716d20bf4b'),
   ('414caaf7-7287-380b-a3bb-3c9eb07d0304', '0efcfea8-d79f-3556-8275-0ba6e18ce05b'),
   ('414caaf7-7287-380b-a3bb-3c9eb07d0304', '8832800f-575f-3501-ad84-8e15f3898f11'),
   ('414caaf7-7287-380b-a3bb-3c9eb07d0304', 'ad2ca91e-9541-3869-a960-433e3f502a15'),
   ('414caaf7-7287-380b-a3bb-3c9eb07d0304', '5ce247aa-6155-3478-97e0-2480ff8747d1'),
   ('414caaf7-7287-380b-a3bb-3c9eb07d0304', '5250ab79-8f50-33f9-8af5-015cb39c380b'),
   ('414caaf7-7287-380b-a3bb-3c9eb07d0304', 'c6c827dc-fc42-33a8-844f-8ab5a91f8a6c'),
   ('414caaf7-7287-380b-a3bb-3c9eb07d0304', '729a3828-8b63-31b2-88db-f56612a06722'),
   ('414caaf7-7287-380b-a3bb-3c9eb07d0304', 'f24fffde-f953-3976-9f2b-8b355b25881d'),
   ('414caaf7-7287-380b-a3bb-3c9eb07d0304', 'cd02b5f8-c54a-334a-b782-5d31a1d77d85'),
   ('414caaf7-7287-380b-a3bb-3c9eb07d0304', 'b2bb3262-8724-3775-ab39-f8713782c856'),
   ('414caaf7-7287-380b-a3bb-3c9eb07d0304', '9c449c77-f7d0-3944-bf13-e58abe1ca68c'),
   ('414caaf7-7287-380b-a3bb-3c9eb07d0304', '4886663f-ae31-37fc-9a70-3dbe2f24a8c5'),
   ('414caaf7-7287-380b-a3bb-3c9eb07d0304', 'e2b61554-7dbf-3f9d-919f-bc59f7564153'),
   ('414caaf7-7287-380b-a3bb-3c9eb07d0304', '79b736fb-1cb8-3e25-8ce4-b2c33b66909c'),
   ('414caaf7-7287-380b-a3bb-3c9eb07d0304', 'fa4ce8f8-c640-3b65-8fa5-a863b56c3d51'),
   ('414caaf7-7287-380b-a3bb-3c9eb07d0304', 'f01671e6-dfad-379d-b8e2-0d18e37ce993'),
   ('414caaf7-7287-380b-a3bb-3c9eb07d0304', '39ec03d4-440d-32cf-8507-f01acd822540'),
   ('414caaf7-7287-380b-a3bb-3c9eb07d0304', 'e2b61554-7dbf-3f9d-919f-bc59f7564100'),
   ('414caaf7-7287-380b-a3bb-3c9eb07d0304', '3eedbfb4-c4a3-373d-b4b5-d76ca363ab50'),
   ('414caaf7-7287-380b-a3bb-3c9eb07d0304', '86006d64-9326-3b60-9cbb-d4e511233cc8'),
   ('414caaf7-7287-380b-a3bb-3c9eb07d0304', '82f79ccf-3039-3436-aa99-06f1911f04eb'),
   ('414caaf7-7287-380b-a3bb-3c9eb07d0304', '444def42-24a8-33b5-a780-13af93b52fac'),
   ('414caaf7-7287-380b-a3bb-3c9eb07d0304', '1aa46727-6192-365d-b571-5ce51beb3b48'),
   ('414caaf7-7287-380b-a3bb-3c9eb07d0304', 'ab08b301-7f06-33a6-8f0c-eb8bdaa782d6'),
   ('3a11b2c4-2c5e-35aa-b26c-e612ed57a354', 'c2a29357-1b2a-3f9d-9cd6-de3d525d49f3'),
   ('3a11b2c4-2c5e-35aa-b26c-e612ed57a354', '580860cd-55bc-322d-ac39-4f9d8e3e1cd2'),
   ('3a11b2c4-2c5e-35aa-b26c-e612ed57a354', '4965b0e7-9ed8-371d-8b08-fc716d20bf4b'),
   ('3a11b2c4-2c5e-35aa-b26c-e612ed57a354', '0efcfea8-d79f-3556-8275-0ba6e18ce05b'),
   ('3a11b2c4-2c5e-35aa-b26c-e612ed57a354', '5250ab79-8f50-33f9-8af5-015cb39c380b'),
   ('3a11b2c4-2c5e-35aa-b26c-e612ed57a354', 'c6c827dc-fc42-33a8-844f-8ab5a91f8a6c'),
   ('3a11b2c4-2c5e-35aa-b26c-e612ed57a354', '729a3828-8b63-31b2-88db-f56612a06722'),
   ('3a11b2c4-2c5e-35aa-b26c-e612ed57a354', 'f24fffde-f953-3976-9f2b-8b355b25881d'),
   ('3a11b2c4-2c5e-35aa-b26c-e612ed57a354', 'cd02b5f8-c54a-334a-b782-5d31a1d77d85'),
   ('3a11b2c4-2c5e-35aa-b26c-e612ed57a354', '9c449c77-f7d0-3944-bf13-e58abe1ca68c'),
   ('3a11b2c4-2c5e-35aa-b26c-e612ed57a354', '4886663f-ae31-37fc-9a70-3dbe2f24a8c5'),
   ('3a11b2c4-2c5e-35aa-b26c-e612ed57a354', 'e2b61554-7dbf-3f9d-919f-bc59f7564153'),
   ('3a11b2c4-2c5e-35aa-b26c-e612ed57a354', 'fa4ce8f8-c640-3b65-8fa5-a863b56c3d51'),
   ('3a11b2c4-2c5e-35aa-b26c-e612ed57a354', 'f01671e6-dfad-379d-b8e2-0d18e37ce993'),
   ('3a11b2c4-2c5e-35aa-b26c-e612ed57a354', 'e2b61554-7dbf-3f9d-919f-bc59f7564100'),
   ('3a11b2c4-2c5e-35aa-b26c-e612ed57a354', '3eedbfb4-c4a3-373d-b4b5-d76ca363ab50'),
   ('3a11b2c4-2c5e-35aa-b26c-e612ed57a354', '86006d64-9326-3b60-9cbb-d4e511233cc8'),
   ('3a11b2c4-2c5e-35aa-b26c-e612ed57a354', '82f79ccf-3039-3436-aa99-06f1911f04eb'),
   ('3a11b2c4-2c5e-35aa-b26c-e612ed57a354', '444def42-24a8-33b5-a780-13af93b52fac'),
   ('3a11b2c4-2c5e-35aa-b26c-e612ed57a354', '1aa46727-6192-365d-b571-5ce51beb3b48'),
   ('3a11b2c4-2c5e-35aa-b26c-e612ed57a354', 'ab08b301-7f06-33a6-8f0c-eb8bdaa782d6'),
   ('02c059e9-0212-34c4-ad0d-96b7a47a13c7', '4965b0e7-9ed8-371d-8b08-fc716d20bf4b'),
   ('02c059e9-0212-34c4-ad0d-96b7a47a13c7', '0efcfea8-d79f-3556-8275-0ba6e18ce05b'),
   ('02c059e9-0212-34c4-ad0d-96b7a47a13c7', 'fa4ce8f8-c640-3b65-8fa5-a863b56c3d51'),
   ('02c059e9-0212-34c4-ad0d-96b7a47a13c7', 'f01671e6-dfad-379d-b8e2-0d18e37ce993'),
   ('02c059e9-0212-34c4-ad0d-96b7a47a13c7', '82f79ccf-3039-3436-aa99-06f1911f04eb'),
   ('02c059e9-0212-34c4-ad0d-96b7a47a13c7', '444def42-24a8-33b5-a780-13af93b52fac'),
   ('02c059e9-0212-34c4-ad0d-96b7a47a13c7', '1aa46727-6192-365d-b571-5ce51beb3b48'),
   ('02c059e9-0212-34c4-ad0d-96b7a47a13c7', 'ab08b301-7f06-33a6-8f0c-eb8bdaa782d6'),
   ('279ae0f1-e344-39a6-ae8e-8a036d77081f', '2dc8abec-2e0d-3789-a5f9-ce0453160b53'),
   ('279ae0f1-e344-39a6-ae8e-8a036d77081f', 'df05c07f-c537-3777-8d9b-a9cfe8d49014'),
   ('279ae0f1-e344-39a6-ae8e-8a036d77081f', 'c2a29357-1b2a-3f9d-9cd6-de3d525d49f3'),
   ('279ae0f1-e344-39a6-ae8e-8a036d77081f', '580860cd-55bc-322d-ac39-4f9d8e3e1cd2'),
   ('279ae0f1-e344-39a6-ae8e-8a036d77081f', '1222edb5-adb4-32c4-be70-0e88aef1f03b'),
   ('279ae0f1-e344-39a6-ae8e-8a036d77081f', '4965b0e7-9ed8-371d-8b08-fc716d20bf4b'),
   ('279ae0f1-e344-39a6-ae8e-8a036d77081f', '0efcfea8-d79f-3556-8275-0ba6e18ce05b'),
   ('279ae0f1-e344-39a6-ae8e-8a036d77081f', '8832800f-575f-3501-ad84-8e15f3898f11'),
   ('279ae0f1-e344-39a6-ae8e-8a036d77081f', 'af90833f-5014-3fa5-b7f7-f2e653ec200b'),
   ('279ae0f1-e344-39a6-ae8e-8a036d77081f', 'ad2ca91e-9541-3869-a960-433e3f502a15'),
   ('279ae0f1-e344-39a6-ae8e-8a036d77081f', '5ce247aa-6155-3478-97e0-2480ff8747d1'),
   ('279ae0f1-e344-39a6-ae8e-8a036d77081f', '5250ab79-8f50-33f9-8af5-015cb39c380b'),
   ('279ae0f1-e344-39a6-ae8e-8a036d77081f', 'c6c827dc-fc42-33a8-844f-8ab5a91f8a6c'),
   ('279ae0f1-e344-39a6-ae8e-8a036d77081f', '729a3828-8b63-31b2-88db-f56612a06722'),
   ('279ae0f1-e344-39a6-ae8e-8a036d77081f', 'f24fffde-f953-3976-9f2b-8b355b25881d'),
   ('279ae0f1-e344-39a6-ae8e-8a036d77081f', 'cd02b5f8-c54a-334a-b782-5d31a1d77d85'),
   ('279ae0f1-e344-39a6-ae8e-8a036d77081f', 'b2bb3262-8724-3775-ab39-f8713782c856'),
   ('279ae0f1-e344-39a6-ae8e-8a036d77081f', '893b4d54-5677-3c89-a335-e10f96516e0c'),
   ('279ae0f1-e344-39a6-ae8e-8a036d77081f', '9c449c77-f7d0-3944-bf13-e58abe1ca68c'),
   ('279ae0f1-e344-39a6-ae8e-8a036d77081f', '4886663f-ae31-37fc-9a70-3dbe2f24a8c5'),
   ('279ae0f1-e344-39a6-ae8e-8a036d77081f', 'e2b61554-7dbf-3f9d-919f-bc59f7564153'),
   ('279ae0f1-e344-39a6-ae8e-8a036d77081f', '79b736fb-1cb8-3e25-8ce4-b2c33b66909c'),
   ('279ae0f1-e344-39a6-ae8e-8a036d77081f', 'fa4ce8f8-c640-3b65-8fa5-a863b56c3d51'),
   ('279ae0f1-e344-39a6-ae8e-8a036d77081f', 'f01671e6-dfad-379d-b8e2-0d18e37ce993'),
   ('279ae0f1-e344-39a6-ae8e-8a036d77081f', '39ec03d4-440d-32cf-8507-f01acd822540'),
   ('279ae0f1-e344-39a6-ae8e-8a036d77081f', 'e2b61554-7dbf-3f9d-919f-bc59f7564100'),
   ('279ae0f1-e344-39a6-ae8e-8a036d77081f', '3eedbfb4-c4a3-373d-b4b5-d76ca363ab50'),
   ('279ae0f1-e344-39a6-ae8e-8a036d77081f', '86006d64-9326-3b60-9cbb-d4e511233cc8'),
   ('279ae0f1-e344-39a6-ae8e-8a036d77081f', '82f79ccf-3039-3436-aa99-06f1911f04eb'),
   ('279ae0f1-e344-39a6-ae8e-8a036d77081f', '444def42-24a8-33b5-a780-13af93b52fac'),
   ('279ae0f1-e344-39a6-ae8e-8a036d77081f', '1aa46727-6192-365d-b571-5ce51beb3b48'),
   ('279ae0f1-e344-39a6-ae8e-8a036d77081f', 'ab08b301-7f06-33a6-8f0c-eb8bdaa782d6'),
   ('279ae0f1-e344-39a6-ae8e-8a036d77081f', 'a9bb4826-fd63-3df8-b604-119748cc4878'),
   ('279ae0f1-e344-39a6-ae8e-8a036d77081f', 'ffa60ee8-2dd0-37dc-bc3e-17fbc5bdd1ce'),
   ('279ae0f1-e344-39a6-ae8e-8a036d77081f', 'b065a1c4-4ba4-36b3-8a2b-2e5f2b05abd6'),
   ('279ae0f1-e344-39a6-ae8e-8a036d77081f', '30a64c60-c5cc-3b4f-a321-5e6f2bca02c2'),
   ('279ae0f1-e344-39a6-ae8e-8a036d77081f', '6cb3596a-15eb-3c2f-a657-5f14f2039719'),
   ('279ae0f1-e344-39a6-ae8e-8a036d77081f', '194c71a1-3d68-3156-b789-6a6384028b78'),
   ('279ae0f1-e344-39a6-ae8e-8a036d77081f', '39946bab-445e-3dfd-8fbe-e9afd2e52971'),
   ('279ae0f1-e344-39a6-ae8e-8a036d77081f', 'c666dbd5-559f-3567-8a3a-ba5938a24c12'),
   ('279ae0f1-e344-39a6-ae8e-8a036d77081f', '60d60d89-6839-3fa7-a24e-cf5bb67cd3ff'),
   ('279ae0f1-e344-39a6-ae8e-8a036d77081f', 'f66d8e79-b584-3d79-a501-d71aaa2ebbf9'),
   ('279ae0f1-e344-39a6-ae8e-8a036d77081f', '5e579955-fe9d-3f0b-bc6b-a3da4db328f1'),
   ('279ae0f1-e344-39a6-ae8e-8a036d77081f', '68e7ea03-e095-323c-aafd-6f29be6d3997'),
   ('279ae0f1-e344-39a6-ae8e-8a036d77081f', '2cd2d9d7-262c-34f8-8bee-fd92f422cc2c'),
   ('279ae0f1-e344-39a6-ae8e-8a036d77081f', '0b8c8cd2-5af9-32ad-a0bd-dc356503a552'),
   ('279ae0f1-e344-39a6-ae8e-8a036d77081f', '438e45e9-9389-3e29-9073-638b36921a2a'),
   ('279ae0f1-e344-39a6-ae8e-8a036d77081f', '1e5ad20d-1023-34d1-b073-1ea30bce3854'),
   ('279ae0f1-e344-39a6-ae8e-8a036d77081f', '7bbee458-b3c5-3252-ba5a-b1781b1c7b92'),
   ('279ae0f1-e344-39a6-ae8e-8a036d77081f', 'fd036ae5-b78b-3c9f-8f28-a7f6b33d0d92'),
   ('279ae0f1-e344-39a6-ae8e-8a036d77081f', '5ddb661d-caf0-3680-9a74-59d4b06137f3'),
   ('279ae0f1-e344-39a6-ae8e-8a036d77081f', '3379f74c-9961-3007-8547-981fcd080d52'),
   ('279ae0f1-e344-39a6-ae8e-8a036d77081f', 'b080bb50-cff1-3258-9683-842d34255a95'),
   ('279ae0f1-e344-39a6-ae8e-8a036d77081f', 'b0cfe989-521b-3d7f-9bc2-f23c74a99633'),
   ('279ae0f1-e344-39a6-ae8e-8a036d77081f', '2c8d98ef-4acc-3be4-9214-fcb9682b7a19'),
   ('417e1de6-2ccf-39b4-b5e8-b18e8c6068ff', '2dc8abec-2e0d-3789-a5f9-ce0453160b53'),
   ('417e1de6-2ccf-39b4-b5e8-b18e8c6068ff', 'df05c07f-c537-3777-8d9b-a9cfe8d49014'),
   ('417e1de6-2ccf-39b4-b5e8-b18e8c6068ff', 'c2a29357-1b2a-3f9d-9cd6-de3d525d49f3'),
   ('417e1de6-2ccf-39b4-b5e8-b18e8c6068ff', '580860cd-55bc-322d-ac39-4f9d8e3e1cd2'),
   ('417e1de6-2ccf-39b4-b5e8-b18e8c6068ff', '1222edb5-adb4-32c4-be70-0e88aef1f03b'),
   ('417e1de6-2ccf-39b4-b5e8-b18e8c6068ff', '4965b0e7-9ed8-371d-8b08-fc716d20bf4b'),
   ('417e1de6-2ccf-39b4-b5e8-b18e8c6068ff', '0efcfea8-d79f-3556-8275-0ba6e18ce05b'),
   ('417e1de6-2ccf-39b4-b5e8-b18e8c6068ff', 'ad2ca91e-9541-3869-a960-433e3f502a15'),
   ('417e1de6-2ccf-39b4-b5e8-b18e8c6068ff', '5ce247aa-6155-3478-97e0-2480ff8747d1'),
   ('417e1de6-2ccf-39b4-b5e8-b18e8c6068ff', '5250ab79-8f50-33f9-8af5-015cb39c380b'),
   ('417e1de6-2ccf-39b4-b5e8-b18e8c6068ff', 'c6c827dc-fc42-33a8-844f-8ab5a91f8a6c'),
   ('417e1de6-2ccf-39b4-b5e8-b18e8c6068ff', '729a3828-8b63-31b2-88db-f56612a06722'),
   ('417e1de6-2ccf-39b4-b5e8-b18e8c6068ff', 'f24fffde-f953-3976-9f2b-8b355b25881d'),
   ('417e1de6-2ccf-39b4-b5e8-b18e8c6068ff', 'cd02b5f8-c54a-334a-b782-5d31a1d77d85'),
   ('417e1de6-2ccf-39b4-b5e8-b18e8c6068ff', 'b2bb3262-8724-3775-ab39-f8713782c856'),
   ('417e1de6-2ccf-39b4-b5e8-b18e8c6068ff', '893b4d54-5677-3c89-a335-e10f96516e0c'),
   ('417e1de6-2ccf-39b4-b5e8-b18e8c6068ff', '9c449c77-f7d0-3944-bf13-e58abe1ca68c'),
   ('417e1de6-2ccf-39b4-b5e8-b18e8c6068ff', '4886663f-ae31-37fc-9a70-3dbe2f24a8c5'),
   ('417e1de6-2ccf-39b4-b5e8-b18e8c6068ff', 'e2b61554-7dbf-3f9d-919f-bc59f7564153'),
   ('417e1de6-2ccf-39b4-b5e8-b18e8c6068ff', '79b736fb-1cb8-3e25-8ce4-b2c33b66909c'),
   ('417e1de6-2ccf-39b4-b5e8-b18e8c6068ff', 'fa4ce8f8-c640-3b65-8fa5-a863b56c3d51'),
   ('417e1de6-2ccf-39b4-b5e8-b18e8c6068ff', 'e2b61554-7dbf-3f9d-919f-bc59f7564100'),
   ('417e1de6-2ccf-39b4-b5e8-b18e8c6068ff', '3eedbfb4-c4a3-373d-b4b5-d76ca363ab50'),
   ('417e1de6-2ccf-39b4-b5e8-b18e8c6068ff', '86006d64-9326-3b60-9cbb-d4e511233cc8'),
   ('417e1de6-2ccf-39b4-b5e8-b18e8c6068ff', '82f79ccf-3039-3436-aa99-06f1911f04eb'),
   ('417e1de6-2ccf-39b4-b5e8-b18e8c6068ff', '444def42-24a8-33b5-a780-13af93b52fac'),
   ('417e1de6-2ccf-39b4-b5e8-b18e8c6068ff', '1aa46727-6192-365d-b571-5ce51beb3b48'),
   ('417e1de6-2ccf-39b4-b5e8-b18e8c6068ff', 'ab08b301-7f06-33a6-8f0c-eb8bdaa782d6'),
   ('417e1de6-2ccf-39b4-b5e8-b18e8c6068ff', '438e45e9-9389-3e29-9073-638b36921a2a'),
   ('417e1de6-2ccf-39b4-b5e8-b18e8c6068ff', '1e5ad20d-1023-34d1-b073-1ea30bce3854'),
   ('417e1de6-2ccf-39b4-b5e8-b18e8c6068ff', '7bbee458-b3c5-3252-ba5a-b1781b1c7b92'),
   ('417e1de6-2ccf-39b4-b5e8-b18e8c6068ff', 'fd036ae5-b78b-3c9f-8f28-a7f6b33d0d92'),
   ('6bca4b9c-a3d7-3089-853f-37291cdb375b', '2dc8abec-2e0d-3789-a5f9-ce0453160b53'),
   ('6bca4b9c-a3d7-3089-853f-37291cdb375b', 'df05c07f-c537-3777-8d9b-a9cfe8d49014'),
   ('6bca4b9c-a3d7-3089-853f-37291cdb375b', 'c2a29357-1b2a-3f9d-9cd6-de3d525d49f3'),
   ('6bca4b9c-a3d7-3089-853f-37291cdb375b', '580860cd-55bc-322d-ac39-4f9d8e3e1cd2'),
   ('6bca4b9c-a3d7-3089-853f-37291cdb375b', '1222edb5-adb4-32c4-be70-0e88aef1f03b'),
   ('6bca4b9c-a3d7-3089-853f-37291cdb375b', '4965b0e7-9ed8-371d-8b08-fc716d20bf4b'),
   ('6bca4b9c-a3d7-3089-853f-37291cdb375b', '0efcfea8-d79f-3556-8275-0ba6e18ce05b'),
   ('6bca4b9c-a3d7-3089-853f-37291cdb375b', 'ad2ca91e-9541-3869-a960-433e3f502a15'),
   ('6bca4b9c-a3d7-3089-853f-37291cdb375b', '5ce247aa-6155-3478-97e0-2480ff8747d1'),
   ('6bca4b9c-a3d7-3089-853f-37291cdb375b', '5250ab79-8f50-33f9-8af5-015cb39c380b'),
   ('6bca4b9c-a3d7-3089-853f-37291cdb375b', 'c6c827dc-fc42-33a8-844f-8ab5a91f8a6c'),
   ('6bca4b9c-a3d7-3089-853f-37291cdb375b', '729a3828-8b63-31b2-88db-f56612a06722'),
   ('6bca4b9c-a3d7-3089-853f-37291cdb375b', 'f24fffde-f953-3976-9f2b-8b355b25881d'),
   ('6bca4b9c-a3d7-3089-853f-37291cdb375b', 'cd02b5f8-c54a-334a-b782-5d31a1d77d85'),
   ('6bca4b9c-a3d7-3089-853f-37291cdb375b', 'b2bb3262-8724-3775-ab39-f8713782c856'),
   ('6bca4b9c-a3d7-3089-853f-37291cdb375b', '4886663f-ae31-37fc-9a70-3dbe2f24a8c5'),
   ('6bca4b9c-a3d7-3089-853f-37291cdb375b', 'fa4ce8f8-c640-3b65-8fa5-a863b56c3d51'),
   ('6bca4b9c-a3d7-3089-853f-37291cdb375b', '444def42-24a8-33b5-a780-13af93b52fac'),
   ('6bca4b9c-a3d7-3089-853f-37291cdb375b', '1aa46727-6192-365d-b571-5ce51beb3b48'),
   ('6bca4b9c-a3d7-3089-853f-37291cdb375b', 'ab08b301-7f06-33a6-8f0c-eb8bdaa782d6'),
   ('6bca4b9c-a3d7-3089-853f-37291cdb375b', '438e45e9-9389-3e29-9073-638b36921a2a'),
   ('6bca4b9c-a3d7-3089-853f-37291cdb375b', '1e5ad20d-1023-34d1-b073-1ea30bce3854'),
   ('6bca4b9c-a3d7-3089-853f-37291cdb375b', '7bbee458-b3c5-3252-ba5a-b1781b1c7b92'),
   ('6bca4b9c-a3d7-3089-853f-37291cdb375b', 'fd036ae5-b78b-3c9f-8f28-a7f6b33d0d92'),
   ('bb55eb81-d4e9-30dc-a612-54fafff57325', 'df05c07f-c537-3777-8d9b-a9cfe8d49014'),
   ('bb55eb81-d4e9-30dc-a612-54fafff57325', 'c2a29357-1b2a-3f9d-9cd6-de3d525d49f3'),
   ('bb55eb81-d4e9-30dc-a612-54fafff57325', '580860cd-55bc-322d-ac39-4f9d8e3e1cd2'),
   ('bb55eb81-d4e9-30dc-a612-54fafff57325', '1222edb5-adb4-32c4-be70-0e88aef1f03b'),
   ('bb55eb81-d4e9-30dc-a612-54fafff57325', '4965b0e7-9ed8-371d-8b08-fc716d20bf4b'),
   ('bb55eb81-d4e9-30dc-a612-54fafff57325', '0efcfea8-d79f-3556-8275-0ba6e18ce05b'),
   ('bb55eb81-d4e9-30dc-a612-54fafff57325', '5250ab79-8f50-33f9-8af5-015cb39c380b'),
   ('bb55eb81-d4e9-30dc-a612-54fafff57325', 'f24fffde-f953-3976-9f2b-8b355b25881d'),
   ('bb55eb81-d4e9-30dc-a612-54fafff57325', 'b2bb3262-8724-3775-ab39-f8713782c856'),
   ('bb55eb81-d4e9-30dc-a612-54fafff57325', '1aa46727-6192-365d-b571-5ce51beb3b48'),
   ('bb55eb81-d4e9-30dc-a612-54fafff57325', 'ab08b301-7f06-33a6-8f0c-eb8bdaa782d6'),
   ('bb55eb81-d4e9-30dc-a612-54fafff57325', 'fd036ae5-b78b-3c9f-8f28-a7f6b33d0d92'),
   ('8aaaaefa-e627-3f4b-a71f-375e903b4b56', '0efcfea8-d79f-3556-8275-0ba6e18ce05b'),
   ('8aaaaefa-e627-3f4b-a71f-375e903b4b56', 'b2bb3262-8724-3775-ab39-f8713782c856');
