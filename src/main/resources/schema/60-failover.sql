-- Failover between cells.
-- cells: one row per run of a cell (CellManager registers it at start-up with a new uuid and
-- instance id; HeartbeatService sets heartbeat to the database time on a schedule). Another cell's
-- coordinator sets is_active false once the heartbeat is older than the failover timeout.
CREATE TABLE cells (
   cell_id         varchar(64)   NOT NULL,
   uuid            varchar(64)   NOT NULL,
   name            varchar(255)  NOT NULL,
   primary_ip      varchar(64),
   instance_id     integer       NOT NULL,
   is_active       boolean       NOT NULL,
   heartbeat       timestamptz   NOT NULL,
   max_vc_proxies  integer       NOT NULL,
   CONSTRAINT cells_pk PRIMARY KEY (cell_id),
   CONSTRAINT cells_uuid_uk UNIQUE (uuid),
   CONSTRAINT cells_instance_id_uk UNIQUE (instance_id),
   CONSTRAINT cells_instance_id_ck CHECK (instance_id > 0)
);

-- Cell runs found dead whose recovery (LockRecoveryJob) has not completed yet. The primary key
-- makes a second copy of the same run fail.
CREATE TABLE failed_cells (
   failed_instance_id  integer      NOT NULL,
   cell_id             varchar(64)  NOT NULL,
   is_scheduled        boolean      NOT NULL,
   CONSTRAINT failed_cells_pk PRIMARY KEY (failed_instance_id)
);

-- Registered vCenter servers and which cell listens to each (cell_instance_id 0: none).
CREATE TABLE virtual_center (
   vc_id             varchar(64)    NOT NULL,
   name              varchar(255)   NOT NULL,
   url               varchar(1024)  NOT NULL,
   status            varchar(32)    NOT NULL,
   cell_instance_id  integer        NOT NULL DEFAULT 0,
   listener_state    varchar(32)    NOT NULL DEFAULT 'DISCONNECTED',
   CONSTRAINT virtual_center_pk PRIMARY KEY (vc_id)
);
