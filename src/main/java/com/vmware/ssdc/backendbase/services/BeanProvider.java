/*
 * Gives code that Spring does not wire a static way to reach beans in the Spring application
 * context. Spring calls setApplicationContext, which keeps the context in a static field, and
 * afterPropertiesSet, which publishes this bean as the static instance once its @Autowired fields
 * are injected. Every getter except getBean first calls verifyBeanProviderState, which throws
 * IllegalStateException until both statics are set. After that check, a getter either looks a bean
 * up in the context by a fixed name or returns one of the injected fields of the published
 * instance.
 */
package com.vmware.ssdc.backendbase.services;

import com.vmware.ssdc.backendbase.dao.FederationSettingsDao;
import com.vmware.ssdc.backendbase.dao.SamlMessageStorageDao;
import com.vmware.ssdc.backendbase.interfaces.ISecurityManager;
import com.vmware.ssdc.backendbase.ldap.LdapManager;
import com.vmware.ssdc.backendbase.security.RightManager;
import com.vmware.vcloud.backendbase.federation.identity.IdentityProviderService;
import com.vmware.vcloud.backendbase.identity.IdentityService;
import com.vmware.vcloud.common.cell.CellManager;
import com.vmware.vcloud.common.lock.ObjectLockService;
import com.vmware.vcloud.common.persist.dao.ManagedServerDao;
import com.vmware.vcloud.spbm.SpbmCollectorService;
import com.vmware.vcloud.vimvalidation.ValidationService;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * This class is a point of a single access to all the beans.
 */
public class BeanProvider implements ApplicationContextAware, InitializingBean
{

    /**
     * Set only in afterPropertiesSet, so it stays null until Spring has finished initializing this
     * bean, and the checked getters fail until then.
     */
    private static BeanProvider instance = null;

    /**
     * Static so that the static getBean can reach it without an instance; it is filled from
     * setApplicationContext.
     */
    private static ApplicationContext applicationContext = null;

    @Autowired
    private FederationSettingsDao federationSettingsDao;
    @Autowired
    private SamlMessageStorageDao samlMessageStorageDao;
    @Autowired
    private OperationsManager operationsManager;
    @Autowired
    ISecurityManager securityManager;

    public static BeanProvider getInstance()
    {
        verifyBeanProviderState();
        return instance;
    }
    /**
     * Makes no state check, so before the context is set it fails with NullPointerException rather
     * than IllegalStateException; clazz.cast throws ClassCastException when the bean under that
     * name is of another type.
     */
    public static <T> T getBean(String name, Class<T> clazz)
    {
        return clazz.cast(applicationContext.getBean(name));
    }
    public ObjectLockService getObjectLockService()
    {
        verifyBeanProviderState();
        // The bean is looked up by name on every call and not kept here, so callers always get
        // whatever the context holds under that name.
        return getBean("objectLockService", ObjectLockService.class);
    }
    public BusyObjectService getBusyObjectService()
    {
        verifyBeanProviderState();
        return getBean("busyObjectService", BusyObjectService.class);
    }
    public CellManager getCellManager()
    {
        verifyBeanProviderState();
        return getBean("cellManager", CellManager.class);
    }
    public ValidationService getValidationService()
    {
        verifyBeanProviderState();
        return getBean("validationService", ValidationService.class);
    }
    public SpbmCollectorService getSpbmCollectorService() 
    {
        verifyBeanProviderState();
        return getBean("spbmCollectorService", SpbmCollectorService.class);
    }
    public ManagedServerDao getManagedServerDao()
    {
        verifyBeanProviderState();
        return getBean("managedServerDao", ManagedServerDao.class);
    }
    public IdentityService getIdentityService()
    {
        verifyBeanProviderState();
        return getBean("identityServiceBean", IdentityService.class);
    }
    public IdentityProviderService getIdentityProviderService()
    {
        verifyBeanProviderState();
        return getBean("identityProviderServiceBean", IdentityProviderService.class);
    }
    public RightManager getRightManager()
    {
        verifyBeanProviderState();
        return getBean("rightManager", RightManager.class);
    }
    public VsphereServiceManager getVsphereServiceManager()
    {
        verifyBeanProviderState();
        return getBean("vsphereServiceManager", VsphereServiceManager.class);
    }
    public FederationSettingsDao getFederationSettingsDao() {
        verifyBeanProviderState();
        // Reads the field of the published instance rather than this object's own field, so the
        // result is the value Spring injected into the managed bean.
        return instance.federationSettingsDao;
    }
    public SamlMessageStorageDao getSamlMessageStorageDao() {
        verifyBeanProviderState();
        return instance.samlMessageStorageDao;
    }
    public LdapManager getLdapManager()
    {
        verifyBeanProviderState();
        return getBean("ldapManager", LdapManager.class);
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException
    {
        BeanProvider.applicationContext = applicationContext;
    }
    @Override
    public void afterPropertiesSet() throws Exception
    {
        instance = this;
    }

    /**
     * Both statics are checked because the context comes from one lifecycle callback and the
     * instance from another, and either may still be missing.
     */
    private static void verifyBeanProviderState()
    {
        if (instance == null || applicationContext == null)
        {
            throw new IllegalStateException(String.format(
                    "%s singleton is being accessed without proper initialization",
                    BeanProvider.class.getName()));
        }
    }

    /**
     * Static, unlike most getters, so callers can reach the injected manager without going through
     * getInstance.
     */
    public static OperationsManager getOperationsManager()
    {
        verifyBeanProviderState();
        return instance.operationsManager;
    }

    public static ISecurityManager getSecurityManager()
    {
        verifyBeanProviderState();
        return instance.securityManager;
    }
}
