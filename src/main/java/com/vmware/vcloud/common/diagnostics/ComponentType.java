/*
 * The constant's name starts each diagnostics logger key, as in "SERVICES/" for a root logger.
 */
package com.vmware.vcloud.common.diagnostics;

/**
 * The part of the server a diagnostics logger belongs to.
 */
public enum ComponentType {
   ACTIVEMQ,
   JETTY,
   PRESENTATION_API_METHODS,
   SERVICES,
   TASK_EXECUTION_JOBS,
   TASK_PRE_PROCESSING,
   USER_SESSIONS
}
