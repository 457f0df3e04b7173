/*
 * Lets an object hand out its id and kind as one IdentifiableRef value.
 */
package com.vmware.vcloud.common.model;

/**
 * An object with an id and a kind, as used for locking and busy marks.
 */
public interface Identifiable {

   IdentifiableRef createIdentifiableRef();
}
