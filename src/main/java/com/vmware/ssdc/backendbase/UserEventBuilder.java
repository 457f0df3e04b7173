/*
 * Builds and posts user-related events. Static property sources map event properties under the
 * user, role and group prefixes to bean properties of user models, org members and API specs, and
 * the constructor hands all eight to BackendEventBuilder. Each post method names an event type,
 * adds the entity id and sources, sets the success status, builds the event and posts it through
 * EventHelper. The entity name for an event comes from user.name, falling back to
 * user.nameInSource.
 */
package com.vmware.ssdc.backendbase;

import com.vmware.ssdc.backendbase.interfaces.IOrganizationMember;
import com.vmware.ssdc.backendbase.interfaces.IOrganizationUser;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.entity.org.GroupSpec;
import com.vmware.vcloud.api.presentation.entity.org.RoleSpec;
import com.vmware.vcloud.api.presentation.entity.org.UserSpec;
import com.vmware.vcloud.api.presentation.service.InternalServerErrorException;
import com.vmware.vcloud.api.presentation.service.MessageId;
import com.vmware.vcloud.api.presentation.service.PresentationException;
import com.vmware.vcloud.backendbase.event.BackendEventBuilder;
import com.vmware.vcloud.common.event.Event;
import com.vmware.vcloud.common.event.EventDispatchException;
import com.vmware.vcloud.common.event.EventHelper;
import com.vmware.vcloud.common.event.builder.AbstractEventBuilder;
import com.vmware.vcloud.common.model.IntegratedUserModel;
import com.vmware.vcloud.common.model.OrganizationMember;
import com.vmware.vcloud.common.model.User;

import java.util.Map;

public class UserEventBuilder extends BackendEventBuilder {
   private static final String PREFIX = "user";
   /**
    * Each mapping pairs an event property name with a property of the source class;
    * userModelPropertySource maps the same two User properties.
    */
   private static final AbstractEventBuilder.EventPropertySource userPropertyMap = createEventPropertySource(
         User.class,
         "user",
         new Map.Entry[]{
         mapping( "name", "username" ),
         mapping( "nameInSource", "nameInSource" )
      }
   );

   /**
    * The same user mappings, applied to integrated user models.
    */
   private static final AbstractEventBuilder.EventPropertySource integratedUserPropertyMap = createEventPropertySource(
           IntegratedUserModel.class,
           "user",
           new Map.Entry[]{
                   mapping( "name", "username" ),
                   mapping( "nameInSource", "nameInSource" )
           }
   );

  /**
   * Exposes an org member's membership id, member name and organization id, plus a
   * password-changed flag, as user event properties.
   */
  private static final AbstractEventBuilder.EventPropertySource organizationMemberSource = createEventPropertySource(COrganizationMember.class,
      "user",
      new Map.Entry[] {
      mapping(">id", "organizationMemberId"),
      mapping(">name", "memberName"),
      mapping("org.id", "organizationId"),
      mapping("passwordChanged", "passwordChangedForEventNotification")
  });

  /**
   * For UserSpec the id comes from its entityRef and no name is mapped, so events built from a
   * UserSpec rely on extractEntityName's fallback to nameInSource.
   */
  private static final AbstractEventBuilder.EventPropertySource userSpecPropertyMap =
      createEventPropertySource(UserSpec.class, "user", new Map.Entry[] {
         mapping( ">id", "entityRef" ),
         mapping( "nameInSource", "nameInSource" ),
         mapping( "enabled", "enabled" )
      }
   );

   private static final AbstractEventBuilder.EventPropertySource userModelPropertySource =
       createEventPropertySource(User.class, "user", new Map.Entry[] {
           mapping( "nameInSource", "nameInSource" ),
           mapping( "name", "username" )
       }
   );

