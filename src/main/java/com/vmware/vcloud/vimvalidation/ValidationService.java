package com.vmware.vcloud.vimvalidation;

/**
 * The vSphere inventory validation service, looked up as bean "validationService".
 */
public interface ValidationService {
}
