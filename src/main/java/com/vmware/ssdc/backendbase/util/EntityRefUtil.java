package com.vmware.ssdc.backendbase.util;

import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.entity.common.EntitySpec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class EntityRefUtil {

    /**
     * The int overloads turn the id into its decimal string, so 42 becomes "42". The overloads
     * without a name pass an empty string, not null.
     */
    public static EntityRef createEntityRef(int id, String entityTypeName) {
        return createEntityRef(id, entityTypeName, "");
    }

    public static EntityRef createEntityRef(String id, String entityTypeName) {
        return createEntityRef(id, entityTypeName, "");
    }

    public static EntityRef createEntityRef(int id, String entityTypeName, String name) {
        return new EntityRef(Integer.toString(id), entityTypeName, name);
    }

    public static EntityRef createEntityRef(String id, String entityTypeName, String name) {
        return new EntityRef(id, entityTypeName, name);
    }

    /**
     * Creates a new list, containing defensive shallow  copies of elements in the
     * provided list.  This is a useful method to call prior to returning collection or
     * map elements across organization boundaries. <br/>
     * <br/>
     * <b>Note:</b> This is a shallow copy.
     *
     * @param specs The list containing all the entity specs to be copied.
     * @return The list containing all the entity spec context provided in "specs".
     */
    public static List<EntitySpec> toEntitySpecCollection(Collection<? extends EntitySpec> specs) {
        List<EntitySpec> entitySpecs = new ArrayList<EntitySpec>();
        for (EntitySpec e : specs) {
            // The result keeps the input order. A null collection throws NullPointerException.
            entitySpecs.add(new EntitySpec(e));
        }
        return entitySpecs;
    }

    /**
     * Creates a new list, containing defensive shallow  copies of elements in the
     * provided list. Specs with the same entity ref are collapsed into one; the
     * last one wins. The order of the result is not defined. <br/>
     * <br/>
     * <b>Note:</b> This is a shallow copy.
     *
     * @param specs The list containing all the entity specs to be copied.
     * @return The list containing copies of the specs in "specs", one per entity ref.
     */
    public static List<EntitySpec> toEntitySpecCollecionNoDuplicates(Collection<? extends EntitySpec> specs) {
        // The map is sized to the input count, the most distinct refs there can be.
        Map<EntityRef, EntitySpec> entitySpecMap = new HashMap<EntityRef, EntitySpec>(specs.size());
        for (EntitySpec e : specs) {
            EntityRef selfRef = e.getEntityRef();
            EntitySpec newSpec = new EntitySpec(e);
            // put replaces any earlier entry, so the last spec with an equal ref wins. Duplicates
            // are found through EntityRef equals and hashCode.
            entitySpecMap.put(selfRef, newSpec);
        }

        // The order follows HashMap iteration, not the input order.
        return new LinkedList<EntitySpec>(entitySpecMap.values());
    }
}
