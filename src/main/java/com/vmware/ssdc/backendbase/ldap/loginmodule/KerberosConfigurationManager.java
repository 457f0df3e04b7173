/*
 * Changes the JDK's in-process Kerberos configuration at run time by reaching the internal stanza
 * table of sun.security.krb5.Config through reflection and editing its realms, domain_realm and
 * libdefaults sections in place. getInstance builds one shared instance, and its initialize step
 * refuses to run when the java.security.krb5.realm or java.security.krb5.kdc system property is
 * set. It then makes sure all three sections exist and fills in encryption types and a default
 * realm where none are configured. Later calls add, read or remove realm KDC entries and
 * domain-to-realm mappings in the same Hashtable objects the Config instance holds. Realm names
 * are upper-cased unless DbConfig allows lower case, and domains are always lower-cased.
 */
package com.vmware.ssdc.backendbase.ldap.loginmodule;

import com.vmware.ssdc.backendbase.usermanagement.MessageKeys;
import com.vmware.ssdc.library.db.DbConfig;
import com.vmware.ssdc.util.LMException;
import com.vmware.ssdc.util.S;
import com.vmware.vcloud.api.presentation.entity.system.KerberosDomainRealmMapping;
import com.vmware.vcloud.api.presentation.entity.system.KerberosRealmSpec;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

import sun.security.krb5.Config;
import sun.security.krb5.KrbException;

public class KerberosConfigurationManager {

    private static final Logger logger = LoggerHelper.getLogger(KerberosConfigurationManager.class.getName());

    /**
     * Stays null until a call to getInstance succeeds, and is reset to null when initialization
     * fails so that a later call tries again.
     */
    private static KerberosConfigurationManager singleton;
    private Config config;
    /**
     * Holds the same object that Config keeps in its stanzaTable field, not a copy, so every put
     * or remove here changes the live configuration.
     */
    private Hashtable<String,Object> configurationTable;

    public static final String DOMAIN_REALM = "domain_realm";
    public static final String REALMS = "realms";
    public static final String LIBDEFAULTS = "libdefaults";
    public static final String DEFAULT_REALM = "default_realm";
    public static final String DEFAULT_TKT_ENCTYPES = "default_tkt_enctypes";
    public static final String DEFAULT_TGS_ENCTYPES = "default_tgs_enctypes";
    /**
     * One space-separated string; initialize stores it as the single element of a Vector rather
     * than splitting it.
     */
    public static final String ENCTYPES = "rc4-hmac aes128-cts-hmac-sha1-96 des3-hmac-sha1 des-cbc-md5";
    public static final String KDC = "kdc";
    
    // System properties that must not be set when this manager configures Kerberos.
    private static final String KRB5_REALM = "java.security.krb5.realm";
    private static final String KRB5_KDC = "java.security.krb5.kdc";
    
    /**
     * Synchronized so that concurrent first callers cannot build two instances. Any exception from
     * initialize is logged and rethrown wrapped in KerberosConfigurationException.
     */
    public static synchronized KerberosConfigurationManager getInstance() {
        if (singleton == null) {
            singleton = new KerberosConfigurationManager();
            try {
                singleton.initialize();
            } catch (Exception e) {
                // Without this reset, later calls would return an instance whose
                // configurationTable was never set.
                singleton = null;
                // CHECKSTYLE.OFF: DirectLoggerUse
                logger.error(e, "Error");
                // CHECKSTYLE.ON: DirectLoggerUse
                throw new KerberosConfigurationException(e);
            }
        }
        return singleton;
    }

