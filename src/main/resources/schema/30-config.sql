-- System settings read by DbConfig (DbConfigEntry): one row per setting name, the value as text.
-- A setting without a row takes the default written in DbConfig.

CREATE TABLE db_config (
   name  varchar(255)  NOT NULL,
   value varchar(4000),
   CONSTRAINT db_config_pk PRIMARY KEY (name)
);
