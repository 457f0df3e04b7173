-- Audit records (AuditEvent): one row per posted event, written by AuditEventHandler.
-- internal_id numbers the rows in insertion order; the age-based cleanup deletes by it.
CREATE TABLE audit_event (
   event_id              varchar(64)   NOT NULL,
   internal_id           bigserial     NOT NULL,
   event_timestamp       timestamp     NOT NULL,
   event_type            varchar(255),
   status                integer,
   service_namespace     varchar(255),
   user_id               varchar(64),
   user_type             varchar(128),
   user_name             varchar(255),
   logged_user_id        varchar(64),
   logged_user_type      varchar(128),
   logged_user_name      varchar(255),
   org_id                varchar(64),
   org_type              varchar(128),
   org_name              varchar(255),
   entity_id             varchar(255),
   entity_type           varchar(128),
   entity_name           varchar(255),
   external_entity_id    varchar(255),
   external_entity_type  varchar(255),
   external_entity_name  varchar(255),
   external_entity_href  varchar(2000),
   product_version       varchar(128),
   description           text,
   details               text,
   CONSTRAINT audit_event_pk PRIMARY KEY (event_id),
   CONSTRAINT audit_event_internal_id_uk UNIQUE (internal_id)
);
CREATE INDEX audit_event_timestamp_idx ON audit_event (event_timestamp);

-- Stored trust stores (TruststoreModel), at most one per tag (TrustStoreTag name).
CREATE TABLE truststore (
   truststore_id   varchar(64)    NOT NULL,
   tag             varchar(64)    NOT NULL,
   key_store       bytea,
   key_store_type  varchar(64),
   password        varchar(1024),
   CONSTRAINT truststore_pk PRIMARY KEY (truststore_id),
   CONSTRAINT truststore_tag_uk UNIQUE (tag)
);
