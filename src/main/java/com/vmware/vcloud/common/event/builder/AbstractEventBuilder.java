/*
 * Collects a chain of calls in builder fields, then build turns them into one Event. Sources are
 * copied first, old sources next, then the explicit id and status, and each write replaces any
 * earlier value under the same key. The builder is reset even when building throws. Copying
 * matches each source by class against every declared property source, reads each mapped path
 * through bean getters by reflection and stores non-null results under the prefix. The state sits
 * in plain fields, so an instance builds one event at a time.
 */
package com.vmware.vcloud.common.event.builder;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.common.event.Event;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

/**
 * Builds events from source objects:
 * {@code eventOfType(type).fromSource(a).fromSource(b).withId(ref).withStatus(ok).build()}.
 * <p>
 * A subclass declares property sources: for a source class, the event keys (under the source's
 * prefix) and the bean property path each is read from, e.g.
 * {@code createEventPropertySource(User.class, "user", mapping("name", "username"))} puts
 * {@code getUsername()} of every User given to fromSource under "user.name". Paths may be nested
 * ("org.orgId"); a null on the way or a null value sets nothing. A key starting with ">" marks an
 * identifying property (the id or name of the object): it is stored without the marker, like the
 * others, but is not recorded for the old object given to whichWas, whose other mapped
 * properties go under "&lt;prefix&gt;.old.&lt;key&gt;".
 * <p>
 * withId(ref) sets "&lt;event prefix&gt;.id" and withStatus sets the Boolean
 * "currentContext.success"; both win over values from the sources. build() ends the event and
 * resets the builder for the next one.
 */
public abstract class AbstractEventBuilder {

   private static final Logger log = LoggerHelper.getLogger(AbstractEventBuilder.class);

   private static final String IDENTIFYING_MARKER = ">";

   /** The event keys filled from one class of source objects. */
   public static class EventPropertySource {

      private final Class<?> sourceClass;
      private final String prefix;
      /**
       * Pairs of event key (possibly marked with ">") and getter path, in the order declared.
       */
      private final Map.Entry<String, String>[] mappings;

      EventPropertySource(Class<?> sourceClass, String prefix, Map.Entry<String, String>[] mappings) {
         this.sourceClass = sourceClass;
         this.prefix = prefix;
         this.mappings = mappings;
      }
   }

   private final EventPropertySource[] propertySources;

   private String type;
   /**
    * Objects given to fromSource, in call order; a later one overwrites an earlier one's keys.
    */
   private final List<Object> sources = new ArrayList<Object>();
   private final List<Object> oldSources = new ArrayList<Object>();
   private EntityRef id;
   private Boolean success;
   private String serviceName;

   protected AbstractEventBuilder(EventPropertySource... propertySources) {
      this.propertySources = propertySources;
   }

   @SafeVarargs
   protected static EventPropertySource createEventPropertySource(Class<?> sourceClass, String prefix,
         Map.Entry<String, String>... mappings) {
      // The varargs array is kept as it is, so the mappings run in the order written.
      return new EventPropertySource(sourceClass, prefix, mappings);
   }

   protected static Map.Entry<String, String> mapping(String eventKey, String sourcePropertyPath) {
      return new AbstractMap.SimpleImmutableEntry<String, String>(eventKey, sourcePropertyPath);
   }

   /** The prefix of this builder's entity keys, e.g. "user" for "user.id". */
   protected abstract String getEventPrefix();

   public AbstractEventBuilder eventOfType(String eventType) {
      // Starting a chain resets first, so state left by a chain that never reached build does not
      // leak into this event.
      reset();
      type = eventType;
      return this;
   }

   public AbstractEventBuilder fromSource(Object source) {
      sources.add(source);
      return this;
   }

   public AbstractEventBuilder whichWas(Object oldSource) {
      oldSources.add(oldSource);
      return this;
   }

   public AbstractEventBuilder withId(EntityRef ref) {
      id = ref;
      return this;
   }

