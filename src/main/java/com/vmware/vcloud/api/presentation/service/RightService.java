/*
 * Rights come back as RightSpec, either one at a time by EntityRef or as lists selected by
 * category name, service namespace or role reference.
 */
package com.vmware.vcloud.api.presentation.service;

import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.entity.org.RightSpec;

import java.util.List;

/**
 * Reads and edits rights.
 */
public interface RightService {

   List<RightSpec> getAllRights();

   RightSpec addRight(RightSpec rightSpec);

   RightSpec getRightSpec(EntityRef rightRef);

   RightSpec updateRight(RightSpec rightSpec);

   void deleteRight(EntityRef rightRef);

   List<RightSpec> getRightsByCategory(String categoryName);

   List<RightSpec> getRightsByServiceNamespace(String serviceNamespace);

   /**
    * Works by category name, whereas deleteRight removes one right by reference.
    */
   void deleteAllRightsForCategory(String categoryName);

   List<RightSpec> getRoleRights(EntityRef roleRef);

   void clearUnusedRights();
}
