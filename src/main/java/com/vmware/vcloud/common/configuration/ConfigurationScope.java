/*
 * Has one scope, GLOBAL, so a property set with it holds for every cell.
 */
package com.vmware.vcloud.common.configuration;

/**
 * Where a configuration property applies. GLOBAL: to every cell.
 */
public enum ConfigurationScope {
   GLOBAL
}
