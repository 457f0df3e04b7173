-- Kerberos realms (KerberosRealmConfigModel) and domain to realm mappings (KerberosDomainRealmModel).

CREATE TABLE kerberos_realm_config (
   id    varchar(64)  NOT NULL,
   realm varchar(255) NOT NULL,
   kdc   varchar(255) NOT NULL,
   CONSTRAINT kerberos_realm_config_pk PRIMARY KEY (id),
   CONSTRAINT kerberos_realm_config_realm_uk UNIQUE (realm)
);

-- Deleting a realm deletes the domains mapped to it.
CREATE TABLE kerberos_domain_realm (
   id       varchar(64)  NOT NULL,
   domain   varchar(255) NOT NULL,
   realm_id varchar(64)  NOT NULL,
   CONSTRAINT kerberos_domain_realm_pk PRIMARY KEY (id),
   CONSTRAINT kerberos_domain_realm_domain_uk UNIQUE (domain),
   CONSTRAINT kerberos_domain_realm_realm_fk FOREIGN KEY (realm_id)
      REFERENCES kerberos_realm_config (id) ON DELETE CASCADE
);
