package com.vmware.vcloud.activity.toolkit;

/**
 * Takes the template that runs activities. An activity that implements it is given the template
 * that created it.
 */
public interface ActivityTemplateAware {

   void setActivityTemplate(ActivityTemplate activityTemplate);
}
