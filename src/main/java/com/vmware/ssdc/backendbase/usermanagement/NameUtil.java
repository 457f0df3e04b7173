/*
 * A single static helper that builds a CompositeName with exactly two components, one for the
 * source id and one for the member's name in that source.
 */
package com.vmware.ssdc.backendbase.usermanagement;

import com.vmware.vcloud.common.model.BaseObjectId;

import javax.naming.CompositeName;
import javax.naming.InvalidNameException;
import javax.naming.Name;

/**
 * Builds the two-part names that address a member in a source: the organization member source id,
 * then the member's name in that source.
 */
public class NameUtil {

    /**
     * Each part is one component, kept as given: separators or escapes inside the name in source
     * are not parsed.
     */
    public static Name convertToName(BaseObjectId orgMemberSourceId, String nameInSource)
            throws InvalidNameException {
        Name name = new CompositeName();
        // The first component is the id's toString; a null id throws NullPointerException here.
        name.add(orgMemberSourceId.toString());
        // The name is appended as one component even if it contains a slash; for example "a/b"
        // stays one component, and the name's string form escapes that slash.
        name.add(nameInSource);
        return name;
    }
}
