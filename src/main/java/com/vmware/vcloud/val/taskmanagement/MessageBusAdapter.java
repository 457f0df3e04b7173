/*
 * With a private constructor and no members, only the class itself, used for its class loader, is
 * of any use.
 */
package com.vmware.vcloud.val.taskmanagement;

/**
 * Anchor of the task management classes on the message bus: its class loader is the one that
 * reads the task updates received as JMS object messages.
 */
public final class MessageBusAdapter {

   private MessageBusAdapter() {
   }
}
