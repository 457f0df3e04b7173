/*
 * Starts with exactly one KDC; getKdcList returns the live Vector, so callers add further KDCs
 * through it.
 */
package com.vmware.ssdc.backendbase.ldap.loginmodule;

import java.util.Vector;

/**
 * The settings of one Kerberos realm: its KDC list, as the JDK Kerberos configuration keeps it.
 */
public class KerberosRealmConfiguration {

    private final Vector<String> kdcList = new Vector<String>();

    public KerberosRealmConfiguration(String kdc) {
        kdcList.add(kdc);
    }

    public Vector<String> getKdcList() {
        return kdcList;
    }
}
