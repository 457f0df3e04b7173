/*
 * Holds one LDAP provider's settings as plain fields with getters and setters: connection, TLS,
 * paging, bind account, SSPI and user name matching. Two nested holders keep the attribute names
 * read from user and group entries. Both holders are created with the object, and their getters
 * recreate them if they are found null, so callers can always chain calls such as
 * getUserAttributes().setUserEmail(...). createEntityRef builds a reference from the id and host
 * name and reads no other state.
 */
package com.vmware.vcloud.common.model;

import com.vmware.vcloud.api.presentation.entity.common.EntityRef;

/**
 * A stored LDAP provider. The bind password, the keystore password and the SSPI keytab are held
 * as ciphertext.
 */
public class LdapProviderModel {

   /**
    * Null until assigned; createEntityRef then yields a ref whose id is null.
    */
   private BaseObjectId id;
   private String hostname;
   private int port;
   private String searchBase;
   /**
    * groupFilterStringEnabled and groupSearchBase are separate fields; setting the flag neither
    * fills nor clears the base.
    */
   private boolean groupFilterStringEnabled;
   private String groupSearchBase;
   private String realm;
   /**
    * authenticationType and connectorType are kept as raw ints and are not checked here, so the
    * setters store any value they receive.
    */
   private int authenticationType;
   private int connectorType;
   /**
    * ssl and sslAcceptAll are independent flags; setting one does not change the other.
    */
   private boolean ssl;
   private boolean sslAcceptAll;
   /**
    * The certificate, the keystore and the keytab each come as a file name plus its bytes. The two
    * halves are set separately, and nothing here keeps them in step.
    */
   private String sslCertificateFileName;
   private byte[] sslCertificate;
   private String keystoreFileName;
   private byte[] keystore;
   /**
    * The getter and setter pass the value through unchanged, so callers always handle it in its
    * stored form.
    */
   private String keystorePassword;
   private boolean pagedSearchDisabled;
   /**
    * The three limits below are plain ints that read 0 when never set; no range is checked here.
    */
   private int pageSize;
   private int maxResults;
   private int maxUserGroups;
   private String userName;
   /**
    * Stored next to userName; like the keystore password, it is returned exactly as it was set.
    */
   private String password;
   private boolean altSecurityIdentitiesEnabled;
   /**
    * sspiEnabled is only a flag; the keytab, its file name and the SPN below are stored whether or
    * not it is true.
    */
   private boolean sspiEnabled;
   private byte[] sspiKeytab;
   private String sspiKeytabFileName;
   private String sspiSpn;
   /**
    * Both are plain strings; nothing here compiles the regex or checks the format, so a malformed
    * pattern is stored as is.
    */
   private String userNameRegex;
   private String userNameSearchFormat;
   /**
    * Created together with the object, so a new provider starts with empty attribute holders
    * rather than nulls.
    */
   private UserAttributes userAttributes = new UserAttributes();
   private GroupAttributes groupAttributes = new GroupAttributes();

   public BaseObjectId getId() {
      return id;
   }

   public void setId(BaseObjectId id) {
      this.id = id;
   }

   /**
    * The ref is named after the provider's host name.
    */
   public EntityRef createEntityRef() {
      // The id string comes from BaseObjectId.toString and is null for an unsaved provider. The
      // name follows hostname, so a ref built before setHostname has a null name.
      return new EntityRef(id == null ? null : id.toString(), "com.vmware.vcloud.entity.ldap", hostname);
   }

   public String getHostname() {
      return hostname;
   }

   public void setHostname(String hostname) {
      this.hostname = hostname;
   }

   public int getPort() {
      return port;
   }

   public void setPort(int port) {
      this.port = port;
   }

   public String getSearchBase() {
      return searchBase;
   }

   public void setSearchBase(String searchBase) {
      this.searchBase = searchBase;
   }

   public boolean isGroupFilterStringEnabled() {
      return groupFilterStringEnabled;
   }

   public void setGroupFilterStringEnabled(boolean groupFilterStringEnabled) {
      this.groupFilterStringEnabled = groupFilterStringEnabled;
   }

   public String getGroupSearchBase() {
      return groupSearchBase;
   }

   public void setGroupSearchBase(String groupSearchBase) {
      this.groupSearchBase = groupSearchBase;
   }

   public String getRealm() {
      return realm;
   }

   public void setRealm(String realm) {
      this.realm = realm;
   }

   public int getAuthenticationType() {
      return authenticationType;
   }

   public void setAuthenticationType(int authenticationType) {
      this.authenticationType = authenticationType;
   }

   public int getConnectorType() {
      return connectorType;
   }

