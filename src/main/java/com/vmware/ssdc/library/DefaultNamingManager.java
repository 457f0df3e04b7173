/*
 * A stateless implementation shared through Instance; its one method touches no fields.
 */
package com.vmware.ssdc.library;

import org.apache.commons.lang.StringUtils;

/**
 * Writes preposition, object type, object name and id in that order: the preposition carries its
 * own trailing space, type and name are separated by a space, and the id (already in
 * parentheses, or empty) follows the name directly. Empty parts are left out. A result longer
 * than maxLength is cut to maxLength characters; a negative budget gives "".
 */
public class DefaultNamingManager implements NamingManager {

   public static final DefaultNamingManager Instance = new DefaultNamingManager();

   @Override
   public String generateJobNameString(String preposition, String objectTypeString, String objectName,
         String objectId, int maxLength) {
      StringBuilder sb = new StringBuilder();
      if (StringUtils.isNotEmpty(preposition)) {
         sb.append(preposition);
      }
      if (StringUtils.isNotEmpty(objectTypeString)) {
         sb.append(objectTypeString);
      }
      if (StringUtils.isNotEmpty(objectName)) {
         if (StringUtils.isNotEmpty(objectTypeString)) {
            sb.append(' ');
         }
         sb.append(objectName);
      }
      if (StringUtils.isNotEmpty(objectId)) {
         sb.append(objectId);
      }
      // For example, "for ", "VM", "web01" and "(42)" give "for VM web01(42)"; with maxLength 10
      // the result is "for VM web"; with no type it is "for web01(42)".
      return StringUtils.left(sb.toString(), maxLength);
   }
}
