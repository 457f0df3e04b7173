/*
 * Declares DAO access to localization resources, keyed by a Long id and located by service
 * namespace and locale, including bulk removal by a set of namespace names.
 */
package com.vmware.ssdc.backendbase.dao;

import com.vmware.vcloud.common.model.LocalizationResourceModel;
import com.vmware.vcloud.common.persist.dao.BaseDao;

import java.util.List;
import java.util.Set;

public interface LocalizationResourceDao extends BaseDao<LocalizationResourceModel, Long> {
   public LocalizationResourceModel getResource(String serviceName, String locale);

   public void addResource(LocalizationResourceModel model);

   public List<LocalizationResourceModel> getAllResourcesForLocale(String locale);

   public void deleteByNamespace(Set<String> names);

   public Set<String> getAllServiceNamespaces();

   public List<String> getLocales(String serviceNamespace);
}