    /**
     * The order matters: the system-property check runs before Config is touched, the sections
     * must exist before libdefaults is cast and filled, and config.get reads through the same
     * table that is being filled.
     */
    private void initialize() throws KrbException, SecurityException, NoSuchFieldException, IllegalArgumentException,
            IllegalAccessException {

        // Fails if either property is set, and the message names both properties.
        if (System.getProperty(KRB5_REALM) != null || System.getProperty(KRB5_KDC) != null) {
            throw new IllegalArgumentException(S.localize("com.vmware.ssdc.backend.usermanagement.messagebundle",
                    "KERBEROS_CONFIGURATION_SYSTEM_PROPERTIES", new Object[]{KRB5_REALM, KRB5_KDC}));
        }
        
        config = Config.getInstance();
        
        final Class<Config> configClass = Config.class;

        // Throws NoSuchFieldException when the running JDK's Config has no field with this name,
        // and getInstance wraps it.
        final Field table = configClass.getDeclaredField("stanzaTable");

        table.setAccessible(true);

        configurationTable = (Hashtable<String, Object>) table.get(config);
        
        // Missing sections are created empty, so the getters below can rely on them and never
        // return null.
        if ( configurationTable.get(REALMS) == null ) {
            configurationTable.put(REALMS, createRealmsTable());
        }
        
        if ( configurationTable.get(DOMAIN_REALM) == null ) {
            configurationTable.put(DOMAIN_REALM, createDomainRealmTable());
        }
        
        if ( !configurationTable.containsKey(LIBDEFAULTS) ) {
            configurationTable.put(LIBDEFAULTS, createLibDefaultsTable());
        } 
        
        // Values already configured win, and defaults fill only empty entries.
        // Every leaf of the JDK's table is a Vector of the values given for the key.
        Hashtable<String,Vector<String>> libDefaultsTable = (Hashtable<String,Vector<String>>) configurationTable.get(LIBDEFAULTS);
        
        // Only an empty or missing value is replaced, so settings already read from krb5.conf are
        // kept.
        String tktEncTypes = config.get(LIBDEFAULTS, DEFAULT_TKT_ENCTYPES);
        if ( StringUtils.isEmpty(tktEncTypes) ) {
            libDefaultsTable.put(DEFAULT_TKT_ENCTYPES, new Vector<String>(Arrays.asList(ENCTYPES)));
        }

        String tgsEncTypes = config.get(LIBDEFAULTS, DEFAULT_TGS_ENCTYPES);
        if ( StringUtils.isEmpty(tgsEncTypes) ) {
            libDefaultsTable.put(DEFAULT_TGS_ENCTYPES, new Vector<String>(Arrays.asList(ENCTYPES)));
        }
        
        String defaultRealm = config.get(LIBDEFAULTS, DEFAULT_REALM);
        if ( StringUtils.isEmpty(defaultRealm) ) {
            // Uses this fixed realm only when no default_realm is configured at all.
            libDefaultsTable.put(DEFAULT_REALM, new Vector<String>(Arrays.asList("example.com")));
        }

    }

    private KerberosConfigurationManager() {
    }

    /**
     * Empties the realms and domain_realm sections but leaves libdefaults untouched, and keeps the
     * same section objects in place.
     */
    public void clear() {
        // Empty the realms table
        getRealmsTable().clear();

        // Empty the domain-realm table
        getDomainRealmTable().clear();
    }

    /**
     * Replaces any earlier entry for the realm with a new table that holds only the kdc key, so
     * any other keys that realm had are dropped. For example, "corp.local" is stored as
     * "CORP.LOCAL" when lower case is not allowed.
     */
    public void setRealmConfiguration(String realmName, KerberosRealmConfiguration realmConfiguration) {
        if (realmName == null || realmName.length() == 0) {
            throw new IllegalArgumentException(S.localize("com.vmware.ssdc.backend.usermanagement.messagebundle",
                    "KERBEROS_REALM_NULL", new Object[0]));
        }

        String realmCopy = DbConfig.LDAP.isKerberosRealmLowerCaseAllowed() ? realmName : realmName.toUpperCase();

        Hashtable<String, Hashtable<String, Vector<String>>> realmsTable = getRealmsTable();

        Hashtable<String, Vector<String>> realmTable = new Hashtable<String, Vector<String>>();
        realmTable.put(KDC, realmConfiguration.getKdcList());
        realmsTable.put(realmCopy, realmTable);
    }

    /**
     * realmName must not be null, because both toUpperCase and Hashtable.get reject null. Returns
     * null for a realm that is not configured.
     */
    public KerberosRealmConfiguration getRealmConfiguration(String realmName) {
        String realmNameCopy = DbConfig.LDAP.isKerberosRealmLowerCaseAllowed() ? realmName : realmName.toUpperCase();
        Hashtable<String, Vector<String>> table = getRealmConfigurationTable(realmNameCopy);
        if (table != null) {
            Vector<String> kdcList = table.get(KDC);
            // Only the first KDC in the list goes into the returned configuration.
            return new KerberosRealmConfiguration(kdcList.get(0));
        }
        return null;
    }

    public void setRealmConfiguration(KerberosRealmSpec config) {
        setRealmConfiguration(config.getRealm(), createKerberosRealmConfiguration(config));

    }

    private KerberosRealmConfiguration createKerberosRealmConfiguration(KerberosRealmSpec config) {
        return new KerberosRealmConfiguration(config.getKdc());
    }

    /**
     * Mappings are removed before the realm itself, so no domain is left pointing at a realm that
     * no longer exists. An unknown realm makes both steps do nothing.
     */
    public void deleteRealmConfiguration(String realmName) {

        String realmCopy = DbConfig.LDAP.isKerberosRealmLowerCaseAllowed() ? realmName : realmName.toUpperCase();

        // First, delete all domain to realm mappings
        removeDomainMappings(realmCopy);

        // Then, delete the realm configuration
        Hashtable<String, Hashtable<String, Vector<String>>> realmsTable = getRealmsTable();
        realmsTable.remove(realmCopy);
    }

