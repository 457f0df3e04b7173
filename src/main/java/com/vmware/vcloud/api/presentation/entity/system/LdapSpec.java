/*
 * Holds every setting of one LDAP provider as a bean on top of EntitySpec. This covers the
 * connection (host, port, realm, SSL, certificate and keystore bytes), search tuning, bind
 * credentials, SSPI data, user-name rules and the two attribute-mapping objects. Setters store
 * values as given, without checks or copies. The one exception is setPassword, which also sets
 * passwordChanged.
 */
package com.vmware.vcloud.api.presentation.entity.system;

import com.vmware.vcloud.api.presentation.entity.common.EntitySpec;

/**
 * The settings of an LDAP provider. Secrets (bind password, keystore password, SSPI keytab) are held
 * in plain text here. A new spec binds with SIMPLE authentication to an Active Directory connector,
 * has empty attribute mappings and returns at most 200 search results and 1000 groups of a user
 * (the limits are not copied by LdapUtility.cloneLdapSpec, so a clone always has these).
 * <p>
 * setPassword marks the password as changed (getPasswordChanged); only a changed password is
 * stored when the spec is saved.
 */
public class LdapSpec extends EntitySpec {

   private static final long serialVersionUID = 1L;

   /**
    * These constants are used only to initialize maxResults and maxUserGroups, so changing them
    * changes the limits of every newly built spec.
    */
   private static final int DEFAULT_MAX_RESULTS = 200;
   private static final int DEFAULT_MAX_USER_GROUPS = 1000;

   /**
    * The flag and groupSearchBase are set separately, and nothing here clears the base when the
    * flag is false.
    */
   private boolean groupSearchBaseEnabled;
   private String groupSearchBase;
   /**
    * The setter accepts null and can therefore replace this default. The same holds for
    * connectorType.
    */
   private LdapAuthenticationMechanism authenticationType = LdapAuthenticationMechanism.SIMPLE;
   private LdapConnectorType connectorType = LdapConnectorType.ACTIVE_DIRECTORY;
   private String searchBase;
   private String hostname;
   private String realm;
   /**
    * Starts at 0. No port is chosen from the ssl flag here, so callers must set it themselves.
    */
   private int port;
   /**
    * ssl and sslAcceptAll are independent, so sslAcceptAll can be true while ssl is false.
    */
   private boolean ssl;
   private boolean sslAcceptAll;
   /**
    * The byte arrays (sslCertificate, keystore and sspiKeytab) are kept by reference. Later writes
    * to the array passed in, or to the one a getter returns, show up in this spec. Each array and
    * its file name are set separately.
    */
   private byte[] sslCertificate;
   private String sslCertificateFileName;
   private byte[] keystore;
   private String keystoreFileName;
   private String keystorePassword;
   private boolean pagedSearchDisabled;
   /**
    * Starts at 0 and is stored alongside pagedSearchDisabled without regard to it.
    */
   private int pageSize;
   /**
    * These are the only two numbers that start non-zero. Both accept any int, 0 and negatives
    * included.
    */
   private int maxResults = DEFAULT_MAX_RESULTS;
   private int maxUserGroups = DEFAULT_MAX_USER_GROUPS;
   /**
    * userName and password are plain strings held as given, and both start null.
    */
   private String userName;
   private boolean altSecurityIdentitiesEnabled;
   /**
    * Only setPassword writes both password and passwordChanged. Setting the same value again, or
    * null, still sets the flag.
    */
   private String password;
   /**
    * sspiEnabled, sspiKeytab, sspiKeytabFileName and sspiSpn are set independently. Turning the
    * flag off leaves the other values in place.
    */
   private boolean sspiEnabled;
   private byte[] sspiKeytab;
   private String sspiKeytabFileName;
   private String sspiSpn;
   private String userNameRegex;
   /**
    * Starts as a single "%s" rather than null, whereas userNameRegex starts null.
    */
   private String userNameSearchFormat = "%s";
   /**
    * Both mapping objects start non-null, but their setters accept null. After that,
    * getUserAttributes or getGroupAttributes returns null.
    */
   private LdapUserAttributes userAttributes = new LdapUserAttributes();
   private LdapGroupAttributes groupAttributes = new LdapGroupAttributes();
   /**
    * Starts false, and no method here resets it, so once set it stays true for the life of the
    * object. For example, spec.setPassword(spec.getPassword()) marks an untouched password as
    * changed. Being non-transient, the flag also survives serialization.
    */
   private boolean passwordChanged;

   public boolean isGroupSearchBaseEnabled() {
      return groupSearchBaseEnabled;
   }

   public void setGroupSearchBaseEnabled(boolean groupSearchBaseEnabled) {
      this.groupSearchBaseEnabled = groupSearchBaseEnabled;
   }

   public String getGroupSearchBase() {
      return groupSearchBase;
   }

   public void setGroupSearchBase(String groupSearchBase) {
      this.groupSearchBase = groupSearchBase;
   }

   public LdapAuthenticationMechanism getAuthenticationType() {
      return authenticationType;
   }

   public void setAuthenticationType(LdapAuthenticationMechanism authenticationType) {
      this.authenticationType = authenticationType;
   }

