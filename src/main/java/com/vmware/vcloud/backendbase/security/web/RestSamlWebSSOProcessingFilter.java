/*
 * Makes the SAML SSO processing filter attempt authentication on every request it sees, not only
 * on its processing URL.
 */
package com.vmware.vcloud.backendbase.security.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.saml.SAMLProcessingFilter;

public class RestSamlWebSSOProcessingFilter extends SAMLProcessingFilter {
    /**
     * Always return true.
     */
    @Override
    protected boolean requiresAuthentication(HttpServletRequest request, HttpServletResponse response) {
        return true;
    }
}
