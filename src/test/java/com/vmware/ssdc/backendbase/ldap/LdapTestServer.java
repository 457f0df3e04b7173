/*
 * Gives tests a populated in-memory LDAP server, plus helpers that build organizations and LDAP
 * settings pointing at it. start() binds a fresh server to loopback on a port chosen when it
 * starts and loads directory.ldif into it. It also records open client connections from the access
 * log in a set shared by every server started here. spec(server) builds a simple-bind spec with
 * the admin credentials and that server's port. createOrg and createLdapOrg act through the Spring
 * beans from TestProgram, creating the organization under the system security context.
 */
package com.vmware.ssdc.backendbase.ldap;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldif.LDIFReader;

import java.net.InetAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import com.vmware.ssdc.backendbase.interfaces.IOrganization;
import com.vmware.ssdc.backendbase.interfaces.ISecurityManager;
import com.vmware.ssdc.backendbase.start.TestProgram;
import com.vmware.vcloud.api.presentation.entity.org.OrgSpec;
import com.vmware.vcloud.api.presentation.entity.system.OrgLdapMode;
import com.vmware.vcloud.api.presentation.entity.system.OrgLdapSetting;
import com.vmware.vcloud.common.model.BaseObjectId;

import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.entity.system.LdapAuthenticationMechanism;
import com.vmware.vcloud.api.presentation.entity.system.LdapConnectorType;
import com.vmware.vcloud.api.presentation.entity.system.LdapGroupAttributes;
import com.vmware.vcloud.api.presentation.entity.system.LdapSpec;
import com.vmware.vcloud.api.presentation.entity.system.LdapUserAttributes;

/**
 * A real LDAP server for tests: UnboundID's in-memory directory on loopback with a free port,
 * loaded from ldap/directory.ldif (users alice, bob, carol; groups devs = alice + bob, ops = carol).
 */
public final class LdapTestServer {

   /**
    * Serves as the server's base DN and as the search base of every spec built here.
    */
   public static final String BASE = "dc=example,dc=com";
   public static final String ADMIN_DN = "cn=admin,dc=example,dc=com";
   public static final String ADMIN_PASSWORD = "admin-pw";
   /** The built-in "vApp User" role. */
   public static final EntityRef VAPP_USER_ROLE = new EntityRef("bb55eb81-d4e9-30dc-a612-54fafff57325",
         "com.vmware.vcloud.entity.role", "vApp User");

   /** The ids of the client connections that the servers hold open, from their access logs. */
   private static final Set<String> OPEN_CONNECTIONS = ConcurrentHashMap.newKeySet();

   /**
    * Holds only static helpers, so it has no instances.
    */
   private LdapTestServer() {
   }

   /** The connections open now, once the servers have seen the clients' closes of the last second. */
   public static Set<String> openConnections() throws InterruptedException {
      // Waits a fixed second so that DISCONNECT records for recent closes have been logged. It
      // returns a copy, so later log records do not change the caller's set.
      Thread.sleep(1000);
      return new HashSet<String>(OPEN_CONNECTIONS);
   }

