/*
 * Keeps named string settings for objects, keyed by an object type name and an object id, in the
 * database through a Hibernate DAO. An Ehcache cache holds all the settings of one object as a
 * single entry. Reads check the cache first; on a miss they load every setting of that object from
 * the database and cache them together. Writes and deletes go to the database and then evict that
 * object's entry, so the next read reloads it. The typed getters and setters convert between
 * strings and a few Java types, writing and parsing java.util.Date in one fixed pattern.
 */
package com.vmware.ssdc.backendbase.services;

import com.vmware.ssdc.backendbase.dao.ObjectConfigDao;
import com.vmware.ssdc.backendbase.dao.impl.HibernateObjectConfigDao;
import com.vmware.ssdc.library.exceptions.UnimplementedException;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.ObjectConfig;
import com.vmware.vcloud.common.model.ObjectConfigId;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.io.Serializable;
import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import org.apache.commons.lang.StringUtils;

public class ObjectConfigService
{
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    private static Logger log = LoggerHelper.getLogger(ObjectConfigService.class.getName());

    /**
     * Created lazily in getInstance; the constructor needs BeanProvider's application context, so
     * the first call must come after Spring has set it.
     */
    private static ObjectConfigService instance = null;

    /**
     * Built directly rather than injected, so every call here goes to this one DAO object.
     */
    private final ObjectConfigDao objectConfigDao = new HibernateObjectConfigDao();

    private Cache cache;

    /**
     * Cache key for all the settings of one object. Both type and id take part in equals and
     * hashCode, so the same id under two type names gives two separate entries.
     */
    private static class ObjectConfigDataKey implements Serializable
    {
        private static final long serialVersionUID = 1L;

        private BaseObjectId id;
        private String classType;

        public ObjectConfigDataKey(String classType, BaseObjectId id)
        {
            // Rejects a blank type and a null id up front, so a key is never built that would
            // match every object or none.
            if (StringUtils.isBlank(classType))
                throw new IllegalArgumentException(
                        "classType cannot be null, empty or space only string");
            if (id == null) throw new NullPointerException("id cannot be null");

            this.id = id;
            this.classType = classType;
        }

        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            // Combines the hashes as 31 * (31 * 1 + classType hash) + id hash, so swapping the two
            // values gives a different result.
            result = prime * result + ((classType == null) ? 0 : classType.hashCode());
            result = prime * result + ((id == null) ? 0 : id.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj) return true;
            if (obj == null) return false;
            if (getClass() != obj.getClass()) return false;
            ObjectConfigDataKey other = (ObjectConfigDataKey) obj;
            if (classType == null)
            {
                if (other.classType != null) return false;
            }
            else if (!classType.equals(other.classType)) return false;
            if (id == null)
            {
                if (other.id != null) return false;
            }
            else if (!id.equals(other.id)) return false;
            return true;
        }

