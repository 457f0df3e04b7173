/*
 * Starts an in-process Kerberos KDC for tests and hands out what a test needs from it: the address
 * to configure, keytab bytes for a new service principal, and a client Subject holding a ticket.
 * start must run first, because kdcAddress and keytab read the server it returns. start puts
 * java.security.krb5.conf back as it was after init, so login finds the KDC only through krb5
 * settings already present in the JVM.
 */
package com.vmware.ssdc.backendbase.ldap.loginmodule;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;

/**
 * A real KDC for tests: Apache Kerby's SimpleKdcServer on 127.0.0.1 with a free port (TCP and
 * UDP), in a temporary work folder. The JVM learns of it only through the program's realm settings.
 */
public final class TestKdc {

   private TestKdc() {
   }

   public static SimpleKdcServer start(String realm) throws Exception {
      SimpleKdcServer kdc = new SimpleKdcServer();
      kdc.setWorkDir(Files.createTempDirectory("kdc").toFile());
      kdc.setKdcRealm(realm);
      kdc.setKdcHost("127.0.0.1");
      // Binding port 0 makes the OS pick a free port; the socket is closed again so the KDC can
      // take that same number for both TCP and UDP.
      ServerSocket socket = new ServerSocket(0);
      int port = socket.getLocalPort();
      socket.close();
      kdc.setKdcTcpPort(port);
      kdc.setAllowUdp(true);
      kdc.setKdcUdpPort(port);
      // init writes a krb5.conf and points java.security.krb5.conf at it: undo that
      String conf = System.getProperty("java.security.krb5.conf");
      try {
         kdc.init();
      } finally {
         // A null saved value means the property was unset before, so it is cleared;
         // System.setProperty would throw on a null value.
         if (conf == null) {
            System.clearProperty("java.security.krb5.conf");
         } else {
            System.setProperty("java.security.krb5.conf", conf);
         }
      }
      // start only after init, which sets up the realm and work folder from the values set above.
      kdc.start();
      return kdc;
   }

   /**
    * Gives host:port of the TCP listener; UDP uses the same port number, so one address serves
    * both.
    */
   public static String kdcAddress(SimpleKdcServer kdc) {
      return "127.0.0.1:" + kdc.getKdcTcpPort();
   }

   /** The keytab of a new service principal, as a file's bytes. */
   public static byte[] keytab(SimpleKdcServer kdc, String principal) throws Exception {
      kdc.createPrincipal(principal);
      // Every character outside ASCII letters and digits becomes an underscore, so HTTP/host@REALM
      // is written as HTTP_host_REALM.keytab in the KDC's work folder.
      File file = new File(kdc.getWorkDir(), principal.replaceAll("[^A-Za-z0-9]", "_") + ".keytab");
      kdc.exportPrincipal(principal, file);
      return Files.readAllBytes(file.toPath());
   }

   /** A client Subject with a TGT, from the JDK's Krb5LoginModule and the user's password. */
   public static Subject login(final String principal, final String password) throws Exception {
      // Gives the same single required Krb5LoginModule entry for any name, so the "client" name
      // below only needs to be some string; with no options the module asks the handler for name
      // and password.
      Configuration configuration = new Configuration() {
         @Override
         public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
            return new AppConfigurationEntry[] {new AppConfigurationEntry(
                  "com.sun.security.auth.module.Krb5LoginModule",
                  AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, new HashMap<String, Object>())};
         }
      };
      CallbackHandler handler = new CallbackHandler() {
         @Override
         public void handle(Callback[] callbacks) {
            // Callbacks of other types are left untouched.
            for (Callback callback : callbacks) {
               if (callback instanceof NameCallback) {
                  ((NameCallback) callback).setName(principal);
               } else if (callback instanceof PasswordCallback) {
                  ((PasswordCallback) callback).setPassword(password.toCharArray());
               }
            }
         }
      };
      // The fresh Subject receives the principal and ticket once login succeeds.
      LoginContext context = new LoginContext("client", new Subject(), handler, configuration);
      context.login();
      return context.getSubject();
   }
}
