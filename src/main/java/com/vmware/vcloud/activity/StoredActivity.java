/*
 * Persistent record of a submitted activity: its class name, handle, framework token and a copy of
 * its parameters, saved and loaded by HibernateActivityDao.
 */
package com.vmware.vcloud.activity;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * An activity kept in the {@link ActivityDao}: its class, handle and parameters.
 */
public class StoredActivity {

   private String handle;
   private String activityClass;
   private String frameworkToken;
   private HashMap<Enum<?>, Object> parameters;

   /**
    * No-argument constructor through which Hibernate loads rows.
    */
   StoredActivity() {
   }

   public StoredActivity(String activityClass, URI handle, String frameworkToken, Map<Enum<?>, Object> parameters) {
      this.activityClass = activityClass;
      // The handle is kept as a string and turned back into a URI on every getHandle call; a null
      // handle throws here.
      this.handle = handle.toString();
      this.frameworkToken = frameworkToken;
      this.parameters = new HashMap<Enum<?>, Object>(parameters);
   }

   public String getActivityClass() {
      return activityClass;
   }

   public URI getHandle() {
      return URI.create(handle);
   }

   public Map<Enum<?>, Object> getParameters() {
      return parameters;
   }

   @Override
   public String toString() {
      return "StoredActivity [" + activityClass + ", " + handle + "]";
   }
}
