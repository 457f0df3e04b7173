/*
 * Marks entities as busy for a task by inserting one row per entity, keyed by a BusyObjectId, and
 * relies on the database's primary-key constraint so that a second insert for the same entity
 * fails. That failure becomes a BusyEntityException naming the task that already holds the row. An
 * entity's string type is turned into a numeric IdentifiableType value through two static maps,
 * and that value is joined with the object id to form the row id. Rows are released one entity at
 * a time or all together for a task. Reads evict any session copy before querying, and the write
 * paths assert an active transaction.
 */
package com.vmware.ssdc.backendbase.services.impl;

import com.vmware.ssdc.backendbase.dao.BusyObjectDao;
import com.vmware.ssdc.backendbase.services.BusyObjectService;
import com.vmware.ssdc.util.StringUtil;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.service.BusyEntityException;
import com.vmware.vcloud.api.presentation.service.MessageId;
import com.vmware.vcloud.api.presentation.service.PresentationException;
import com.vmware.vcloud.api.presentation.service.ReferenceNotFoundException;
import com.vmware.vcloud.backendbase.management.system.dao.TaskDao;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.BusyObjectId;
import com.vmware.vcloud.common.model.BusyObjectModel;
import com.vmware.vcloud.common.model.Identifiable;
import com.vmware.vcloud.common.model.IdentifiableRef;
import com.vmware.vcloud.common.model.IdentifiableType;
import com.vmware.vcloud.common.model.tasks.TaskModel;
import com.vmware.vcloud.common.persist.ConversationFactory;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.HibernateException;
import org.hibernate.NonUniqueObjectException;
import org.hibernate.exception.ConstraintViolationException;
import org.springframework.beans.factory.annotation.Required;

/*
 *  Class that uses database (unique) constraint to enforce database
 *  transactional locking of busy entities. 
 */
public class BusyObjectServiceImpl implements BusyObjectService {
    protected static final Logger logger = LoggerHelper.getLogger(BusyObjectServiceImpl.class.getName());
    
    /**
     * isBusyContraintException looks for this text, upper-cased, in the constraint name or in the
     * cause's message; a violation of any other constraint is logged and rethrown unchanged.
     */
    private final static String BUSY_CONSTRAINT = "BUSY_OBJECT_PK";

    /*****************************************************************************************
     *
     * Spring injections
     * 
     *****************************************************************************************/
    
    // Private fields for spring injections.
    private BusyObjectDao busyObjectDao;
    private TaskDao taskDao;

    @Required
    public void setBusyObjectDao(BusyObjectDao busyObjectDao) {
        this.busyObjectDao = busyObjectDao;
    }
    
    @Required
    public void setTaskDao(TaskDao taskDao) {
        this.taskDao = taskDao;
    }
    
    /*****************************************************************************************
     *
     * Public methods - BusyObjectService interface
     * 
     *****************************************************************************************/


    @Override
    public void testAndSetBusy(Collection<EntityRef> entityRefs, EntityRef taskRef)
        throws PresentationException {
        // The inserts and flushes below need an open transaction; the assert only checks this when
        // assertions are enabled.
        assert(ConversationFactory.isTransactionActive());
        
        if(entityRefs == null) {
           throw new NullPointerException("entities cannot be null");
        }
        
        // The task is found by the job id taken from taskRef; an unknown task throws
        // ReferenceNotFoundException before any row is inserted.
        TaskModel taskModel = taskDao.findTaskForJob(BaseObjectId.from(taskRef));        
        if(taskModel == null) {
            throw new ReferenceNotFoundException(taskRef);
        }
        
        if(logger.isDebugEnabled()) {
            logger.debug("Trying to set entities {0} as busy for task ref {1}", 
                    new Object[] { StringUtil.iterableToString(entityRefs), taskModel.createEntityRef() } );
        }

        // Entities are handled in iteration order and the first conflict throws, so rows already
        // inserted for earlier entities in this call are not removed here.
        for(EntityRef entity : entityRefs) {
            // convertEntityType throws IllegalArgumentException for a type string missing from
            // entityTypeToIdentifiableType, e.g. "com.vmware.vcloud.entity.task".
            BusyObjectId busyObjectId = makeBusyObjectId(BaseObjectId.from(entity), convertEntityType(entity));
            BusyObjectModel busyModel = new BusyObjectModel();
            busyModel.setTask(taskModel);
            busyModel.setId(busyObjectId);

            try {
                // Detaches any instance with this id that the session holds, so the insert goes to
                // the database instead of clashing with a cached copy.
                evictCachedBusyObject(busyObjectId);
                
                busyObjectDao.insert(busyModel);

                // Flush so that a primary key constraint violation is raised inside this try block.
                ConversationFactory.getConversation().flush();
            } catch (ConstraintViolationException e) {
                // Only a violation of the busy key means the entity is held by another task; any
                // other constraint failure is a different error and propagates as is.
                boolean isBusyContraintException = isBusyContraintException(e);
                if (! isBusyContraintException) {                    
                    logger.warn(e, "Failed to obtain busy lock on: {0}", new Object[] {entity});
                    throw e;
                } 
                
                // createBusyEntityException throws the BusyEntityException itself rather than
                // returning it.
                throw createBusyEntityException(busyObjectId, entity);
            } catch (NonUniqueObjectException e) {
                // The session already holds another object with this id, which is reported as busy
                // in the same way.
                logger.warn(e, "Failed to obtain busy lock on: {0}", new Object[] {entity});
                throw createBusyEntityException(busyObjectId, entity);
            }
        }
    }

