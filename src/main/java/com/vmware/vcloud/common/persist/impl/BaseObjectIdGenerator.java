/*
 * Hibernate identifier generator for BaseObjectId keys, called when an object is saved. It asks
 * the entity persister for the id the object already holds and draws a new random one only when
 * none is set.
 */
package com.vmware.vcloud.common.persist.impl;

import java.io.Serializable;

import org.hibernate.engine.SessionImplementor;
import org.hibernate.id.IdentifierGenerator;

import com.vmware.vcloud.common.model.BaseObjectId;

/**
 * Gives a new object a random {@link BaseObjectId}, or keeps the id already set on it.
 */
public class BaseObjectIdGenerator implements IdentifierGenerator {

   @Override
   public Serializable generate(SessionImplementor session, Object object) {
      Serializable id = session.getEntityPersister(null, object)
            .getIdentifier(object, session.getEntityMode());
      // A preset id is returned unchanged, so callers can choose an object's id before inserting
      // it.
      return id != null ? id : BaseObjectId.generate();
   }
}
