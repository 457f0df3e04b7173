package com.vmware.ssdc.backendbase.ldap.loginmodule;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A real SMB server for NTLM logons in tests: Debian's samba (smbd, as root) as a standalone server
 * on 127.0.0.1, port 445 (the port jcifs logs on to), from a configuration and password database in
 * a temporary folder. Its one user is the existing Unix account "daemon".
 */
public final class SambaTestServer {

   /**
    * DOMAIN is the workgroup written into smb.conf; USER has to exist as a Unix account for
    * smbpasswd to add it.
    */
   public static final String DOMAIN = "KRBDOM";
   public static final String USER = "daemon";
   public static final String PASSWORD = "daemon-pw1";

   private SambaTestServer() {
   }

   public static Process start() throws Exception {
      // Stops early with an install hint when smbd is missing, rather than failing later with a
      // process error.
      if (!new File("/usr/sbin/smbd").exists()) {
         throw new IllegalStateException("samba is not installed (apt-get install -y samba)");
      }
      File dir = Files.createTempDirectory("samba").toFile();
      String d = dir.getAbsolutePath();
      File conf = new File(dir, "smb.conf");
      // Every folder samba writes to points into the temporary folder. interfaces = lo with bind
      // interfaces only keeps the server on loopback. NT1 as the minimum protocol and ntlm auth =
      // yes allow logons with that dialect and NTLM.
      String text = "[global]\n workgroup = " + DOMAIN + "\n netbios name = KRBDC\n server role = standalone server\n"
            + " passdb backend = tdbsam:" + d + "/passdb.tdb\n private dir = " + d + "\n state directory = " + d
            + "\n cache directory = " + d + "\n lock directory = " + d + "\n pid directory = " + d
            + "\n ncalrpc dir = " + d + "/ncalrpc\n log file = " + d + "/log.%m\n interfaces = lo\n"
            + " bind interfaces only = yes\n smb ports = 445\n server min protocol = NT1\n ntlm auth = yes\n"
            + " disable netbios = yes\n load printers = no\n printcap name = /dev/null\n";
      Files.write(conf.toPath(), text.getBytes(StandardCharsets.UTF_8));

      // With -s, smbpasswd reads the new password twice from standard input, once more to confirm,
      // and its output goes to a file in the folder.
      Process passwd = new ProcessBuilder("smbpasswd", "-c", conf.getPath(), "-s", "-a", USER)
            .redirectErrorStream(true).redirectOutput(new File(dir, "smbpasswd.out")).start();
      OutputStream in = passwd.getOutputStream();
      in.write((PASSWORD + "\n" + PASSWORD + "\n").getBytes(StandardCharsets.UTF_8));
      in.close();
      if (passwd.waitFor() != 0) {
         throw new IllegalStateException("smbpasswd failed, see " + d);
      }

      // in a process group of its own: smbd ends its group when it stops
      Process smbd = new ProcessBuilder("/usr/sbin/smbd", "-F", "-s", conf.getPath())
            .redirectErrorStream(true).redirectOutput(new File(dir, "smbd.out")).start();
      // Up to 100 tries, each a 200 ms connect attempt and a 100 ms pause, so about 30 seconds at
      // most. A miss after smbd has exited fails at once.
      for (int i = 0; i < 100; i++) {
         Socket socket = new Socket();
         try {
            socket.connect(new InetSocketAddress("127.0.0.1", 445), 200);
            return smbd;
         } catch (Exception notYet) {
            if (!smbd.isAlive()) {
               throw new IllegalStateException("smbd stopped, see " + d);
            }
            Thread.sleep(100);
         } finally {
            socket.close();
         }
      }
      // Ends smbd when it never listened, so no process is left behind.
      stop(smbd);
      throw new IllegalStateException("smbd did not listen on 127.0.0.1:445, see " + d);
   }

   public static void stop(Process smbd) throws InterruptedException {
      smbd.destroy();
      // Waits for the exit, so the server is gone by the time stop returns.
      smbd.waitFor();
   }
}
