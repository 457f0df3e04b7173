package com.vmware.ssdc.backendbase.annotation;

import com.vmware.ssdc.backendbase.EnumMethodParamOption;
import com.vmware.ssdc.library.types.EnumRight;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Authorize custom method takes the name of a method used for authorization, together with
 * the parameters option defined by methodParamOption and the required rights.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AuthorizeCustomMethod {
    //this is the name of the method used for authorization
    public String value();

    //used to classify what parameters will be sent to the custom method.  See EnumMethodParamOption.
    public EnumMethodParamOption methodParamOption() default EnumMethodParamOption.All;

    /**
     * Defaults to an empty array, so no rights are listed unless given.
     */
    public EnumRight[] rights() default {};
}