   public LdapConnectorType getConnectorType() {
      return connectorType;
   }

   public void setConnectorType(LdapConnectorType connectorType) {
      this.connectorType = connectorType;
   }

   public String getSearchBase() {
      return searchBase;
   }

   public void setSearchBase(String searchBase) {
      this.searchBase = searchBase;
   }

   public String getHostname() {
      return hostname;
   }

   public void setHostname(String hostname) {
      this.hostname = hostname;
   }

   public String getRealm() {
      return realm;
   }

   public void setRealm(String realm) {
      this.realm = realm;
   }

   public int getPort() {
      return port;
   }

   public void setPort(int port) {
      this.port = port;
   }

   public boolean isSsl() {
      return ssl;
   }

   public void setSsl(boolean ssl) {
      this.ssl = ssl;
   }

   public boolean isSslAcceptAll() {
      return sslAcceptAll;
   }

   public void setSslAcceptAll(boolean sslAcceptAll) {
      this.sslAcceptAll = sslAcceptAll;
   }

   public byte[] getSslCertificate() {
      return sslCertificate;
   }

   public void setSslCertificate(byte[] sslCertificate) {
      this.sslCertificate = sslCertificate;
   }

   public String getSslCertificateFileName() {
      return sslCertificateFileName;
   }

   public void setSslCertificateFileName(String sslCertificateFileName) {
      this.sslCertificateFileName = sslCertificateFileName;
   }

   public byte[] getKeystore() {
      return keystore;
   }

   public void setKeystore(byte[] keystore) {
      this.keystore = keystore;
   }

   public String getKeystoreFileName() {
      return keystoreFileName;
   }

   public void setKeystoreFileName(String keystoreFileName) {
      this.keystoreFileName = keystoreFileName;
   }

   public String getKeystorePassword() {
      return keystorePassword;
   }

   public void setKeystorePassword(String keystorePassword) {
      this.keystorePassword = keystorePassword;
   }

   public boolean isPagedSearchDisabled() {
      return pagedSearchDisabled;
   }

   public void setPagedSearchDisabled(boolean pagedSearchDisabled) {
      this.pagedSearchDisabled = pagedSearchDisabled;
   }

   public int getPageSize() {
      return pageSize;
   }

   public void setPageSize(int pageSize) {
      this.pageSize = pageSize;
   }

   public int getMaxResults() {
      return maxResults;
   }

   public void setMaxResults(int maxResults) {
      this.maxResults = maxResults;
   }

   public int getMaxUserGroups() {
      return maxUserGroups;
   }

   public void setMaxUserGroups(int maxUserGroups) {
      this.maxUserGroups = maxUserGroups;
   }

   public String getUserName() {
      return userName;
   }

   public void setUserName(String userName) {
      this.userName = userName;
   }

   public boolean isAltSecurityIdentitiesEnabled() {
      return altSecurityIdentitiesEnabled;
   }

   public void setAltSecurityIdentitiesEnabled(boolean altSecurityIdentitiesEnabled) {
      this.altSecurityIdentitiesEnabled = altSecurityIdentitiesEnabled;
   }

   public String getPassword() {
      return password;
   }

   public void setPassword(String password) {
      this.password = password;
      this.passwordChanged = true;
   }

   /**
    * Named with get rather than is, which JavaBeans still accepts for a boolean. With no setter,
    * it is a read-only bean property.
    */
   public boolean getPasswordChanged() {
      return passwordChanged;
   }

   public boolean isSspiEnabled() {
      return sspiEnabled;
   }

   public void setSspiEnabled(boolean sspiEnabled) {
      this.sspiEnabled = sspiEnabled;
   }

   public byte[] getSspiKeytab() {
      return sspiKeytab;
   }

   public void setSspiKeytab(byte[] sspiKeytab) {
      this.sspiKeytab = sspiKeytab;
   }

   public String getSspiKeytabFileName() {
      return sspiKeytabFileName;
   }

   public void setSspiKeytabFileName(String sspiKeytabFileName) {
      this.sspiKeytabFileName = sspiKeytabFileName;
   }

   public String getSspiSpn() {
      return sspiSpn;
   }

   public void setSspiSpn(String sspiSpn) {
      this.sspiSpn = sspiSpn;
   }

   public String getUserNameRegex() {
      return userNameRegex;
   }

   public void setUserNameRegex(String userNameRegex) {
      this.userNameRegex = userNameRegex;
   }

   public String getUserNameSearchFormat() {
      return userNameSearchFormat;
   }

   public void setUserNameSearchFormat(String userNameSearchFormat) {
      this.userNameSearchFormat = userNameSearchFormat;
   }

   public LdapUserAttributes getUserAttributes() {
      return userAttributes;
   }

   public void setUserAttributes(LdapUserAttributes userAttributes) {
      this.userAttributes = userAttributes;
   }

   public LdapGroupAttributes getGroupAttributes() {
      return groupAttributes;
   }

   public void setGroupAttributes(LdapGroupAttributes groupAttributes) {
      this.groupAttributes = groupAttributes;
   }
}
