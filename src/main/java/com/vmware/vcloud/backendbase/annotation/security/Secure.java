package com.vmware.vcloud.backendbase.annotation.security;

import com.vmware.ssdc.backendbase.security.Operation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Metadata for service methods, which represents the security restrictions which apply for
 * a given service.
 */
@Target(value = { ElementType.METHOD })
@Retention(value = RetentionPolicy.RUNTIME)
public @interface Secure {

    /**
     * Defines the level of access which is allowed for a given method
     */
    AccessLevel level() default AccessLevel.AUTHENTICATED;

    /**
     * Defines the operations concerned by the access control mechanism
     */
    Operation[] value() default {};

    /**
     * If true, the method name and parameters should be checked for custom security rules
     */
    boolean checkParameters() default false;

    /**
     * If set, the method with this name will be used to enforce custom security rules
     */
    String customMethod() default "";

    // Possible access levels
    enum AccessLevel {
        /**
         * No security on this resource
         */
        ANONYMOUS,
        /**
         * Access is granted only to authenticated users with the expected operations
         */
        AUTHENTICATED
    }
}
