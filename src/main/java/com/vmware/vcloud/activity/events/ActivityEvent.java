package com.vmware.vcloud.activity.events;

/**
 * Something that happened to an activity.
 */
public abstract class ActivityEvent {
}
