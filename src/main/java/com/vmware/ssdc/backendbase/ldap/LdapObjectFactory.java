/*
 * Runs inside JNDI's handling of search results. For each entry with attributes it returns a map
 * keyed by attribute name, so the results that search callers enumerate are these maps rather than
 * JNDI's own objects. The distinguished name is taken from the entry's context when one is given,
 * because only that name is certain to be absolute.
 */
package com.vmware.ssdc.backendbase.ldap;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.directory.Attributes;
import javax.naming.ldap.LdapName;
import javax.naming.spi.DirObjectFactory;

/**
 * Named in the LDAP context's Context.OBJECT_FACTORIES, so JNDI hands it every search result
 * entry (the searches set returningObjFlag). It turns the entry into the case-insensitive
 * attribute map of LdapUtility.getAttributesMap, whose "DN" is the entry's full distinguished
 * name. LdapUtility then builds LdapUser and LdapGroup objects from these maps.
 */
public class LdapObjectFactory implements DirObjectFactory {

    public LdapObjectFactory() {
    }

    @Override
    public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment,
            Attributes attrs) throws Exception {
        // An entry without attributes gives nothing to map.
        if (attrs == null) {
            return null;
        }
        // When JNDI passes no context object, the given name is used as it is.
        Name dn = name;
        if (obj instanceof Context) {
            // The entry's own context: the name given to a factory may be relative to the
            // search base. The context shares the connection, so close it once read.
            Context entry = (Context) obj;
            try {
                dn = new LdapName(entry.getNameInNamespace());
            } finally {
                entry.close();
            }
        }
        return LdapUtility.getAttributesMap(dn, attrs);
    }

    @Override
    public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment)
            throws Exception {
        // Directory results reach the variant that takes attributes; this variant always yields
        // null.
        return null;
    }
}