    /**
     * Reads the conflicting row only to find which task holds it, for the log and the exception;
     * the method always ends by throwing. The task ref is null when the row is not found or its
     * task cannot be read.
     */
    private BusyEntityException createBusyEntityException(BusyObjectId busyObjectId, EntityRef entity) {
        BusyObjectModel busyModel = busyObjectDao.get(busyObjectId);
        EntityRef busyTaskRef = null;
        if (busyModel != null) {
            try {
                TaskModel task = busyModel.getTask();
                // The task ref is built with the task entity type given explicitly.
                busyTaskRef = task.createEntityRef("com.vmware.vcloud.entity.task");

                String operation = task.getOperation();
                BaseObjectId jobId = task.getJobId();
                
                logger.warn("Task {0} has busy lock on {1}. " 
                        + "Operation: {2}, jobId: {3}", new Object[] {
                        busyTaskRef, entity, operation, jobId });

              } catch (HibernateException e) {
                  // If reading the task fails, the BusyEntityException below is still thrown, but
                  // with no task ref.
                  logger.warn("Unable to load task associcated with {0}", 
                          new Object[] { busyModel });
              }
        } else {
            // The row that blocked the insert was not found by this later get, so the exception
            // carries no task ref.
            logger.warn("Unable to retrieve BusyModel with id {0}. It is " + 
                    " blocking marking {1} busy", 
                    new Object[] { busyObjectId, entity});
        }
        
        // The entity's name is the only message argument.
        throw new BusyEntityException(entity, busyTaskRef, MessageId.ENTITY_IS_BUSY, 
                new Object[] {entity.getName()});
    }
    
    /**
     * Detaches whatever the DAO's load returns for this id, so a following get or insert is not
     * served from an instance the session already holds.
     */
    private void evictCachedBusyObject(BusyObjectId busyObjectId) {
        BusyObjectModel model = busyObjectDao.load(busyObjectId);
        busyObjectDao.evict(model);
    }

    @Override
    public void testAndSetBusy(EntityRef entity, EntityRef taskRef) throws PresentationException {
        // Wraps the single entity in a one-element set and uses the collection path.
        testAndSetBusy(Collections.singleton(entity), taskRef);
    }
    
    /**
     * When Hibernate reports no constraint name, the cause's message is searched instead. Both
     * checks are case-insensitive: a constraint named "busy_object_pk" upper-cases to
     * BUSY_CONSTRAINT and matches.
     */
    private boolean isBusyContraintException(ConstraintViolationException e) {
        String constraint = e.getConstraintName();
        boolean busyConstraint = false;
        if(constraint == null) {
            String causeMessage = e.getCause().getMessage();
            busyConstraint = causeMessage != null && causeMessage.toUpperCase().contains(BUSY_CONSTRAINT);                                            
        } else {
            busyConstraint = constraint.toUpperCase().contains(BUSY_CONSTRAINT);
        }     
        return busyConstraint;
    }

    @Override
    public void unsetBusy(EntityRef entity) {
        // The delete below requires an open transaction.
        assert(ConversationFactory.isTransactionActive());
        
        BusyObjectId busyObjectId = makeBusyObjectId(BaseObjectId.from(entity), convertEntityType(entity));

        BusyObjectModel busyModel = busyObjectDao.get(busyObjectId);

        // With no row for the entity, a warning is logged and nothing is deleted, so a second
        // unset of the same entity only logs.
        if(busyModel == null) {
            logger.warn("Tried to unset busy on non busy entity {0}", new Object[] {entity});
            return;
        }
        
        logger.debug("unset busy state of entity {0}", new Object[] { entity });        
        busyObjectDao.delete(busyModel);
    }
    
    @Override
    public boolean isBusy(EntityRef entity) {
        BusyObjectId busyObjectId = makeBusyObjectId(BaseObjectId.from(entity), convertEntityType(entity));
        // Evicts first so the get reflects the stored row, not an instance already held in the
        // session.
        evictCachedBusyObject(busyObjectId);
        BusyObjectModel busyModel = busyObjectDao.get(busyObjectId);

        return busyModel != null;
    }
    