    private Hashtable<String, Vector<String>> getRealmConfigurationTable(String realmName) {
        Hashtable<String, Hashtable<String, Vector<String>>> realmsTable = getRealmsTable();
        return realmsTable.get(realmName);
    }

    /**
     * A domain matches when its realm vector holds exactly this string, compared with case.
     */
    private void removeDomainMappings(String realmName) {
        Hashtable<String, Vector<String>> table = getDomainRealmTable();
        // Collect the domains first so the table is not modified while iterating it
        List<String> domains = new ArrayList<String>();
        // Keys are gathered first and removed afterward, in a second loop, so entries are not
        // deleted while the table is being iterated.
        for (Map.Entry<String, Vector<String>> entry : table.entrySet()) {
            if (entry.getValue().contains(realmName)) {
                domains.add(entry.getKey());
            }
        }
        for (String domain : domains) {
            deleteDomainToRealmMapping(domain);
        }
    }

    /**
     * Both arguments must be non-empty, and the realm must already be configured. For example,
     * domain "Corp.Local" with realm "corp" is stored as "corp.local" mapped to ["CORP"] when
     * upper-casing applies.
     */
    public void addDomainToRealmMapping(String domain, String realm) {

        // Check that the domain value is defined
        if (domain == null || domain.length() == 0) {
            throw new LMException("KERBEROS_DOMAIN_NULL", MessageKeys.class, new Object[0]);
        }

        // Check that the realm value is defined
        if (realm == null || realm.length() == 0) {
            throw new LMException("KERBEROS_REALM_NULL", MessageKeys.class, new Object[0]);
        }

        String realmCopy = DbConfig.LDAP.isKerberosRealmLowerCaseAllowed() ? realm : realm.toUpperCase();
        String domainCopy = domain.toLowerCase();

        Hashtable<String, Vector<String>> table = getDomainRealmTable();

        // Verify that the realm exists
        if (getRealmConfigurationTable(realmCopy) == null) {
            throw new LMException("INVALID_KERBEROS_REALM", MessageKeys.class, new Object[]{realmCopy});
        }

        // Check if the DNS domain is already associated with the REALM
        String existingDomainMapping = getDomainToRealmMapping(domain);
        // A domain that is already mapped to a different realm is rejected. When it is mapped to
        // the same normalised realm, the method either returns or writes back an identical entry,
        // so repeating the call changes nothing.
        if (existingDomainMapping != null) {
            if (!existingDomainMapping.equals(realmCopy)) {
                throw new LMException("KERBEROS_DOMAIN_CANNOT_BE_REMAPPED", MessageKeys.class, new Object[]{domain});
            }
            if (existingDomainMapping.equals(realm)) {
                return;
            }
        }

        table.put(domainCopy, new Vector<String>(Arrays.asList(realmCopy)));
    }

    public void addDomainToRealmMapping(KerberosDomainRealmMapping mapping) {
        addDomainToRealmMapping(mapping.getDomain(), mapping.getRealm());
    }

    /**
     * The key is lower-cased to match how addDomainToRealmMapping stores it. Removing an unknown
     * domain does nothing.
     */
    public void deleteDomainToRealmMapping(String domain) {
        Hashtable<String, Vector<String>> table = getDomainRealmTable();
        table.remove(domain.toLowerCase());
    }

    /**
     * Returns the first realm in the domain's vector, or null when the domain has no mapping.
     */
    public String getDomainToRealmMapping(String domain) {
        String domainCopy = domain.toLowerCase();
        Hashtable<String, Vector<String>> table = getDomainRealmTable();
        Vector<String> realms = table.get(domainCopy);
        return realms == null ? null : realms.get(0);
    }

    /**
     * Returns the live section object, so a caller that changes it changes the running
     * configuration. Returns null when the section does not exist.
     */
    public Object getStanza(String sectionName) {
        return configurationTable.get(sectionName);
    }

    private Hashtable<String, Hashtable<String, Vector<String>>> createRealmsTable() {
        return new Hashtable<String, Hashtable<String, Vector<String>>>();
    }

    private Hashtable<String, Vector<String>> createDomainRealmTable() {
        return new Hashtable<String, Vector<String>>();
    }
    
    private Hashtable<String, Vector<String>> createLibDefaultsTable() {
        return new Hashtable<String, Vector<String>>();
    }
    
    /**
     * The unchecked cast relies on the section holding Vector values, as the tables created in
     * initialize do.
     */
    private Hashtable<String, Vector<String>> getDomainRealmTable() {
        return (Hashtable<String, Vector<String>>) getStanza(DOMAIN_REALM);
    }

    private Hashtable<String, Hashtable<String, Vector<String>>> getRealmsTable() {
        return (Hashtable<String, Hashtable<String, Vector<String>>>) getStanza(REALMS);
    }

    private Hashtable<String, Vector<String>> getLibDefaultsTable() {
        return (Hashtable<String, Vector<String>>) getStanza(LIBDEFAULTS);
    }
}
