/*
 * Each job gets the failed cell's id and the instance id of its run, and does its recovery work
 * before that run's locks are released.
 */
package com.vmware.vcloud.common.cell;

import com.vmware.vcloud.common.model.BaseObjectId;

/**
 * Work run by the lock recovery of a failed cell run, before its locks are released (the list is
 * Spring bean property "cellRecoveryJobList" of the failover service manager).
 */
public interface CellRecoveryJob {

   void run(BaseObjectId cellId, Integer cellInstanceId);
}
