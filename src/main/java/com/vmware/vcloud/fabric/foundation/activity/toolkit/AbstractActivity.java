/*
 * Base type for the cloud's activities. It adds nothing to the toolkit base except its package and
 * a protected no-argument constructor.
 */
package com.vmware.vcloud.fabric.foundation.activity.toolkit;

import com.vmware.vcloud.activity.toolkit.AbstractToolkitActivity;

/**
 * Base of the activities of the cloud: phased activities started through an ActivityTemplate.
 */
public abstract class AbstractActivity<T> extends AbstractToolkitActivity<T> {

   protected AbstractActivity() {
   }
}
