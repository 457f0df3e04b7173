package com.vmware.ssdc.backendbase.interfaces;

/**
 * A business object backed by a stored model object.
 */
public interface IBaseObject {
}
