/*
 * Fills the {resourceName}, {resourceType} and {resourceId} placeholders in a message template
 * from an owner reference. The type is turned into display text by localizeType, which uses
 * JobString's text for internal types and otherwise the supplied map, falling back to the raw
 * type.
 */
package com.vmware.ssdc.backendbase.util;

import com.vmware.ssdc.backendbase.JobString;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.entity.common.ExternalObjectEntityRef;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ExternalLocalizationUtils {

   private static final String ENTITY_NAME_PLACEHOLDER = "{resourceName}";
   private static final String ENTITY_TYPE_PLACEHOLDER = "{resourceType}";
   private static final String ENTITY_ID_PLACEHOLDER = "{resourceId}";

   // Given a message with {resourceName}, {resourceType} etc,
   // we replaces the value in owner into message and resolve type string use resource bundle.
   public static String replaceOwnerProperties(String template, EntityRef owner, ExternalObjectEntityRef externalOwner,
         Map<String, String> localizationResources) {
      // A null or empty template yields null, not an empty string.
      if (StringUtils.isEmpty(template)) {
         return null;
      }

      String name = null;
      String type = null;
      String id = null;

      // When both references are given, owner is used. When neither is given, all three values
      // stay null and the template comes back unchanged.
      if (owner != null) {
         name = owner.getName();
         type = owner.getType();
         id = owner.getId();
      } else if (externalOwner != null) {
         name = externalOwner.getName();
         type = externalOwner.getType();
         id = externalOwner.getId();
      }

      // only replace the field that are not empty

      if (!StringUtils.isEmpty(name)) {
         // String.replace swaps every occurrence, so a placeholder that appears twice is filled
         // twice. A placeholder whose value is empty is left in the text.
         template = template.replace(ENTITY_NAME_PLACEHOLDER, name);
      }
      if (!StringUtils.isEmpty(type)) {
         type = localizeType(type, localizationResources);
         template = template.replace(ENTITY_TYPE_PLACEHOLDER, type);
      }
      if (!StringUtils.isEmpty(id)) {
         template = template.replace(ENTITY_ID_PLACEHOLDER, id);
      }

      return template;
   }

   public static String localizeType(String type, Map<String, String> localizationResources) {
      String localizedType = null;

      if (JobString.isInternalTypeString(type)) {
         localizedType = JobString.getObjectTypeString(type);
      } else {
         if (localizationResources != null) {
            localizedType = localizationResources.get(type);
         }

         // A missing or empty map entry falls back to the raw type, so a non-empty type that is
         // not internal never comes back empty.
         if (StringUtils.isEmpty(localizedType)) {
            localizedType = type;
         }
      }

      return localizedType;
   }
}