    @Override
    @SuppressWarnings("deprecation")
    @Deprecated
    public boolean isBusy(Identifiable identifiable) {
        // This overload builds the id from the identifiable's own ref and skips the type-string
        // maps.
        BusyObjectId busyObjectId = new BusyObjectId(identifiable.createIdentifiableRef());
        evictCachedBusyObject(busyObjectId);
        BusyObjectModel busyModel = busyObjectDao.get(busyObjectId);

        return busyModel != null;
    }

    @Override
    public void unsetBusyForTask(EntityRef taskRef) throws PresentationException {
        assert(ConversationFactory.isTransactionActive());

        // A missing task throws here, while getBusyEntitiesForTask returns an empty set in the
        // same case.
        TaskModel taskModel = taskDao.findTaskForJob(BaseObjectId.from(taskRef));
        if(taskModel == null) {
            throw new ReferenceNotFoundException(taskRef);
        }
        
        // Only rows in this task's busy set are deleted; rows held by other tasks stay.
        Set<BusyObjectModel> busyObjects = taskModel.getBusyObjects();        

        logger.debug("Unsetting {0} busy entitie(s) for task ref {1}",
                new Object[] { busyObjects.size(), taskRef });
        
        for(BusyObjectModel busyModel : busyObjects) {
            busyObjectDao.delete(busyModel);
        }
    }
    
    @Override
    public Collection<EntityRef> getBusyEntitiesForTask(EntityRef taskRef) {
        // A result set is created first so that an unknown task yields an empty collection rather
        // than an exception.
        TaskModel taskModel = taskDao.findTaskForJob(BaseObjectId.from(taskRef));
        
        Collection<EntityRef> result = new HashSet<EntityRef>();

        if(taskModel == null) {
            return result;
        }
        
        Set<BusyObjectModel> busyObjects = taskModel.getBusyObjects();

        for(BusyObjectModel busyModel : busyObjects) {
            // Throws IllegalArgumentException if a stored row's type has no entry in the reverse
            // map.
            result.add(convertBusyObjectToEntityRef(busyModel));
        }

        return result;
    }
    
    @Override
    public Collection<EntityRef> getTasksForBusyEntities(List<EntityRef> busyEntities) {
        List<TaskModel> tasks = busyObjectDao.getTasks(busyEntities);
        // The task refs are gathered in a HashSet, so the order of the DAO's list is not kept.
        Set<EntityRef> taskRefs = new HashSet<EntityRef>(tasks.size());
        for (TaskModel task : tasks){
            taskRefs.add(task.createEntityRef());
        }
        return taskRefs;
    }


    /*****************************************************************************************
     * 
     * Implementation details
     * 
     * Convert IdentifiableType to String entity types and vice versa.
     *****************************************************************************************/
    private EntityRef convertBusyObjectToEntityRef(BusyObjectModel busyObjectModel) {
        BusyObjectId busyId = busyObjectModel.getId();
        // Reverse lookup of the stored numeric type, filled in the static block below.
        String entityType = identifiableTypeToEntityType.get(busyId.getType());
        if(entityType == null) {
            throw new IllegalArgumentException(
                    String.format("Cannot convert identifiable of type id %s to a known Entity type", busyId.getClass()));            
        }
        // The rebuilt ref has no name, only id and type.
        return new EntityRef(busyId.getId(), entityType, null);
    }

    /**
     * The int type is turned back into an IdentifiableType with fromValue and paired with the
     * object id.
     */
    private static BusyObjectId makeBusyObjectId(BaseObjectId id, int type) {
        return new BusyObjectId(
                IdentifiableRef.from(id, IdentifiableType.fromValue(type)));
    }
    
    /**
     * Returns the numeric value of the mapped type; "com.vmware.vcloud.entity.vapp" gives the
     * value of SERVER_GROUP.
     */
    private static int convertEntityType(EntityRef entityRef) {
        String entityType = entityRef.getType();
        IdentifiableType identifiableType = entityTypeToIdentifiableType.get(entityType);
        if(identifiableType == null) {
            throw new IllegalArgumentException(
                    String.format("Cannot convert entity of type %s to a known Identifiable type", entityType));            
        }
        return identifiableType.getValue();
    }
    
