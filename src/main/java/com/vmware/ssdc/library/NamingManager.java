package com.vmware.ssdc.library;

/**
 * Builds the descriptive names of jobs.
 */
public interface NamingManager {

   /**
    * The target part of a job name, such as "to VM web-01(42)", at most maxLength characters.
    */
   String generateJobNameString(String preposition, String objectTypeString, String objectName,
         String objectId, int maxLength);
}