   public AbstractEventBuilder withStatus(boolean status) {
      success = status;
      return this;
   }

   public AbstractEventBuilder withServiceName(String name) {
      serviceName = name;
      return this;
   }

   public Event build() {
      try {
         return buildEvent();
      } finally {
         // Reset runs in finally, so a failed build also leaves the builder empty.
         reset();
      }
   }

   protected Event buildEvent() {
      Event event = new Event(type);
      event.setServiceName(serviceName);
      for (Object source : sources) {
         copyProperties(event, source, false);
      }
      for (Object oldSource : oldSources) {
         copyProperties(event, oldSource, true);
      }
      if (id != null) {
         // Written after the sources, so it replaces a value they put under the same key; for
         // CellEventBuilder it overrides the cell.id read from a CellSpec.
         event.setEntityRefProperty(getEventPrefix() + ".id", id);
      }
      if (success != null) {
         event.setProperty("currentContext.success", success);
      }
      return event;
   }

   protected void reset() {
      type = null;
      sources.clear();
      oldSources.clear();
      id = null;
      success = null;
      serviceName = null;
   }

   /** The first object given to fromSource that is of the type, or null. */
   protected Object findSourceObjectOfType(Class<?> wanted) {
      // Only the current sources are searched, not those given to whichWas.
      for (Object source : sources) {
         if (wanted.isInstance(source)) {
            return source;
         }
      }
      return null;
   }

   private void copyProperties(Event event, Object source, boolean old) {
      if (source == null) {
         return;
      }
      for (EventPropertySource propertySource : propertySources) {
         // A source is checked against every property source, so an object matching several
         // classes fills all their keys.
         if (!propertySource.sourceClass.isInstance(source)) {
            continue;
         }
         for (Map.Entry<String, String> mapping : propertySource.mappings) {
            String key = mapping.getKey();
            boolean identifying = key.startsWith(IDENTIFYING_MARKER);
            if (identifying) {
               // Identifying keys are left out for old objects, so the event holds one id and one
               // name, taken from the current source.
               if (old) {
                  continue;
               }
               key = key.substring(IDENTIFYING_MARKER.length());
            }
            Object value = readPath(source, mapping.getValue());
            if (value != null) {
               // Example with prefix "cell": mapping "uuid" writes "cell.uuid" for a current
               // source and "cell.old.uuid" for an old one; ">id" writes "cell.id" and nothing for
               // the old one.
               event.setProperty(propertySource.prefix + (old ? ".old." : ".") + key, value);
            }
         }
      }
   }

   /** Follows a dotted bean property path; null when a step is null or cannot be read. */
   private static Object readPath(Object bean, String path) {
      Object value = bean;
      // The path is split on literal dots, so "org.orgId" calls getOrg() and then getOrgId() on
      // its result.
      for (String name : path.split("\\.")) {
         if (value == null) {
            return null;
         }
         try {
            Method getter = findGetter(value.getClass(), name);
            if (getter == null) {
               log.debug("No property {0} on {1}", name, value.getClass().getName());
               return null;
            }
            // Lets a public getter of a non-public class be invoked.
            getter.setAccessible(true);
            value = getter.invoke(value);
         } catch (Exception e) {
            log.debug(e, "Could not read property {0} of {1}", name, value.getClass().getName());
            return null;
         }
      }
      return value;
   }

   private static Method findGetter(Class<?> beanClass, String name) throws Exception {
      // Property names follow Introspector rules: getCellId gives "cellId", a boolean isActive
      // gives "active", and getPrimaryIP gives "primaryIP" because two leading capitals are kept.
      for (PropertyDescriptor descriptor : Introspector.getBeanInfo(beanClass).getPropertyDescriptors()) {
         if (descriptor.getName().equals(name) && descriptor.getReadMethod() != null) {
            return descriptor.getReadMethod();
         }
      }
      return null;
   }
}
