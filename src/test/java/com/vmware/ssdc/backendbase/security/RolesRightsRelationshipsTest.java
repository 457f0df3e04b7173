/*
 * Captures what generateInitializationScriptForRolesAndRights prints to standard out, parses its
 * role, rights and role_right INSERT lines into strings, and compares them as sets with the first
 * INSERT of each table in /schema/10-core.sql on the classpath. Role numbers become role object
 * ids and 32-digit hex right keys become UUID strings, so the printed rows read like the schema's
 * quoted values.
 */
package com.vmware.ssdc.backendbase.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.DatatypeConverter;

import org.junit.Test;
import com.vmware.vcloud.common.model.BaseObjectId;

/**
 * The printed seed script of the default roles and rights, against the rows the schema ships.
 */
public class RolesRightsRelationshipsTest {

   /**
    * Groups: the role number and the role name.
    */
   private static final Pattern ROLE = Pattern.compile("INSERT INTO role \\(.*\\) VALUES \\((\\d+), '([^']*)'");
   /**
    * Groups: the hex right id, the name, and the fourth value, skipping the third, to match the
    * category the schema side keeps.
    */
   private static final Pattern RIGHT = Pattern.compile("INSERT INTO rights \\(.*\\) VALUES \\(hextoraw\\('(\\p{XDigit}{32})'\\), '([^']*)', '[^']*', '([^']*)'");
   /**
    * Groups: the role number and the hex right id; used with matches(), so the whole line must
    * fit.
    */
   private static final Pattern LINK = Pattern.compile("INSERT INTO role_right \\(.*\\) VALUES \\((\\d+), hextoraw\\('(\\p{XDigit}{32})'\\)\\);");

   private static String roleId(String number) {
      return BaseObjectId.from(Integer.parseInt(number), "role").toString();
   }

   /**
    * The first 8 bytes are the UUID's high half and the next 8 its low half, so 31 zeros followed
    * by 1 give 00000000-0000-0000-0000-000000000001.
    */
   private static String rightId(String hex) {
      ByteBuffer bytes = ByteBuffer.wrap(DatatypeConverter.parseHexBinary(hex));
      return new UUID(bytes.getLong(), bytes.getLong()).toString();
   }

   @Test
   public void scriptAgreesWithTheShippedRows() throws Exception {
      PrintStream out = System.out;
      ByteArrayOutputStream printed = new ByteArrayOutputStream();
      // System.out is swapped for the call and restored in finally, even if generation throws.
      System.setOut(new PrintStream(printed, true, "UTF-8"));
      try {
         RolesRightsRelationships.generateInitializationScriptForRolesAndRights();
      } finally {
         System.setOut(out);
      }
      Set<String> roles = new HashSet<String>();
      Set<String> rights = new HashSet<String>();
      Set<String> links = new HashSet<String>();
      int linkLines = 0;
      for (String line : printed.toString("UTF-8").split("\n")) {
         Matcher m;
         if ((m = ROLE.matcher(line)).find()) {
            roles.add(roleId(m.group(1)) + " " + m.group(2));
         } else if ((m = RIGHT.matcher(line)).find()) {
            rights.add(rightId(m.group(1)) + " " + m.group(2) + " " + m.group(3));
         } else if (line.startsWith("INSERT INTO role_right")) {
            linkLines++;
            m = LINK.matcher(line);
            assertTrue("bad link row: " + line, m.matches());
            links.add(roleId(m.group(1)) + " " + rightId(m.group(2)));
         }
      }
      // Count equal to set size means no link row was printed twice.
      assertEquals(linkLines, links.size());

      String schema = new String(Files.readAllBytes(Paths.get(
            RolesRightsRelationshipsTest.class.getResource("/schema/10-core.sql").toURI())), "UTF-8");
      assertEquals(shipped(schema, "role"), roles);
      assertEquals(shipped(schema, "rights"), rights);
      assertEquals(shipped(schema, "role_right"), links);
   }

   /**
    * The first two quoted values of each row of the schema's INSERT into that table, and a right's category.
    */
   private static Set<String> shipped(String schema, String table) {
      // The space after the table name keeps "role" from matching role_right; DOTALL with a lazy
      // group takes the values up to the first semicolon, across lines.
      Matcher statement = Pattern.compile("INSERT INTO " + table + " \\([^)]*\\) VALUES(.*?);", Pattern.DOTALL)
            .matcher(schema);
      assertTrue(statement.find());
      // Group 4 is null for two-value rows, so ('a', 'b') gives "a b" and ('a', 'b', 'c', 'd')
      // gives "a b d".
      Matcher row = Pattern.compile("\\(\\s*'([^']*)', '([^']*)'(, '[^']*', '([^']*)')?").matcher(statement.group(1));
      Set<String> rows = new HashSet<String>();
      while (row.find()) {
         rows.add(row.group(1) + " " + row.group(2) + (row.group(4) == null ? "" : " " + row.group(4)));
      }
      return rows;
   }
}
