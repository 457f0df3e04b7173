-- Jobs and last jobs, LDAP providers and schemas, member sources and their organization links,
-- SMTP and email settings per organization, ACLs, per-object settings and localization
-- resources. Runs after 10-core.sql, which creates the organization table.

-- Jobs (Jobs). Text columns hold 2000 characters, the limit CJob truncates to.
-- object_id and object_type hold the job's object ref, matched by id and type only.
CREATE TABLE jobs (
   id                                varchar(64)   NOT NULL,
   operation                         varchar(128),
   status                            integer       NOT NULL,
   job_type                          integer       NOT NULL,
   starttime                         timestamp,
   stoptime                          timestamp,
   service_name                      varchar(255),
   object_id                         varchar(64),
   object_type                       varchar(128),
   object_name                       varchar(255),
   object_type_full                  varchar(2000),
   external_object_id                varchar(255),
   external_object_type              varchar(255),
   external_object_name              varchar(255),
   external_object_href              varchar(2000),
   operation_full                    varchar(2000),
   admin_details                     varchar(2000),
   user_details                      varchar(2000),
   debug                             varchar(2000),
   ui_admin_message                  varchar(2000),
   ui_user_message                   varchar(2000),
   admin_major_error_code            integer,
   user_major_error_code             integer,
   minor_error_code                  varchar(255),
   progress                          integer,
   cancel_requested                  boolean       NOT NULL DEFAULT false,
   thread_id                         integer       NOT NULL DEFAULT 0,
   cell_instance_id                  integer,
   cell_name                         varchar(255),
   user_id                           varchar(64),
   user_name                         varchar(255),
   org_id                            varchar(64),
   org_name                          varchar(255),
   org_member_id                     varchar(64),
   locale                            varchar(64),
   pre_process_request_id            varchar(64),
   pre_process_request_type          varchar(128),
   pre_process_request_name          varchar(255),
   pre_process_request_endpoint_name varchar(255),
   parent_job_id                     varchar(64),
   root_job_id                       varchar(64),
   CONSTRAINT jobs_pk PRIMARY KEY (id),
   CONSTRAINT jobs_parent_job_fk FOREIGN KEY (parent_job_id) REFERENCES jobs (id) ON DELETE SET NULL,
   CONSTRAINT jobs_root_job_fk FOREIGN KEY (root_job_id) REFERENCES jobs (id) ON DELETE SET NULL
);

CREATE INDEX jobs_object_idx ON jobs (object_id, object_type);
CREATE INDEX jobs_starttime_idx ON jobs (starttime);
CREATE INDEX jobs_cell_status_idx ON jobs (cell_instance_id, status);

-- The full detail (stack trace) of a job (JobDetail), keyed by the job id.
CREATE TABLE job_detail (
   job_id      varchar(64) NOT NULL,
   full_detail text,
   CONSTRAINT job_detail_pk PRIMARY KEY (job_id),
   CONSTRAINT job_detail_job_fk FOREIGN KEY (job_id) REFERENCES jobs (id) ON DELETE CASCADE
);

-- The latest job per object (LastJobs), keyed by the object's id and type.
CREATE TABLE last_jobs (
   object_id    varchar(64)   NOT NULL,
   object_type  varchar(128)  NOT NULL,
   job_id       varchar(64),
   stoptime     timestamp,
   status       integer       NOT NULL,
   operation    varchar(128),
   user_details varchar(2000),
   CONSTRAINT last_jobs_pk PRIMARY KEY (object_id, object_type),
   CONSTRAINT last_jobs_job_fk FOREIGN KEY (job_id) REFERENCES jobs (id) ON DELETE SET NULL
);

