package com.vmware.ssdc.backendbase.failover.dao;

import com.vmware.ssdc.backendbase.failover.SystemOrgEmailData;

/**
 * Reads the System Organization data that is cached for use when the database is unavailable.
 */
public interface SystemOrgDataDao {

   /**
    * Returns null when the data could not be read.
    */
   SystemOrgEmailData getSystemOrgEmailData();
}
