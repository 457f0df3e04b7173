/*
 * Stores and reads localization resource bundles, identified by service name and locale, through
 * Hibernate criteria. Lookups by service and locale are marked cacheable, so repeated reads can be
 * served from Hibernate's query cache. The argument asserts take effect only when Java assertions
 * are enabled; otherwise empty or null arguments go straight into the queries.
 */
package com.vmware.ssdc.backendbase.dao.impl;

import com.vmware.ssdc.backendbase.dao.LocalizationResourceDao;
import com.vmware.vcloud.common.model.LocalizationResourceModel;
import com.vmware.vcloud.common.persist.dao.AbstractHibernateDao;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.criterion.Projection;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

/**
 * Hibernate DAO for LocalizationResourceModel persistence operations.
 */
public class HibernateLocalizationResourceDao extends AbstractHibernateDao<LocalizationResourceModel, Long>
         implements LocalizationResourceDao {
    private static final Logger log = LoggerHelper.getLogger(HibernateLocalizationResourceDao.class.getName());

    @Override
    protected Class<LocalizationResourceModel> getModelClass() {
        return LocalizationResourceModel.class;
    }

    @Override
    public LocalizationResourceModel getResource(String serviceName, String locale) {
        assert !StringUtils.isEmpty(serviceName);
        assert !StringUtils.isEmpty(locale);
        Criteria criteria = createCriteria(getModelClass());
        criteria.add(Restrictions.eq("serviceName", serviceName));
        criteria.add(Restrictions.eq("locale", locale));
        criteria.setCacheable(true);
        // uniqueResult returns null when no bundle matches and throws if more than one row has the
        // same service name and locale.
        return (LocalizationResourceModel) criteria.uniqueResult();
    }

    @Override
    public void addResource(LocalizationResourceModel model) {
        assert(model != null);
        insertOrUpdate(model);
    }

    @Override
    public List<LocalizationResourceModel> getAllResourcesForLocale(String locale) {
        assert(locale != null);
        Criteria criteria = createCriteria(getModelClass());
        criteria.add(Restrictions.eq("locale", locale.toString()));
        // A JOIN fetch of entries returns one root row per entry. DISTINCT_ROOT_ENTITY collapses
        // them back to one model per bundle.
        criteria.setFetchMode("entries", FetchMode.JOIN);
        criteria.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
        criteria.setCacheable(true);

        List<LocalizationResourceModel> result = new LinkedList<LocalizationResourceModel>();
        for (Object object : criteria.list()) {
            result.add((LocalizationResourceModel) object);
        }

        return result;
    }

    @Override
    public void deleteByNamespace(Set<String> names) {
       //No need to send a query to DB if names are empty
        if( names.isEmpty())
            return; 
        // Matching bundles are loaded and then deleted one at a time through delete(). The logged
        // count is the number of bundles loaded.
        Criteria criteria = createCriteria();
        criteria.add(Restrictions.in("serviceName", names));
        List<LocalizationResourceModel> forDeletion = criteria.list();
        for(LocalizationResourceModel bundle : forDeletion) {
            delete(bundle);
        }
        log.debug("Deleted {0} external localization resources", forDeletion.size());
    }

    @Override
    public Set<String> getAllServiceNamespaces() {
        // There is no DISTINCT in the query, so a service name shared by several locales is
        // collapsed only by the HashSet.
        Projection projection = Projections.property("serviceName");
        Criteria criteria = createCriteria();
        criteria.setProjection(projection);
        return new HashSet<String>(criteria.list());
    }

    @Override
    public List<String> getLocales(String serviceNamespace) {
        assert !StringUtils.isEmpty(serviceNamespace);
        Projection projection = Projections.property("locale");
        Criteria criteria = createCriteria();
        criteria.setProjection(projection);
        criteria.add(Restrictions.eq("serviceName", serviceNamespace));
        criteria.setCacheable(true);
        // Returns the raw, unchecked list in database order, with no duplicate removal.
        return criteria.list();
    }

}