-- LDAP providers (LdapProviderModel). Passwords and the keytab are ciphertext.
CREATE TABLE ldap_provider (
   id                                varchar(64)   NOT NULL,
   hostname                          varchar(255),
   port                              integer       NOT NULL,
   search_base                       varchar(1024),
   group_search_base_enabled         boolean       NOT NULL DEFAULT false,
   group_search_base                 varchar(1024),
   realm                             varchar(255),
   authentication_type               integer       NOT NULL,
   connector_type                    integer       NOT NULL,
   ssl                               boolean       NOT NULL DEFAULT false,
   ssl_accept_all                    boolean       NOT NULL DEFAULT false,
   ssl_certificate_file_name         varchar(255),
   ssl_certificate                   bytea,
   keystore_file_name                varchar(255),
   keystore                          bytea,
   keystore_password                 varchar(1024),
   paged_search_disabled             boolean       NOT NULL DEFAULT false,
   page_size                         integer       NOT NULL,
   max_results                       integer       NOT NULL,
   max_user_groups                   integer       NOT NULL,
   user_name                         varchar(255),
   password                          varchar(1024),
   alt_security_identities_enabled   boolean       NOT NULL DEFAULT false,
   sspi_enabled                      boolean       NOT NULL DEFAULT false,
   sspi_keytab                       bytea,
   sspi_keytab_file_name             varchar(255),
   sspi_spn                          varchar(255),
   user_name_regex                   varchar(255),
   user_name_search_format           varchar(255)  DEFAULT '%s',
   user_object_class                 varchar(255),
   user_object_identifier            varchar(255),
   user_username                     varchar(255),
   user_email                        varchar(255),
   user_displayname                  varchar(255),
   user_givenname                    varchar(255),
   user_surname                      varchar(255),
   user_telephone                    varchar(255),
   user_group_membership_identifier  varchar(255),
   user_group_back_link              varchar(255),
   group_object_class                varchar(255),
   group_object_identifier           varchar(255),
   group_name                        varchar(255),
   group_membership                  varchar(255),
   group_group_membership_identifier varchar(255),
   group_back_link_identifier        varchar(255),
   CONSTRAINT ldap_provider_pk PRIMARY KEY (id)
);

-- Predefined directory schemas (LdapSchemasModel). Ids match the LdapConnectorType values.
CREATE TABLE ldap_schemas (
   schema_id                         integer       NOT NULL,
   name                              varchar(255)  NOT NULL,
   provider                          varchar(255),
   user_object_class                 varchar(255),
   user_object_identifier            varchar(255),
   user_username                     varchar(255),
   user_email                        varchar(255),
   user_displayname                  varchar(255),
   user_givenname                    varchar(255),
   user_surname                      varchar(255),
   user_telephone                    varchar(255),
   user_group_membership_identifier  varchar(255),
   user_group_back_link              varchar(255),
   group_object_class                varchar(255),
   group_object_identifier           varchar(255),
   group_name                        varchar(255),
   group_membership                  varchar(255),
   group_group_membership_identifier varchar(255),
   group_back_link_identifier        varchar(255),
   CONSTRAINT ldap_schemas_pk PRIMARY KEY (schema_id),
   CONSTRAINT ldap_schemas_name_uk UNIQUE (name)
);

-- Member sources (MemberSourceModel): provider_type 1 LOCAL (provider_id = org id),
-- 2 LDAP (provider_id = ldap_provider id).
CREATE TABLE member_source (
   id            varchar(64) NOT NULL,
   provider_type integer     NOT NULL,
   provider_id   varchar(64) NOT NULL,
   CONSTRAINT member_source_pk PRIMARY KEY (id),
   CONSTRAINT member_source_provider_uk UNIQUE (provider_id, provider_type),
   CONSTRAINT member_source_type_ck CHECK (provider_type IN (1, 2))
);

-- Links between organizations and member sources (OrganizationMemberSourceModel).
CREATE TABLE organization_member_source (
   id               varchar(64) NOT NULL,
   org_id           varchar(64) NOT NULL,
   member_source_id varchar(64) NOT NULL,
   CONSTRAINT organization_member_source_pk PRIMARY KEY (id),
   CONSTRAINT organization_member_source_uk UNIQUE (org_id, member_source_id),
   CONSTRAINT organization_member_source_org_fk FOREIGN KEY (org_id)
      REFERENCES organization (org_id) ON DELETE CASCADE,
   CONSTRAINT organization_member_source_source_fk FOREIGN KEY (member_source_id)
      REFERENCES member_source (id)
);

