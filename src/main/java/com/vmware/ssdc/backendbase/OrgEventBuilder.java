/*
 * Describes how organization data is turned into event properties. Each property source maps
 * fields of one class (OrgSpec, COrganization or LdapSpec) onto event keys under the "org" prefix,
 * with LDAP fields nested under "org.ldap". All three are handed to the BackendEventBuilder base,
 * which also gets the prefix and entity type from the overrides.
 */
package com.vmware.ssdc.backendbase;

import com.vmware.vcloud.api.presentation.entity.org.OrgSpec;
import com.vmware.vcloud.api.presentation.entity.system.LdapSpec;
import com.vmware.vcloud.backendbase.event.BackendEventBuilder;
import com.vmware.vcloud.common.event.builder.AbstractEventBuilder;

public class OrgEventBuilder extends BackendEventBuilder
{

   private static final String PREFIX = "org";

   private static final AbstractEventBuilder.EventPropertySource orgSpecSource = createEventPropertySource(
      OrgSpec.class, PREFIX, mapping(">id", "self"), mapping("name", "name"),
      mapping("displayName", "displayName"), mapping("description", "description"),
      mapping("ldap.searchBase", "ldapUserSearchBase"), mapping("enabled", "enabled"));
   
   /**
    * Uses the same event keys as orgSpecSource but reads COrganization's own property names, e.g.
    * "enabled" comes from isEnabled and "self" from organizationId.
    */
   private static final AbstractEventBuilder.EventPropertySource cOrganizationSource = createEventPropertySource(
      COrganization.class, PREFIX, mapping(">id", "organizationId"), mapping("name", "name"), 
      mapping("displayName", "displayName"), mapping("description", "description"),
      mapping("ldap.searchBase", "ldapUserSearchBase"), mapping("enabled", "isEnabled"));

   /**
    * Uses the nested prefix "org.ldap", so hostname and searchBase sit beneath the org properties.
    */
   private static final AbstractEventBuilder.EventPropertySource ldapSpecSource = createEventPropertySource(
      LdapSpec.class, PREFIX + ".ldap", mapping("hostname", "hostname"), 
      mapping("searchBase", "searchBase"));

   public OrgEventBuilder()
   {
      super(ldapSpecSource, orgSpecSource, cOrganizationSource);
   }

   @Override
   protected String getEventPrefix()
   {
      return PREFIX;
   }

   @Override
   protected String getEntityType()
   {
      // Same entity type string that LocalizationResourceUploadActivity uses for the system
      // organization reference.
      return "com.vmware.vcloud.entity.org";
   }

}