   public static InMemoryDirectoryServer start() throws Exception {
      InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
      // The admin entry gets its bind credentials here, which is what the simple bind in spec()
      // uses.
      config.addAdditionalBindCredentials(ADMIN_DN, ADMIN_PASSWORD);
      // Port 0 lets the system pick a free port; getListenPort reports it afterwards.
      config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
            InetAddress.getLoopbackAddress(), 0, null));
      config.setAccessLogHandler(new Handler() {
         @Override
         public void publish(LogRecord record) {
            // Keeps only the "conn=N" token that follows a space; for example, a record containing
            // " conn=7 " gives "conn=7". A message without that token stays whole.
            String connection = record.getMessage().replaceAll("^.* (conn=\\d+).*$", "$1");
            // The spaces around CONNECT keep this from matching DISCONNECT records, which are
            // handled by the next branch.
            if (record.getMessage().contains(" CONNECT ")) {
               OPEN_CONNECTIONS.add(connection);
            } else if (record.getMessage().contains(" DISCONNECT ")) {
               OPEN_CONNECTIONS.remove(connection);
            }
         }

         @Override
         public void flush() {
         }

         @Override
         public void close() {
         }
      });
      InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
      // The true argument clears any existing entries before the LDIF is loaded.
      server.importFromLDIF(true, new LDIFReader(LdapTestServer.class.getResourceAsStream("/ldap/directory.ldif")));
      server.startListening();
      return server;
   }

   /** A new organization with a unique name. */
   public static EntityRef createOrg(String prefix) throws Exception {
      ISecurityManager securityManager = (ISecurityManager) TestProgram.start().getBean("securityManager");
      OrgSpec spec = new OrgSpec();
      // Adds the first eight characters of a random UUID, for example "ldapbad-" plus eight hex
      // digits, so names do not collide across tests.
      spec.setName(prefix + UUID.randomUUID().toString().substring(0, 8));
      // Creating an organization needs the system context, which is cleared in finally even if
      // creation fails.
      securityManager.setSystemSecurityContext();
      try {
         IOrganization org = securityManager.CreateOrganization(spec);
         return securityManager.getOrgEntityRef(org.getOrganizationId());
      } finally {
         securityManager.clearSecurityContext();
      }
   }

   /** A new organization whose custom LDAP is the server. */
   public static BaseObjectId createLdapOrg(String prefix, InMemoryDirectoryServer server) throws Exception {
      EntityRef orgRef = createOrg(prefix);
      LdapManager ldapManager = (LdapManager) TestProgram.start().getBean("ldapManager");
      ldapManager.updateOrgLdapSetting(orgRef, setting(OrgLdapMode.CUSTOM, spec(server)));
      return BaseObjectId.from(orgRef);
   }

   /**
    * Both arguments may be null; tests pass nulls to build settings that must be refused.
    */
   public static OrgLdapSetting setting(OrgLdapMode mode, LdapSpec spec) {
      OrgLdapSetting setting = new OrgLdapSetting();
      setting.setLdapMode(mode);
      setting.setLdapSpec(spec);
      return setting;
   }

   /** A simple-bind spec for the server: entryUUID identifies users and groups, uid is the user name. */
   public static LdapSpec spec(InMemoryDirectoryServer server) {
      LdapSpec spec = new LdapSpec();
      // Matches the loopback address the listener is bound to.
      spec.setHostname("127.0.0.1");
      spec.setPort(server.getListenPort());
      spec.setSearchBase(BASE);
      spec.setUserName(ADMIN_DN);
      spec.setPassword(ADMIN_PASSWORD);
      spec.setAuthenticationType(LdapAuthenticationMechanism.SIMPLE);
      spec.setConnectorType(LdapConnectorType.OPEN_LDAP);
      // Page size, result limit and group limit are all 100; the settings test reads back the
      // limit of 100.
      spec.setPageSize(100);
      spec.setMaxResults(100);
      spec.setMaxUserGroups(100);
      LdapUserAttributes user = new LdapUserAttributes();
      user.setUserObjectClass("inetOrgPerson");
      user.setUserObjectIdentifier("entryUUID");
      user.setUserName("uid");
      user.setUserEmail("mail");
      user.setUserDisplayname("cn");
      user.setUserGivenname("givenName");
      user.setUserSurname("sn");
      user.setUserTelephone("telephoneNumber");
      // Memberships are matched by DN, because the groups' uniqueMember values hold member DNs.
      user.setUserGroupMembershipIdentifier("dn");
      spec.setUserAttributes(user);
      LdapGroupAttributes group = new LdapGroupAttributes();
      group.setGroupObjectClass("groupOfUniqueNames");
      group.setGroupObjectIdentifier("entryUUID");
      group.setGroupName("cn");
      group.setGroupMembership("uniqueMember");
      group.setGroupGroupMembershipIdentifier("dn");
      spec.setGroupAttributes(group);
      return spec;
   }
}
