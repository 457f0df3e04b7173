/*
 * Read-only lookup of rights by id or bundle key, built by RightManagerImpl.
 */
package com.vmware.ssdc.backendbase.security;

import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.Rights;

public interface RightsMapper {

    Rights getRightsByID(BaseObjectId id);

    Rights getRightsByBundleKey(String bundleKey);
}
