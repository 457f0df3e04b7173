package com.vmware.vcloud.api.presentation.entity.common;

public enum TaskStatus {
   PENDING,
   PRE_RUNNING,
   RUNNING,
   SUCCESS,
   ERROR,
   ABORTED
}
