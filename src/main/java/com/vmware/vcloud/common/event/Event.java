/*
 * Holds one event as posted: a type and an id fixed at construction, an optional service name and
 * entity references, and an ordered property map that the typed getters and setters all read and
 * write. Setting null removes a property, so hasProperty and getProperties never show null values.
 * Readers convert on the way out: getStringProperty uses toString, getBooleanProperty parses text,
 * and getEntityRefProperty casts.
 */
package com.vmware.vcloud.common.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.entity.common.ExternalObjectEntityRef;

/**
 * Something that happened, as posted to the event handlers: a type such as
 * "com/vmware/vcloud/event/user/modify", a new unique id, the entity it concerns and named
 * properties (dotted keys such as "currentContext.user.id"). An event posted by an external
 * service carries that service's name and counts as external.
 */
public class Event {

   /**
    * A random UUID per instance, so two events built alike still have different ids.
    */
   private final String id = UUID.randomUUID().toString();
   private final String type;
   private String serviceName;
   private EntityRef entity;
   private ExternalObjectEntityRef externalEntity;
   /**
    * Insertion order is kept, so toString and getProperties list properties in the order first
    * set; setting an existing key again keeps its place.
    */
   private final Map<String, Object> properties = new LinkedHashMap<String, Object>();

   public Event(String type) {
      this.type = type;
   }

   public String getId() {
      return id;
   }

   public String getType() {
      return type;
   }

   public String getServiceName() {
      return serviceName;
   }

   public void setServiceName(String serviceName) {
      this.serviceName = serviceName;
   }

   /** True for events posted on behalf of an external service (they carry its name). */
   public boolean isExternal() {
      return serviceName != null;
   }

   public EntityRef getEntity() {
      return entity;
   }

   public void setEntity(EntityRef entity) {
      this.entity = entity;
   }

   public ExternalObjectEntityRef getExternalEntity() {
      return externalEntity;
   }

   public void setExternalEntity(ExternalObjectEntityRef externalEntity) {
      this.externalEntity = externalEntity;
   }

   /** All properties, read-only (serialized with the event). */
   public Map<String, Object> getProperties() {
      // The returned map is a read-only view, so it shows later changes made through setProperty.
      return Collections.unmodifiableMap(properties);
   }

   public Object getProperty(String key) {
      return properties.get(key);
   }

   /** Sets the property; a null value removes it. */
   public void setProperty(String key, Object value) {
      if (value == null) {
         properties.remove(key);
      } else {
         properties.put(key, value);
      }
   }

   public boolean hasProperty(String key) {
      return properties.containsKey(key);
   }

   /** The property as text (toString of a non-text value), or null. */
   public String getStringProperty(String key) {
      Object value = properties.get(key);
      return value == null ? null : value.toString();
   }

   public void setStringProperty(String key, String value) {
      setProperty(key, value);
   }

   public EntityRef getEntityRefProperty(String key) {
      // A stored value of another type makes this throw ClassCastException.
      return (EntityRef) properties.get(key);
   }

   public void setEntityRefProperty(String key, EntityRef value) {
      setProperty(key, value);
   }

   /** The property as a Boolean (text "true"/"false" is parsed), or null when absent. */
   public Boolean getBooleanProperty(String key) {
      Object value = properties.get(key);
      if (value == null || value instanceof Boolean) {
         return (Boolean) value;
      }
      // Boolean.valueOf is true only for "true" in any case, so "yes" or "1" read as false.
      return Boolean.valueOf(value.toString());
   }

   public void setBooleanProperty(String key, boolean value) {
      setProperty(key, value);
   }

   @Override
   public String toString() {
      // When both entity references are set, only the internal one is printed.
      return "Event[" + type + " " + id + (serviceName == null ? "" : " service=" + serviceName)
            + " entity=" + (entity != null ? entity : externalEntity) + " " + properties + "]";
   }
}
