/*
 * Declares the generic persistence contract that the Hibernate DAOs of this package implement. It
 * is parameterized by the mapped class T and its identifier class ID, so each DAO gets typed get,
 * insert, update and delete operations.
 */
package com.vmware.vcloud.common.persist.dao;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

/**
 * Basic persistence operations on one mapped class.
 *
 * @param <T> the mapped class
 * @param <ID> its identifier class
 */
public interface BaseDao<T, ID> {

   T get(ID id);

   List<T> get(Collection<ID> ids);

   T load(ID id);

   void evict(T object);

   /** Saves a new object; its id is set on it and returned. */
   Serializable insert(T object);

   void update(T object);

   void update(Collection<T> objects);

   void insertOrUpdate(T object);

   void delete(T object);

   void deleteById(ID id);

   /** Deletes every object of the class; returns how many. */
   int deleteAll();

   List<T> findAll();
}
