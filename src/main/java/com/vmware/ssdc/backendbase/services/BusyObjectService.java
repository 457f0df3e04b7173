package com.vmware.ssdc.backendbase.services;

import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.service.BusyEntityException;
import com.vmware.vcloud.api.presentation.service.PresentationException;
import com.vmware.vcloud.common.model.Identifiable;

import java.util.Collection;
import java.util.List;

/**
 * Service for marking and querying object's busy state.
 * A busy object is an entity locked for execution of an associated task.
 */
public interface BusyObjectService {

    /**
     * Sets the specified object to Busy state, if the object was not already busy
     * or throws an exception if the object was or is being deleted
     *
     * @param entity - The entity that is locked for task execution
     * @param taskRef - The task id which will hold the lock
     * @throws PresentationException  - if the task was an existing task, and it was finished or
     * the entity was/is being deleted
     */
    void testAndSetBusy(EntityRef entity, EntityRef taskRef) throws PresentationException;

    /**
     * Sets all the specified objects to Busy state, if the object was not already busy
     *
     * @param entities - The entities that will be set busy
     * @param taskRef - The task id which will hold the lock
     * @throws PresentationException  - if the task was an existing task, and it was finished or
     * the entity was/is being deleted
     */
    void testAndSetBusy(Collection<EntityRef> entities, EntityRef taskRef) throws PresentationException;

    /**
     * Clears the specified entity's busy state
     * @param entity - The entity which busy state should be removed
     */
    void unsetBusy(EntityRef entity);

    /**
     * Returns true if the object is busy
     * @param entity - The entity which busy state should be checked
     * @return true if the object is busy else false
     */
    boolean isBusy(EntityRef entity);
    
    /**
     * Overload taking a model object instead of an EntityRef. Marked deprecated in favour of
     * isBusy(EntityRef).
     */
    @Deprecated
    boolean isBusy(Identifiable obj);

    /**
     * Clear all busy entities registered to the specified task.
     * @param taskRef - the task id which registered the busy locks.
     */
    void unsetBusyForTask(EntityRef taskRef) throws PresentationException;

    /**
     * Get list of EntityRef for all busy entities which are registered to the specified task.
     * @param taskRef - the task where all registered busy entities will be returned.
     * @return List of EntityRef
     */
    Collection<EntityRef> getBusyEntitiesForTask(EntityRef taskRef);

    /**
     * Get list of EntityRef for all tasks, which has for lock some of the entities, from the specified.
     * @param entitiesRefs - the entities, locked by returned task list.
     * @return List of EntityRef
     */
    Collection<EntityRef> getTasksForBusyEntities(List<EntityRef> entitiesRefs);

    /**
     * Validates whether any of the passed entities have currently in progress tasks
     * @param entitiesRefs
     * @throws BusyEntityException
     */
    void validateForBusyEntity(Collection<EntityRef> entitiesRefs) throws BusyEntityException;
}