   public void setConnectorType(int connectorType) {
      this.connectorType = connectorType;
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

   public String getSslCertificateFileName() {
      return sslCertificateFileName;
   }

   public void setSslCertificateFileName(String sslCertificateFileName) {
      this.sslCertificateFileName = sslCertificateFileName;
   }

   /**
    * Returns the stored array itself, not a copy, so writing into it changes this provider's
    * certificate. getKeystore and getSspiKeytab and the matching setters behave the same way.
    */
   public byte[] getSslCertificate() {
      return sslCertificate;
   }

   public void setSslCertificate(byte[] sslCertificate) {
      this.sslCertificate = sslCertificate;
   }

   public String getKeystoreFileName() {
      return keystoreFileName;
   }

   public void setKeystoreFileName(String keystoreFileName) {
      this.keystoreFileName = keystoreFileName;
   }

   public byte[] getKeystore() {
      return keystore;
   }

   public void setKeystore(byte[] keystore) {
      this.keystore = keystore;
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

   public String getPassword() {
      return password;
   }

   public void setPassword(String password) {
      this.password = password;
   }

   public boolean isAltSecurityIdentitiesEnabled() {
      return altSecurityIdentitiesEnabled;
   }

   public void setAltSecurityIdentitiesEnabled(boolean altSecurityIdentitiesEnabled) {
      this.altSecurityIdentitiesEnabled = altSecurityIdentitiesEnabled;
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

   /**
    * Never null: Hibernate leaves the component null when all its columns are null, so an empty
    * one is made here.
    */
   public UserAttributes getUserAttributes() {
      // Replaces a null holder and keeps the new one, so later calls return the same instance and
      // changes made through it stay on this provider.
      if (userAttributes == null) {
         userAttributes = new UserAttributes();
      }
      return userAttributes;
   }

   /**
    * Never null, as getUserAttributes.
    */
   public GroupAttributes getGroupAttributes() {
      if (groupAttributes == null) {
         groupAttributes = new GroupAttributes();
      }
      return groupAttributes;
   }

   /**
    * The attribute names read from user entries.
    */
   public static class UserAttributes {

      /**
       * Each field holds an attribute name, not a value. They line up with the user fields of
       * LdapSchemasModel, where userName appears as userUsername.
       */
      private String userObjectClass;
      private String userObjectIdentifier;
      private String userName;
      private String userEmail;
      private String userDisplayname;
      private String userGivenname;
      private String userSurname;
      private String userTelephone;
      private String userGroupMembershipIdentifier;
      private String userGroupBackLink;

      public String getUserObjectClass() {
         return userObjectClass;
      }

      public void setUserObjectClass(String userObjectClass) {
         this.userObjectClass = userObjectClass;
      }

      public String getUserObjectIdentifier() {
         return userObjectIdentifier;
      }

      public void setUserObjectIdentifier(String userObjectIdentifier) {
         this.userObjectIdentifier = userObjectIdentifier;
      }

      public String getUserName() {
         return userName;
      }

      public void setUserName(String userName) {
         this.userName = userName;
      }

      public String getUserEmail() {
         return userEmail;
      }

      public void setUserEmail(String userEmail) {
         this.userEmail = userEmail;
      }

      public String getUserDisplayname() {
         return userDisplayname;
      }

      public void setUserDisplayname(String userDisplayname) {
         this.userDisplayname = userDisplayname;
      }

      public String getUserGivenname() {
         return userGivenname;
      }

      public void setUserGivenname(String userGivenname) {
         this.userGivenname = userGivenname;
      }

      public String getUserSurname() {
         return userSurname;
      }

      public void setUserSurname(String userSurname) {
         this.userSurname = userSurname;
      }

      public String getUserTelephone() {
         return userTelephone;
      }

      public void setUserTelephone(String userTelephone) {
         this.userTelephone = userTelephone;
      }

      public String getUserGroupMembershipIdentifier() {
         return userGroupMembershipIdentifier;
      }

      public void setUserGroupMembershipIdentifier(String userGroupMembershipIdentifier) {
         this.userGroupMembershipIdentifier = userGroupMembershipIdentifier;
      }

      public String getUserGroupBackLink() {
         return userGroupBackLink;
      }

      public void setUserGroupBackLink(String userGroupBackLink) {
         this.userGroupBackLink = userGroupBackLink;
      }
   }

   /**
    * The attribute names read from group entries.
    */
   public static class GroupAttributes {

      /**
       * Follows the same pattern as UserAttributes; the six names match the group fields of
       * LdapSchemasModel one for one.
       */
      private String groupObjectClass;
      private String groupObjectIdentifier;
      private String groupName;
      private String groupMembership;
      private String groupGroupMembershipIdentifier;
      private String groupBackLinkIdentifier;

      public String getGroupObjectClass() {
         return groupObjectClass;
      }

      public void setGroupObjectClass(String groupObjectClass) {
         this.groupObjectClass = groupObjectClass;
      }

      public String getGroupObjectIdentifier() {
         return groupObjectIdentifier;
      }

      public void setGroupObjectIdentifier(String groupObjectIdentifier) {
         this.groupObjectIdentifier = groupObjectIdentifier;
      }

      public String getGroupName() {
         return groupName;
      }

      public void setGroupName(String groupName) {
         this.groupName = groupName;
      }

      public String getGroupMembership() {
         return groupMembership;
      }

      public void setGroupMembership(String groupMembership) {
         this.groupMembership = groupMembership;
      }

      public String getGroupGroupMembershipIdentifier() {
         return groupGroupMembershipIdentifier;
      }

      public void setGroupGroupMembershipIdentifier(String groupGroupMembershipIdentifier) {
         this.groupGroupMembershipIdentifier = groupGroupMembershipIdentifier;
      }

      public String getGroupBackLinkIdentifier() {
         return groupBackLinkIdentifier;
      }

      public void setGroupBackLinkIdentifier(String groupBackLinkIdentifier) {
         this.groupBackLinkIdentifier = groupBackLinkIdentifier;
      }
   }
}
