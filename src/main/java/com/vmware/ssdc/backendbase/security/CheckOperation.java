/*
 * Retained at run time, so code can read by reflection which Operation a caller needs before the
 * annotated method may run.
 */
package com.vmware.ssdc.backendbase.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the operation a caller must be allowed to perform to call the method.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface CheckOperation {

    /**
     * The single required Operation; the annotation has no default.
     */
    Operation value();
}
