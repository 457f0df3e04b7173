/*
 * Checks that the scheduled job fills the system org's mail cache soon after start, and that a
 * refresh whose DAO read returns null leaves the cached settings in place. The test polls the
 * cache bean, swaps the job's DAO for one that returns null, and then restores the real one.
 */
package com.vmware.ssdc.backendbase.failover;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationContext;

import com.vmware.ssdc.backendbase.failover.dao.SystemOrgDataDao;
import com.vmware.ssdc.backendbase.start.TestProgram;
import com.vmware.vcloud.api.presentation.entity.org.EmailSettings;

/**
 * The system org's mail settings, cached on a schedule from the start.
 */
public class SystemOrgCachedDataRefreshJobTest {

   private static ApplicationContext context;

   @BeforeClass
   public static void start() throws Exception {
      context = TestProgram.start();
   }

   @Test
   public void scheduleFillsTheCacheAndAFailedReadKeepsIt() throws Exception {
      SystemOrgCachedData cache = (SystemOrgCachedData) context.getBean("systemOrgCachedData");
      // Polls every 100 ms for up to ten seconds, since the first scheduled run comes at some
      // point after start.
      long end = System.currentTimeMillis() + 10000;
      while (cache.getEmailSettings() == null && System.currentTimeMillis() < end) {
         Thread.sleep(100);
      }
      EmailSettings cached = cache.getEmailSettings();
      assertNotNull("the scheduled refresh did not run", cached);
      assertNotNull(cache.getOrgAdminsEmailList());

      SystemOrgCachedDataRefreshJob job =
            (SystemOrgCachedDataRefreshJob) context.getBean("systemOrgCachedDataRefreshJob");
      SystemOrgDataDao dao = job.getSystemOrgDataDao();
      // The swapped DAO stays on the shared job bean until the finally block, so any scheduled run
      // in between also reads null.
      job.setSystemOrgDataDao(new SystemOrgDataDao() {
         @Override
         public SystemOrgEmailData getSystemOrgEmailData() {
            return null;
         }
      });
      try {
         job.refreshData();
         // assertSame and not equals, because the cache must keep the very object it held before.
         assertSame(cached, cache.getEmailSettings());
      } finally {
         job.setSystemOrgDataDao(dao);
      }
   }
}
