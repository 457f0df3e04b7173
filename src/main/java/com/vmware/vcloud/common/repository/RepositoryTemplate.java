/*
 * Thin read-only facade over Spring's HibernateTemplate. setSessionFactory must be called first,
 * because it creates the template that both finders delegate to.
 */
package com.vmware.vcloud.common.repository;

import java.io.Serializable;
import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.criterion.DetachedCriteria;
import org.springframework.orm.hibernate3.HibernateTemplate;

/**
 * Reads mapped objects in the Spring-managed transaction of the caller (@Transactional with the
 * Hibernate transaction manager), or in a session of its own when there is none. Declared as a
 * Spring bean with property sessionFactory; injected with @Autowired.
 */
public class RepositoryTemplate {

   private HibernateTemplate hibernateTemplate;

   public void setSessionFactory(SessionFactory sessionFactory) {
      // Each call replaces the template, so the finders use the session factory set last; until
      // the first call, the finders throw NullPointerException.
      this.hibernateTemplate = new HibernateTemplate(sessionFactory);
   }

   /** The object of the class with this id, or null. */
   public Object findById(Serializable id, Class<?> clazz) {
      return hibernateTemplate.get(clazz, id);
   }

   public List<?> findByCriteria(DetachedCriteria criteria) {
      // The DetachedCriteria gets a session only when the template executes it, so callers build
      // it without one; the list holds whatever the criteria selects.
      return hibernateTemplate.findByCriteria(criteria);
   }
}
