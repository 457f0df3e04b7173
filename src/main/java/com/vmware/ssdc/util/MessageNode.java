package com.vmware.ssdc.util;

/**
 * Layout of composed messages.
 */
public class MessageNode {

   /** Separates the lines of a message built from several messages. */
   public static final String FLEX_LINE_SEPARATOR = "\n";
}