    /**
     * Static maps filled once when the class loads; every id built or decoded here goes through
     * them.
     */
    static Map<String, IdentifiableType> entityTypeToIdentifiableType = new HashMap<String, IdentifiableType>();
    static Map<IdentifiableType, String> identifiableTypeToEntityType = new HashMap<IdentifiableType, String>();
    static {        
        // Core vCloud Entities/ids
        entityTypeToIdentifiableType.put("com.vmware.vcloud.entity.network", IdentifiableType.NETWORK);
        entityTypeToIdentifiableType.put("com.vmware.vcloud.entity.vapp", IdentifiableType.SERVER_GROUP);
        entityTypeToIdentifiableType.put("com.vmware.vcloud.entity.vapptemplate", IdentifiableType.VAPP_TEMPLATE);
        entityTypeToIdentifiableType.put("com.vmware.vcloud.entity.vm", IdentifiableType.VIRTUAL_MACHINE);
        entityTypeToIdentifiableType.put("com.vmware.vcloud.entity.shadowvm", IdentifiableType.SHADOW_VM);
        entityTypeToIdentifiableType.put("com.vmware.vcloud.entity.host", IdentifiableType.MANAGED_SERVER);
        entityTypeToIdentifiableType.put("com.vmware.vcloud.entity.resourcepool", IdentifiableType.RESOURCE_POOL);
        entityTypeToIdentifiableType.put("com.vmware.vcloud.entity.vimserver", IdentifiableType.VIRTUAL_CENTER);
        entityTypeToIdentifiableType.put("com.vmware.vcloud.entity.ldap", IdentifiableType.LDAP);
        entityTypeToIdentifiableType.put("com.vmware.vcloud.entity.datastore", IdentifiableType.DATASTORE);
        entityTypeToIdentifiableType.put("com.vmware.vcloud.entity.providervdc", IdentifiableType.PROVIDER_VDC);
        entityTypeToIdentifiableType.put("com.vmware.vcloud.entity.vdc", IdentifiableType.VDC);
        entityTypeToIdentifiableType.put("com.vmware.vcloud.entity.user", IdentifiableType.USER);
        entityTypeToIdentifiableType.put("com.vmware.vcloud.entity.networkpool", IdentifiableType.NETWORK_POOL);
        entityTypeToIdentifiableType.put("com.vmware.vcloud.entity.media", IdentifiableType.MANAGED_MEDIA);
        entityTypeToIdentifiableType.put("com.vmware.vcloud.entity.disk", IdentifiableType.DISK);
        entityTypeToIdentifiableType.put("com.vmware.vcloud.entity.dvswitch", IdentifiableType.DVSWITCH);
        entityTypeToIdentifiableType.put("com.vmware.vcloud.entity.gateway", IdentifiableType.GATEWAY);
        entityTypeToIdentifiableType.put("com.vmware.vcloud.entity.lookupService", IdentifiableType.LOOKUP_SERVICE);
        entityTypeToIdentifiableType.put("com.vmware.vcloud.entity.catalog", IdentifiableType.LIBRARY);       
        // This key and "com.vmware.vcloud.entity.serviceExtension" below both map to
        // SERVICE_EXTENSION.
        entityTypeToIdentifiableType.put("com.vmware.vcloud.entity.externalService", IdentifiableType.SERVICE_EXTENSION);
        entityTypeToIdentifiableType.put("com.vmware.vcloud.entity.vcdServiceOfferingInstance", IdentifiableType.SERVICE_OFFERING_INSTANCE);
        entityTypeToIdentifiableType.put("com.vmware.vcloud.entity.catalogitem", IdentifiableType.LIBRARY_ITEM);
        entityTypeToIdentifiableType.put("com.vmware.vcloud.entity.serviceExtension", IdentifiableType.SERVICE_EXTENSION);

        // Reverse lookup
        for(String entityType : entityTypeToIdentifiableType.keySet()) {
            // Where two type strings share one IdentifiableType, as with SERVICE_EXTENSION, the
            // reverse map keeps whichever string the HashMap iteration visits last, so the type
            // returned for such rows is not fixed by this code.
            identifiableTypeToEntityType.put(entityTypeToIdentifiableType.get(entityType), entityType);
        }
    }

    @Override
    public void validateForBusyEntity(Collection<EntityRef> entityRefs) throws BusyEntityException {

        if (entityRefs == null) {
            throw new NullPointerException("entities cannot be null");
        }

        // Checks each entity without inserting or asserting a transaction, and throws for the
        // first busy one in iteration order.
        for (EntityRef entity : entityRefs) {
            BusyObjectId busyObjectId = makeBusyObjectId(BaseObjectId.from(entity), convertEntityType(entity));
            // Evicts first so a row inserted or removed elsewhere is seen, not a copy held in the
            // session.
            evictCachedBusyObject(busyObjectId);
            BusyObjectModel busyObject = busyObjectDao.get(busyObjectId);

            if (busyObject != null) {
                throw createBusyEntityException(busyObjectId, entity);
            }
        }
    }
}
