/*
 * Both are compile-time constants, so callers inline their values when they are compiled.
 */
package com.vmware.ssdc.library;

/**
 * Names shown to users and written into generated certificates.
 */
public class Branding {

   public static final String PRODUCT_NAME = "Cloud Manager";

   public static final String ORGANIZATION = "Server";
}
