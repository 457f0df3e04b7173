package com.vmware.ssdc.backendbase.annotation;

import com.vmware.ssdc.library.types.EnumRight;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Authorize object by first parameter: the caller must have the specified
 * rights on the entity which is passed as the first parameter of the
 * annotated method.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AuthorizeObjByFirstParam {

    /**
     * No default is given, so every use of the annotation must name a class as well as the rights.
     */
    public Class<?> value();

    /**
     * Rights that caller is required to have on the entity specified in
     * first parameter. The value contains the name of the Rights defined
     * in EnumRight class.
     */
    public EnumRight[] rights();
}
