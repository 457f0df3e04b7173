/*
 * Makes the holder-of-key SAML SSO filter try authentication on every request it receives, rather
 * than only on requests matching its processing URL.
 */
package com.vmware.vcloud.backendbase.security.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.saml.SAMLWebSSOHoKProcessingFilter;

public class RestSamlWebSSOHoKProcessingFilter extends SAMLWebSSOHoKProcessingFilter {
    /**
     * Overriding default behavior to always return true.
     */
    @Override
    protected boolean requiresAuthentication(HttpServletRequest request, HttpServletResponse response) {
        // With this override, which requests are processed depends only on where the filter is
        // mapped.
        return true;
    }
}
