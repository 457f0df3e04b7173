-- Tasks (TaskModel), the busy marks they hold on objects (BusyObjectModel) and the activities
-- stored to run later (StoredActivity).

-- A task waiting for or under execution; the row goes when its completion is recorded on the job.
CREATE TABLE tasks (
   id varchar(64) NOT NULL,
   job_id varchar(64) NOT NULL,
   org_id varchar(64),
   org_name varchar(255),
   user_id varchar(64),
   user_name varchar(255),
   target_id varchar(64),
   target_type varchar(128),
   component varchar(255),
   task_name varchar(128),
   operation varchar(128),
   cell_id integer NOT NULL,
   params bytea,
   status varchar(32) NOT NULL,
   retriable boolean NOT NULL,
   owner varchar(32),
   CONSTRAINT tasks_pk PRIMARY KEY (id),
   CONSTRAINT tasks_job_uk UNIQUE (job_id),
   CONSTRAINT tasks_job_fk FOREIGN KEY (job_id) REFERENCES jobs (id) ON DELETE CASCADE
);

CREATE INDEX tasks_org_idx ON tasks (org_id, status);
CREATE INDEX tasks_user_idx ON tasks (user_id);
CREATE INDEX tasks_target_idx ON tasks (target_id);

-- One row per busy object. A second mark on the same object violates BUSY_OBJECT_PK: the name is
-- read by BusyObjectServiceImpl to tell "busy" from other failures.
CREATE TABLE busy_object (
   object_id varchar(64) NOT NULL,
   object_type integer NOT NULL,
   task_id varchar(64) NOT NULL,
   CONSTRAINT busy_object_pk PRIMARY KEY (object_id, object_type),
   CONSTRAINT busy_object_task_fk FOREIGN KEY (task_id) REFERENCES tasks (id) ON DELETE CASCADE
);

CREATE INDEX busy_object_task_idx ON busy_object (task_id);

-- Activities submitted while the executor was in standby, kept under its framework token until
-- they are resumed.
CREATE TABLE stored_activity (
   handle varchar(255) NOT NULL,
   activity_class varchar(255) NOT NULL,
   framework_token varchar(255) NOT NULL,
   parameters bytea,
   CONSTRAINT stored_activity_pk PRIMARY KEY (handle)
);

CREATE INDEX stored_activity_token_idx ON stored_activity (framework_token);
