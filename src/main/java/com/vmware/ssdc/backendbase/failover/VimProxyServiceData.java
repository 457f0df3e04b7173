/*
 * Describes the scheduled job that holds the listener for one vCenter server. The constructor
 * fixes the service type and the scheduling values and stores the id under its key. The name
 * methods then build the job and trigger names from that id, so each vCenter gets its own job and
 * trigger inside one shared group.
 */
package com.vmware.ssdc.backendbase.failover;

import com.vmware.ssdc.backendbase.failover.impl.VimProxyJob;
import com.vmware.vcloud.common.model.BaseObjectId;

import java.util.Date;

/**
 * Service data for the listener of one vCenter server: starts now, runs once (the job holds the
 * listener until it is interrupted). The vCenter id is kept as a BaseObjectId under "vCenterId".
 */
public class VimProxyServiceData extends FailoverServiceData {

   private static final long serialVersionUID = 1L;

   private static final String VC_ID = "vCenterId";

   private static final String JOB_GROUP_NAME = "VimProxyGroup";

   private static final String JOB_NAME = "VimProxy_";

   private static final String TRIGGER_NAME = "VPTrigger_";

   public VimProxyServiceData(BaseObjectId vCenterId) {
      // The current time, 0L and false are the scheduling values handed to the base class for this
      // service type.
      setRequiredData(FailoverServiceType.VimListenerProxy, new Date(), 0L, false);
      setData(VC_ID, vCenterId);
   }

   public BaseObjectId getVCenterId() {
      return (BaseObjectId) getData(VC_ID);
   }

   @Override
   public String getJobName() {
      // The id is joined to the prefix through its toString, so two ids with the same string form
      // would share one job name.
      return JOB_NAME + getVCenterId();
   }

   @Override
   public String getJobGroup() {
      return JOB_GROUP_NAME;
   }

   @Override
   public String getTriggerName() {
      return TRIGGER_NAME + getVCenterId();
   }

   @Override
   public Class<VimProxyJob> getJobClass() {
      return VimProxyJob.class;
   }
}
