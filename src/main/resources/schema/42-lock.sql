-- Object locks held by the cells (ObjectLock, written by ObjectLockService). The primary key
-- makes a second lock on the same object fail. Locks of a failed cell are removed by its
-- instance id.
CREATE TABLE object_lock (
   lock_id           varchar(128)  NOT NULL,
   object_id         varchar(64)   NOT NULL,
   object_type       integer       NOT NULL,
   lock_type         varchar(32)   NOT NULL,
   cell_instance_id  integer       NOT NULL,
   lock_time         timestamp     NOT NULL,
   CONSTRAINT object_lock_pk PRIMARY KEY (lock_id)
);
CREATE INDEX object_lock_cell_idx ON object_lock (cell_instance_id);
