package com.vmware.ssdc.backendbase.util;

import com.vmware.ssdc.backendbase.dao.impl.HibernateOrganizationDao;
import com.vmware.vcloud.api.presentation.service.MessageId;
import com.vmware.vcloud.api.presentation.service.OperationLimitsExceededException;
import com.vmware.vcloud.backendbase.management.system.dao.TaskDao;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.Organization;
import com.vmware.vcloud.common.model.tasks.TaskModel;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * setTaskDao must be called before checkOperationLimits, except for organizations whose two limits
 * are both 0.
 */
public class DenialOfServiceUtil {

   private TaskDao taskDao;

   public void setTaskDao(TaskDao taskDao) {
      this.taskDao = taskDao;
   }

   /**
    * Throws if the user or the organization has reached its limit of active
    * operations. A limit of 0 means no limit.
    */
   public void checkOperationLimits(BaseObjectId userId, String userName, BaseObjectId orgId, String component)
         throws OperationLimitsExceededException {

      // We have two limits: one for the entire organization and one for the user.
      Organization org = new HibernateOrganizationDao().get((Serializable) orgId);

      // When both limits are 0, returning here skips the two task queries.
      if (org.getOpsPerOrgLimit().intValue() == 0 && org.getOpsPerUserLimit().intValue() == 0) {
         // No limits to check.
         return;
      }

      // The first query is limited to this user within the organization. The second passes null
      // for the user, so it counts every active task in the organization.
      List<TaskModel> activeUserTasks = taskDao.getTasks(userId, orgId, null, null, true, Collections.emptyList());
      List<TaskModel> activeOrgTasks = taskDao.getTasks(null, orgId, null, null, true, Collections.emptyList());

      // Check per user limit.
      if (org.getOpsPerUserLimit().intValue() != 0 && activeUserTasks.size() >= org.getOpsPerUserLimit().intValue()) {
         // The check uses >=, so a limit of 3 refuses a fourth operation while 3 are active. The
         // user limit is checked first, so its message wins when both limits are reached.
         throw new OperationLimitsExceededException(MessageId.USER_OPERATION_LIMITS_EXCEEDED, new Object[] {
               userName, org.getName() });
      }

      // Check per organization limits.
      if (org.getOpsPerOrgLimit().intValue() != 0 && activeOrgTasks.size() >= org.getOpsPerOrgLimit().intValue()) {
         throw new OperationLimitsExceededException(MessageId.ORG_OPERATION_LIMITS_EXCEEDED, new Object[] {
               org.getName() });
      }
   }
}
