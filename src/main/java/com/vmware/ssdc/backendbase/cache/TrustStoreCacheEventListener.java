package com.vmware.ssdc.backendbase.cache;

import com.vmware.vcloud.common.trust.cache.SSLContextFactory;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.CacheEventListener;

import org.springframework.beans.factory.annotation.Required;

/**
 * When the cached Trust Store is updated, we need to notify the SSLContextFactory to update its cached Trust Manager.
 * 
 * In here, we intercept the eh cache remove and put notifications.
 */
public class TrustStoreCacheEventListener implements CacheEventListener {

    private static Logger logger = LoggerHelper.getLogger(TrustStoreCacheEventListener.class
            .getName());

    private SSLContextFactory sslContextFactory;

    @Required
    public void setSslContextFactory(SSLContextFactory sslContextFactory) {
        this.sslContextFactory = sslContextFactory;
    }

    /**
     * Any failure is logged and swallowed, so the cache operation that raised the notification is
     * not interrupted.
     */
    public void notifyElementRemoved(Ehcache cache, Element element) throws CacheException {
        try {
            logger.debug("TrustStore cache invalidation notification recieved");
            sslContextFactory.updateCachedTrustManager();
        } catch (Exception e) {
            logger.error(e,
                    "Failed to update VSMCachedTrustStore upon cache invalidation notification");
        }
    }

    /**
     * A put triggers the same refresh as a removal, so a newly stored trust store reaches the SSL
     * context factory.
     */
    public void notifyElementPut(Ehcache cache, Element element) throws CacheException {
        try {
            logger.debug("TrustStore cache put notification recieved");
            sslContextFactory.updateCachedTrustManager();
        } catch (Exception e) {
            logger.error(e, "Failed to update VSMCachedTrustStore upon cache put notification");
        }
    }

    public void dispose() {}

    /**
     * An update triggers the same refresh as a put. Expiries, evictions and removeAll trigger no
     * refresh of the trust manager.
     */
    public void notifyElementUpdated(Ehcache cache, Element element) throws CacheException {
        try {
            logger.debug("TrustStore cache update notification recieved");
            sslContextFactory.updateCachedTrustManager();
        } catch (Exception e) {
            logger.error(e, "Failed to update VSMCachedTrustStore upon cache update notification");
        }
    }

    public void notifyElementExpired(Ehcache cache, Element element) {}

    public void notifyElementEvicted(Ehcache cache, Element element) {}

    public void notifyRemoveAll(Ehcache cache) {}

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

}
