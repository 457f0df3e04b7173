/*
 * Indexes a fixed list of rights by id and by bundle key for map lookups; both maps are filled
 * once in the constructor and never changed afterwards.
 */
package com.vmware.ssdc.backendbase.security;

import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.Rights;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class RightsMapperImpl implements RightsMapper {

    private final Map<BaseObjectId, Rights> rightsById;
    private final Map<String, Rights> rightsByBunldeKey;

    RightsMapperImpl(List<Rights> initRightsList) {
        int size = initRightsList.size();
        this.rightsById = new HashMap<BaseObjectId, Rights>(size);
        this.rightsByBunldeKey = new HashMap<String, Rights>(size);
        // When two rights share an id or a bundle key, the later one in the list overwrites the
        // earlier in that map.
        for (Rights rights : initRightsList) {
            BaseObjectId id = rights.getRightId();
            this.rightsById.put(id, rights);

            String bundleKey = rights.getBundleKey();
            this.rightsByBunldeKey.put(bundleKey, rights);
        }
    }

    @Override
    public Rights getRightsByID(BaseObjectId id) {
        // Returns null for any id not in the initial list.
        return this.rightsById.get(id);
    }

    @Override
    public Rights getRightsByBundleKey(String bundleKey) {
        return this.rightsByBunldeKey.get(bundleKey);
    }
}
