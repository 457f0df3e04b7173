/*
 * Covers a session's whole life: loginUser opens a session and returns its id,
 * validateAuthenticationToken checks that id against the client address, and logoutUser or
 * logoutCurrentUser ends it.
 */
package com.vmware.vcloud.api.presentation.service;

import com.vmware.vcloud.api.presentation.entity.security.SecurityContextSpec;

import java.util.Locale;

/**
 * Sessions: log in and out, check a session, and read the current security context.
 */
public interface SecurityService {

   void clearSecurityContext();

   SecurityContextSpec getSecurityContextSpec();

   void switchOrganizationCurrentContext(String organizationId);

   void updateSessionAccess();

   String getCellSslThumbprint();

   /**
    * Returns the new session's id.
    */
   String loginUser(String username, String password, String organization, String clientIpAddress,
         String proxyAddress, Locale locale);

   /**
    * Reports an invalid session as false rather than throwing an exception; the last flag says
    * whether the check also updates the last access.
    */
   boolean validateAuthenticationToken(String sessionId, String clientIpAddress, boolean updateLastAccess);

   void logoutUser(String sessionId, String clientIpAddress);

   void logoutCurrentUser();
}
