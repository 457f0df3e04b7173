-- Configuration properties that ConfigurationService reads without a default (getLong,
-- getInteger): they must have a row. Same table and values as the DbConfig defaults.
INSERT INTO db_config (name, value) VALUES ('vcloud.failover.minimumSinceLastFailureMsecs', '60000');
INSERT INTO db_config (name, value) VALUES ('vcloud.failover.minimumSuccessCount', '2');
