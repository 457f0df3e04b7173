/*
 * Declares storage access for Rights, found by name, category, service namespace or a list of ids,
 * with a bulk delete per category.
 */
package com.vmware.ssdc.backendbase.dao;

import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.Rights;
import com.vmware.vcloud.common.persist.dao.BaseDao;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface RightsDao extends BaseDao<Rights, BaseObjectId> {
   public Rights findRightByName(String name);

   public List<Rights> getAllRights();

   public List<Rights> getRightsByCategory(String category);

   public List<Rights> getRightsByServiceNamespace(final String serviceNamespace);

   public List<Rights> getRights(List<BaseObjectId> rightsIds);

   public void deleteRightsForCategory(String category);

   List<Rights> getRightsByNames(Collection<String> names);

   /**
    * Returns a Set, so each namespace string appears once; JobDao declares a method with the same
    * name and type.
    */
   public Set<String> getAllServiceNamespaces();
}