-- SMTP server settings per organization (SmtpServer). The password is ciphertext.
CREATE TABLE smtp_server (
   org_id             varchar(64)   NOT NULL,
   server             varchar(255),
   port               integer       NOT NULL DEFAULT 0,
   use_authentication boolean       NOT NULL DEFAULT false,
   user_name          varchar(255),
   password           varchar(1024),
   CONSTRAINT smtp_server_pk PRIMARY KEY (org_id),
   CONSTRAINT smtp_server_org_fk FOREIGN KEY (org_id) REFERENCES organization (org_id) ON DELETE CASCADE
);

-- Alert email settings per organization (OrgEmail).
CREATE TABLE org_email (
   org_id                   varchar(64)   NOT NULL,
   send_email_to_all_admins boolean       NOT NULL DEFAULT true,
   alert_email_to           varchar(2000),
   alert_email_from         varchar(255),
   default_email_prefix     varchar(255),
   CONSTRAINT org_email_pk PRIMARY KEY (org_id),
   CONSTRAINT org_email_org_fk FOREIGN KEY (org_id) REFERENCES organization (org_id) ON DELETE CASCADE
);

-- Sharing roles of org members on objects (AclModel). object_type is an ObjectType value.
CREATE TABLE acl (
   org_member_id varchar(64) NOT NULL,
   object_type   integer     NOT NULL,
   object_id     varchar(64) NOT NULL,
   role_id       varchar(64) NOT NULL,
   CONSTRAINT acl_pk PRIMARY KEY (org_member_id, object_type, object_id)
);

CREATE INDEX acl_object_idx ON acl (object_type, object_id);

-- Per-object settings (ObjectConfig). object_type is the simple class name of the object.
CREATE TABLE object_config (
   object_type varchar(255) NOT NULL,
   object_id   varchar(64)  NOT NULL,
   name        varchar(255) NOT NULL,
   value       text,
   CONSTRAINT object_config_pk PRIMARY KEY (object_type, object_id, name)
);

-- Localization resources (LocalizationResourceModel) and their entries.
CREATE TABLE localization_resource (
   id           bigserial    NOT NULL,
   service_name varchar(255) NOT NULL,
   locale       varchar(64)  NOT NULL,
   CONSTRAINT localization_resource_pk PRIMARY KEY (id),
   CONSTRAINT localization_resource_uk UNIQUE (service_name, locale)
);

CREATE TABLE localization_resource_entry (
   resource_id bigint        NOT NULL,
   entry_key   varchar(1024) NOT NULL,
   entry_value text,
   CONSTRAINT localization_resource_entry_pk PRIMARY KEY (resource_id, entry_key),
   CONSTRAINT localization_resource_entry_resource_fk FOREIGN KEY (resource_id)
      REFERENCES localization_resource (id) ON DELETE CASCADE
);

-- Seed rows.

-- Directory schemas: 1 Active Directory, 2 OpenLDAP.
INSERT INTO ldap_schemas (schema_id, name, provider,
      user_object_class, user_object_identifier, user_username, user_email, user_displayname,
      user_givenname, user_surname, user_telephone, user_group_membership_identifier,
      user_group_back_link,
      group_object_class, group_object_identifier, group_name, group_membership,
      group_group_membership_identifier, group_back_link_identifier)
   VALUES (1, 'Active Directory', 'Microsoft',
      'user', 'objectGUID', 'sAMAccountName', 'mail', 'displayName',
      'givenName', 'sn', 'telephoneNumber', 'dn',
      'tokenGroups',
      'group', 'objectGUID', 'cn', 'member',
      'dn', 'objectSid');

