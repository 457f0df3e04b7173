/*
 * Keeps a shared SystemOrgCachedData holder up to date from SystemOrgDataDao. refreshData asks the
 * DAO for a fresh SystemOrgEmailData snapshot and, when one comes back, stores it in the cache for
 * other code to read. Both collaborators arrive through the required setters and must be set
 * before refreshData is called.
 */
package com.vmware.ssdc.backendbase.failover;

import com.vmware.ssdc.backendbase.failover.dao.SystemOrgDataDao;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import org.springframework.beans.factory.annotation.Required;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * A job which caches System Organization administrative details 
 * like email addresses.  
 * 
 * This job gets details of the System Organization and then caches them locally
 *  
 */

@EnableScheduling
public class SystemOrgCachedDataRefreshJob {
   private static final Logger logger = LoggerHelper.getLogger(SystemOrgCachedDataRefreshJob.class.getName());
   
   private SystemOrgCachedData systemOrgCachedData;
   
   private SystemOrgDataDao systemOrgDataDao;
   
   public SystemOrgCachedData getSystemOrgCachedData() {
      return systemOrgCachedData;
   }

   @Required
   public void setSystemOrgCachedData(SystemOrgCachedData systemOrgCachedData) {
      this.systemOrgCachedData = systemOrgCachedData;
   }
   
   public SystemOrgDataDao getSystemOrgDataDao() {
      return systemOrgDataDao;
   }

   @Required
   public void setSystemOrgDataDao(SystemOrgDataDao systemOrgDataDao) {
      this.systemOrgDataDao = systemOrgDataDao;
   }

   /*
    * Refreshes the locally cached System Org Admin Data. 
    */
   public void refreshData() {
      logger.debug(" refreshing system org admin data");
      try {
         
         SystemOrgEmailData systemOrgEmailData = systemOrgDataDao.getSystemOrgEmailData();
         // The DAO returns null when any of its reads fail, so on null the snapshot already in the
         // cache is kept rather than replaced.
         if(systemOrgEmailData != null) {
            systemOrgCachedData.setSystemOrgEmailData(systemOrgEmailData);
            logger.debug(" refreshing system org admin data - " + systemOrgEmailData.toString());
         }
      } catch(Throwable e) {
         // Every failure, errors included, is only logged at debug level, so refreshData never
         // throws and the cache keeps its last value.
         logger.debug("failure in refreshing system org admin data : " + e.getMessage());
      }
   }

}