   /**
    * Membership model rows map org.id through the nested org.orgId path and report memberName as
    * nameInSource.
    */
   private static final AbstractEventBuilder.EventPropertySource orgMemberModelPropertySource =
       createEventPropertySource(OrganizationMember.class, "user", new Map.Entry[] {
           mapping( ">id", "orgMemberId" ), mapping( "org.id", "org.orgId" ),
           mapping( "nameInSource", "memberName" )
       }
   );
   /**
    * Role and group specs use their own prefixes, so a modify event built from a RoleSpec carries
    * role properties next to the user ones.
    */
   private static final AbstractEventBuilder.EventPropertySource roleSpecPropertyMap =
       createEventPropertySource(RoleSpec.class, "role", new Map.Entry[] {
           mapping( ">id", "entityRef" ),
           mapping( ">name", "name" ),
           mapping( "description", "description" )
       }
   );

   private static final AbstractEventBuilder.EventPropertySource groupSpecPropertyMap =
       createEventPropertySource(GroupSpec.class, "group", new Map.Entry[] {
           mapping( ">id", "entityRef" ),
           mapping( ">name", "name" ),
           mapping( "description", "description" )
       }
   );

   public UserEventBuilder() {
      // Passes all eight property sources to the superclass.
      super(userPropertyMap, integratedUserPropertyMap, userSpecPropertyMap,organizationMemberSource,
          userModelPropertySource, orgMemberModelPropertySource, roleSpecPropertyMap, groupSpecPropertyMap);
   }

   @Override
   protected String getEventPrefix() {
      return PREFIX;
   }

   @Override
   protected String getEntityType() {
      return "com.vmware.vcloud.entity.user";
   }

   @Override
   protected String extractEntityName(Event event) {
      // Example: a user with username bob gives bob; with only nameInSource set, that value is
      // used; with neither set, the result is null.
      String name = event.getStringProperty("user.name");
      if (name == null) {
         name = event.getStringProperty("user.nameInSource");
      }

      return name;
   }

   /**
    * Combines the membership (user properties) with the role spec (role properties) in one modify
    * event; it is posted whether or not the change succeeded, with success passed through.
    */
   public void postUserModifyEvent(IOrganizationUser orgUser, RoleSpec roleSpec, boolean success) throws PresentationException {
      Event event = eventOfType("com/vmware/vcloud/event/user/modify")
         .fromSource(orgUser)
         .fromSource(roleSpec)
         .withStatus(success)
         .build();
      EventHelper.getInstance().postEvent(event, success);
   }

   /**
    * Identifies the user by the given reference rather than by a membership source.
    */
   public void postUserModifyEvent(EntityRef userRef, UserSpec userSpec, boolean success) throws PresentationException {
      Event event = eventOfType("com/vmware/vcloud/event/user/modify")
              .withId(userRef)
              .fromSource(userSpec)
              .withStatus(success).build();
      EventHelper.getInstance().postEvent(event, success);
   }

   public void postUserEnableEvent(EntityRef userRef, UserSpec userSpec, boolean enabled, boolean success) throws PresentationException {
      // An enabled value of true selects the enable event type and false selects the disable type;
      // success is reported separately.
      String eventType = enabled? "com/vmware/vcloud/event/user/enable" : "com/vmware/vcloud/event/user/disable";

      Event event = eventOfType(eventType)
              .withId(userRef)
              .fromSource(userSpec)
              .withStatus(success).build();
      EventHelper.getInstance().postEvent(event, success);
   }

   public void postUserModifyEvent(EntityRef userRef, IOrganizationMember newUserSpec,
                                   IOrganizationMember oldUserSpec, boolean success) throws PresentationException {
     // whichWas records the member's prior state alongside the new one.
     Event event = eventOfType("com/vmware/vcloud/event/user/modify").withId(userRef).fromSource(newUserSpec)
         .whichWas(oldUserSpec).withStatus(success).build();

     try {
       // Successful changes go through postTransactionalEvent; failures are posted at once with
       // success false.
       if (success) {
         EventHelper.getInstance().postTransactionalEvent(event);
       } else {
         EventHelper.getInstance().postEvent(event, success);
       }
     } catch (EventDispatchException e) {
       // Dispatch failures become InternalServerErrorException, carrying EVENT_DISPATCH_ERROR and
       // the event.
       throw new InternalServerErrorException(e, MessageId.EVENT_DISPATCH_ERROR, new Object[] { event });
     }
   }

}
