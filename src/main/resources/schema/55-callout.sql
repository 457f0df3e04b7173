-- Callouts: external services (endpoints) that hold tasks before they run, the task operations
-- each endpoint is bound to, and one collaboration row per (task, endpoint) that holds the task.

-- An endpoint without org_id is global (applies to every organization). Names are unique among
-- the global endpoints and within one organization.
CREATE TABLE callout_endpoint (
   id                      varchar(64)   NOT NULL,
   name                    varchar(255)  NOT NULL,
   org_id                  varchar(64),
   enabled                 boolean       NOT NULL DEFAULT true,
   timeout_ms              bigint        NOT NULL,
   pending_status_message  varchar(2000),
   timeout_message         varchar(2000),
   timeout_action          varchar(16)   NOT NULL,
   CONSTRAINT callout_endpoint_pk PRIMARY KEY (id),
   CONSTRAINT callout_endpoint_org_fk FOREIGN KEY (org_id) REFERENCES organization (org_id) ON DELETE CASCADE,
   CONSTRAINT callout_endpoint_timeout_action_ck CHECK (timeout_action IN ('RESUME', 'ABORT', 'FAIL')),
   CONSTRAINT callout_endpoint_org_name_uk UNIQUE (org_id, name)
);

CREATE UNIQUE INDEX callout_endpoint_global_name_uk ON callout_endpoint (name) WHERE org_id IS NULL;

CREATE TABLE callout_task_binding (
   id              varchar(64)   NOT NULL,
   endpoint_id     varchar(64)   NOT NULL,
   task_operation  varchar(128)  NOT NULL,
   CONSTRAINT callout_task_binding_pk PRIMARY KEY (id),
   CONSTRAINT callout_task_binding_endpoint_fk FOREIGN KEY (endpoint_id) REFERENCES callout_endpoint (id)
      ON DELETE CASCADE,
   CONSTRAINT callout_task_binding_uk UNIQUE (endpoint_id, task_operation)
);

-- The collaborations of one task are numbered 0, 1, ... in the order they hold it. task_id is
-- the id of the task record (TaskModel); they go with it when the finished task is deleted.
CREATE TABLE callout_collaboration (
   id                   varchar(64)   NOT NULL,
   endpoint_id          varchar(64)   NOT NULL,
   task_id              varchar(64)   NOT NULL,
   job_id               varchar(64),
   collaboration_order  integer       NOT NULL,
   status               varchar(16)   NOT NULL,
   message              varchar(2000),
   date_created         timestamp     NOT NULL,
   date_last_updated    timestamp     NOT NULL,
   expiration_time      timestamp     NOT NULL,
   CONSTRAINT callout_collaboration_pk PRIMARY KEY (id),
   CONSTRAINT callout_collaboration_endpoint_fk FOREIGN KEY (endpoint_id) REFERENCES callout_endpoint (id)
      ON DELETE CASCADE,
   CONSTRAINT callout_collaboration_job_fk FOREIGN KEY (job_id) REFERENCES jobs (id) ON DELETE CASCADE,
   CONSTRAINT callout_collaboration_task_fk FOREIGN KEY (task_id) REFERENCES tasks (id) ON DELETE CASCADE,
   CONSTRAINT callout_collaboration_status_ck
      CHECK (status IN ('PENDING', 'ACTIVE', 'RESUMED', 'ABORTED', 'FAILED')),
   CONSTRAINT callout_collaboration_task_order_uk UNIQUE (task_id, collaboration_order)
);

CREATE INDEX callout_collaboration_status_idx ON callout_collaboration (status, expiration_time);
CREATE INDEX callout_collaboration_endpoint_idx ON callout_collaboration (endpoint_id);
