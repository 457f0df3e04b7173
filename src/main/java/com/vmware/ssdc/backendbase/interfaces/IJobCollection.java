/*
 * Deprecated collection of IJob objects; getJobs takes task filter parameters and returns nothing.
 */
package com.vmware.ssdc.backendbase.interfaces;

import com.vmware.vcloud.api.presentation.entity.common.TaskFilterParams;

import java.util.Collection;

/**
 *Job collection interface.
 *
 */
@Deprecated
public interface IJobCollection extends Collection<IJob>{
   void getJobs(TaskFilterParams param);
}