        @Override
        public String toString()
        {
            return String.format("ObjectConfigDataKey [id=%s, classType=%s]", id, classType);
        }
    }

    /**
     * Snapshot of all the settings of one object, mapped from setting name to value; when the list
     * holds two configs with the same name, the later one wins.
     */
    private static class ObjectConfigData implements Serializable
    {
        private static final long serialVersionUID = 1L;

        private Map<String, String> values;

        public ObjectConfigData(List<ObjectConfig> configs)
        {
            if (configs == null)
                throw new NullPointerException("configs cannot be null");

            values = new HashMap<String, String>();
            for (ObjectConfig config : configs)
            {
                values.put(config.getId().getName(), config.getValue());
            }
        }

        /**
         * Returns a copy, so a caller that changes the map cannot change the cached entry.
         */
        public Map<String, String> getAll()
        {
            return new HashMap<String, String>(values);
        }

        public String get(String valueKey)
        {
            return values.get(valueKey);
        }
    }

    /*
     * Ehcache Seralizes key,value pair before storing them in Cache so there is a need to make
     * key,value pair to 'Serializable'
     */
    private ObjectConfigService()
    {
        // The cache is looked up by the bean name objectConfigCache; with no application context
        // this throws and no instance is created.
        this.cache = BeanProvider.getBean("objectConfigCache", Cache.class);
    }

    /**
     * Synchronized so that concurrent first calls build only one instance.
     */
    public static synchronized ObjectConfigService getInstance()
    {
        if (instance == null) instance = new ObjectConfigService();

        return instance;
    }

    public void setConfig(Class<?> type, BaseObjectId id, String name, String value)
    {
        // Only the simple class name is stored as the type, so classes with the same simple name
        // in different packages share settings.
        setConfig(type.getSimpleName(), id, name, value);
    }

    public void setConfig(String className, BaseObjectId id, String name, String value)
    {
        ObjectConfigId objectConfigId = new ObjectConfigId();
        objectConfigId.setName(name);
        objectConfigId.setObjectId(id);
        objectConfigId.setObjectType(className);

        // Reuses the stored row when one exists, so the write updates it; otherwise a new config
        // is made with the same composite id.
        ObjectConfig objectConfig = objectConfigDao.get(objectConfigId);
        if (objectConfig == null)
        {
            objectConfig = new ObjectConfig();
            objectConfig.setId(objectConfigId);
        }

        objectConfig.setValue(value);
        objectConfigDao.insertOrUpdate(objectConfig);

        // The cached entry holds every setting of the object, so the whole entry is evicted and
        // the next read reloads all of them from the database.
        removeFromCache(className, id);
    }

    public String getConfig(Class<?> type, BaseObjectId id, String name)
    {
        return getConfig(type.getSimpleName(), id, name);
    }

    /**
     * On a cache hit, returns the value or null when that name is not set. On a miss, loads the
     * object's full list and caches it, even when it is empty, so later reads of an object with no
     * settings also hit the cache. A null list from the DAO is not cached.
     */
    public String getConfig(String type, BaseObjectId id, String name)
    {
        ObjectConfigData configData = getFromCache(type, id);
        if (configData != null) { return configData.get(name); }

        List<ObjectConfig> objectConfigs = getFromDb(type, id);
        if (objectConfigs != null)
        {
            configData = putInCache(type, id, objectConfigs);
            return configData.get(name);
        }

        return null;
    }

    public <T> T getConfig(Class<?> type, BaseObjectId id, String name, T defaultValue)
    {
        return getConfig(type.getSimpleName(), id, name, defaultValue);
    }

    public <T> T getConfig(String type, BaseObjectId id, String name, T defaultValue)
    {
        String value = getConfig(type, id, name);
        return convertConfigValue(value, defaultValue);
    }

    /**
     * Picks the target type from the exact class of defaultValue, so subclasses do not match.
     * Example: value "42" with default 0 gives Integer 42, while "abc" with the same default
     * throws NumberFormatException. A null value returns the default unchanged; a non-null value
     * with a null default throws NullPointerException. Boolean gives true only for "true" in any
     * case. Any type not listed throws UnimplementedException.
     */
    public static <T> T convertConfigValue(String value, T defaultValue)
    {
        // conversion will only work properly for types supported in getConfig
        if (value == null) { return defaultValue; }
        if (defaultValue.getClass() == String.class) { return (T) value; }
        if (defaultValue.getClass() == Integer.class) { return (T) Integer.valueOf(value); }
        if (defaultValue.getClass() == Long.class) { return (T) Long.valueOf(value); }
        if (defaultValue.getClass() == Float.class) { return (T) Float.valueOf(value); }
        if (defaultValue.getClass() == Double.class) { return (T) Double.valueOf(value); }
        if (defaultValue.getClass() == Boolean.class) { return (T) Boolean.valueOf(value); }
        if (defaultValue.getClass() == Date.class) { return (T) Date.valueOf(value); }
        if (defaultValue.getClass() == java.util.Date.class)
        {
            try
            {
                // A new SimpleDateFormat is made on each call because that class is not safe to
                // share between threads; only a ParseException falls back to the default.
                return (T) new SimpleDateFormat(DATE_FORMAT).parse(value);
            }
            catch (ParseException e)
            {
                return defaultValue;
            }
        }

        throw new UnimplementedException();
    }

    /**
     * Note that id comes before type here, unlike the other setters. A null value is stored as
     * null. A java.util.Date is written in DATE_FORMAT, so convertConfigValue can parse it back.
     * Every other value, including java.sql.Date, is stored with toString.
     */
    public <T extends Serializable> void setConfig(BaseObjectId id, Class<?> type, String name, T value)
    {
        String sValue = null;
        if (value != null)
            if (value.getClass() == java.util.Date.class)
                sValue = new SimpleDateFormat(DATE_FORMAT).format(value);
            else
                sValue = value.toString();

        setConfig(type, id, name, sValue);
    }

    public void deleteAllConfigs(Class<?> clazz, BaseObjectId id)
    {
        deleteAllConfigs(clazz.getSimpleName(), id);
    }

    /**
     * Deletes in the database first and then evicts, so a read between the two steps can at most
     * return the old cached values.
     */
    public void deleteAllConfigs(String className, BaseObjectId id)
    {
        objectConfigDao.deleteByObjectTypeObjectId(className, id);
        removeFromCache(className, id);
    }

    /**
     * Returns a copy of the cached map, so callers may change the result without touching the
     * cache.
     */
    public Map<String, String> getAllObjectConfigSettingsAsMap(Class<?> clazz, BaseObjectId objectId)
    {
        String classType = clazz.getSimpleName();

        ObjectConfigData configData = getFromCache(classType, objectId);
        if (configData != null) return configData.getAll();

        List<ObjectConfig> configs = getFromDb(classType, objectId);
        configData = putInCache(classType, objectId, configs);
        return configData.getAll();
    }

    /**
     * Replaces any entry already cached for this type and id.
     */
    private ObjectConfigData putInCache(String type, BaseObjectId id, List<ObjectConfig> configs)
    {
        ObjectConfigData configData = new ObjectConfigData(configs);

        ObjectConfigDataKey key = new ObjectConfigDataKey(type, id);
        Element cacheElement = new Element(key, configData);
        cache.put(cacheElement);
        log.trace("putting value for key {0} in cache.", key);

        return configData;
    }

    private ObjectConfigData getFromCache(String type, BaseObjectId id)
    {
        ObjectConfigDataKey key = new ObjectConfigDataKey(type, id);

        Element element = cache.get(key);

        if (element != null)
        {
            log.trace("getting value for key {0} from cache.", key);
            return (ObjectConfigData) element.getValue();
        }
        else
        {
            log.trace("cache miss for key {0}", key);
        }

        return null;
    }

    private boolean removeFromCache(String type, BaseObjectId id)
    {
        ObjectConfigDataKey key = new ObjectConfigDataKey(type, id);
        log.trace("removing key {0} from cache.", key);

        // Returns whether an entry was present; the callers in this class ignore it.
        return cache.remove(key);
    }

    private List<ObjectConfig> getFromDb(String type, BaseObjectId id)
    {
        log.trace("retrieving objectconfig from db for type={0}, id={1}", type, id);
        return objectConfigDao.getByObjectTypeObjectId(type, id);
    }
}
