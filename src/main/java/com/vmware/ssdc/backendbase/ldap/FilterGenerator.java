/*
 * Lets callers choose how the values of one chunk for one attribute are turned into a single
 * filter string.
 */
package com.vmware.ssdc.backendbase.ldap;

import java.util.List;

/**
 * Builds the LDAP search filter for one chunk of attribute values.
 */
public interface FilterGenerator {

    String generateFilter(String filterAttribute, List<String> attributeValues);
}