INSERT INTO ldap_schemas (schema_id, name, provider,
      user_object_class, user_object_identifier, user_username, user_email, user_displayname,
      user_givenname, user_surname, user_telephone, user_group_membership_identifier,
      user_group_back_link,
      group_object_class, group_object_identifier, group_name, group_membership,
      group_group_membership_identifier, group_back_link_identifier)
   VALUES (2, 'OpenLDAP', 'OpenLDAP',
      'inetOrgPerson', 'uid', 'uid', 'mail', 'cn',
      'givenName', 'sn', 'telephoneNumber', 'dn',
      NULL,
      'groupOfUniqueNames', 'cn', 'cn', 'uniqueMember',
      'dn', NULL);

-- The system LDAP provider, Constants.SYS_ORG_LDAP_PROVIDER_ID = from(1, "ldap_provider").
-- Not configured: an empty host name, which LDAP sync skips. Simple binds (1) to an
-- Active Directory (1) on port 389, with the Active Directory attribute names.
INSERT INTO ldap_provider (id, hostname, port, search_base, group_search_base_enabled,
      group_search_base, realm, authentication_type, connector_type, ssl, ssl_accept_all,
      paged_search_disabled, page_size, max_results, max_user_groups, user_name, password,
      alt_security_identities_enabled, sspi_enabled,
      user_object_class, user_object_identifier, user_username, user_email, user_displayname,
      user_givenname, user_surname, user_telephone, user_group_membership_identifier,
      user_group_back_link,
      group_object_class, group_object_identifier, group_name, group_membership,
      group_group_membership_identifier, group_back_link_identifier)
   VALUES ('c8dba60f-6218-3cc2-85c1-ec1feccfa748', '', 389, '', false,
      '', '', 1, 1, false, false,
      false, 200, 200, 200, '', '',
      false, false,
      'user', 'objectGUID', 'sAMAccountName', 'mail', 'displayName',
      'givenName', 'sn', 'telephoneNumber', 'dn',
      'tokenGroups',
      'group', 'objectGUID', 'cn', 'member',
      'dn', 'objectSid');

-- The system org's LOCAL member source, from(1, "member_source"), whose provider is the
-- system org from(1, "org").
INSERT INTO member_source (id, provider_type, provider_id)
   VALUES ('3959c5ac-49b9-3619-a11b-6db4dd752a98', 1, '29e1497f-37fe-3f23-8b32-6fefb6442c8c');

-- The system LDAP member source, Constants.SYS_LDAP_PROVIDER_MEMBER_SOURCE_ID =
-- from(2, "member_source"). Organizations link to it when they choose the system LDAP.
INSERT INTO member_source (id, provider_type, provider_id)
   VALUES ('7fad8d24-b0cf-3378-9957-dead4b340e3d', 2, 'c8dba60f-6218-3cc2-85c1-ec1feccfa748');

-- The system org's link to its LOCAL member source, from(1, "organization_member_source").
INSERT INTO organization_member_source (id, org_id, member_source_id)
   VALUES ('d89fdda9-c239-3adc-acfa-2451919794e0', '29e1497f-37fe-3f23-8b32-6fefb6442c8c',
      '3959c5ac-49b9-3619-a11b-6db4dd752a98');

-- The system org's link to the system LDAP member source, from(2, "organization_member_source"):
-- the system org uses the system LDAP (its LDAP mode is SYSTEM, and only it may sync that source),
-- and the link keeps the shared source and provider when the last other org leaves them.
INSERT INTO organization_member_source (id, org_id, member_source_id)
   VALUES ('bf77747a-75f4-346f-94e7-24d4383d068b', '29e1497f-37fe-3f23-8b32-6fefb6442c8c',
      '7fad8d24-b0cf-3378-9957-dead4b340e3d');

-- The system org's SMTP server (not configured yet) and alert email settings.
INSERT INTO smtp_server (org_id, server, port, use_authentication, user_name, password)
   VALUES ('29e1497f-37fe-3f23-8b32-6fefb6442c8c', '', 25, false, '', '');

INSERT INTO org_email (org_id, send_email_to_all_admins, alert_email_to, alert_email_from,
      default_email_prefix)
   VALUES ('29e1497f-37fe-3f23-8b32-6fefb6442c8c', true, '', '', '');
