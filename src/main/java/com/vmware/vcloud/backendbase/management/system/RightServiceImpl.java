/*
 * Exposes rights management over the rights manager. Each public method converts between the API's
 * RightSpec and the Rights model and is guarded by a Secure operation: view operations for reads,
 * system-admin-only for changes. New rights get their name prefixed with the service namespace,
 * while updates keep the name as given and take their id from the spec's entity reference. Only
 * deleteAllRightsForCategory goes to the rights DAO directly.
 */
package com.vmware.vcloud.backendbase.management.system;

import com.vmware.ssdc.backendbase.dao.RightsDao;
import com.vmware.ssdc.backendbase.security.Operation;
import com.vmware.ssdc.backendbase.security.RightManager;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.entity.org.RightSpec;
import com.vmware.vcloud.api.presentation.service.PresentationException;
import com.vmware.vcloud.api.presentation.service.ResourceNotFoundException;
import com.vmware.vcloud.api.presentation.service.RightService;
import com.vmware.vcloud.backendbase.annotation.security.Secure;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.Rights;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class RightServiceImpl extends AbstractService implements RightService {

    private static final Logger log = LoggerHelper
            .getLogger(RightServiceImpl.class.getName());

    /**
     * Format for namespaced right names: namespace "ns" and name "view" give "{ns}:view", and a
     * null namespace is printed as "null".
     */
    private static final String RIGHT_NAME_TEMPLATE = "{%1s}:%2s";
    private final RightsDao rightsDao;
    private final RightManager rightManager;

    public RightServiceImpl(RightsDao rightsDao, RightManager rightManager) {

        this.rightsDao = rightsDao;
        this.rightManager = rightManager;
    }

    @Override
    protected Logger getClassLogger() {

        return log;
    }

    @Secure(Operation.RIGHT_VIEW)
    public List<RightSpec> getAllRights() {

        List<Rights> rights = this.rightManager.findAllRights();
        return convertToRightSpecs(rights);
    }

    @Secure(Operation.SYS_ADMIN_ONLY)
    public RightSpec addRight(RightSpec rightSpec) {

        // The stored name becomes {namespace}:name, and no right id is copied from the spec.
        Rights right = convertFromRightSpec(rightSpec);
        Rights added = this.rightManager.addRight(right);
        return convertToRightSpec(added);
    }

    @Secure(Operation.RIGHT_VIEW)
    public RightSpec getRightSpec(EntityRef rightRef) {

        Rights rights = this.rightManager.findRightById(BaseObjectId.from(rightRef));

        // An unknown id is reported as not found instead of returning null.
        if (rights == null) {
            throw new ResourceNotFoundException(rightRef);
        }

        return convertToRightSpec(rights);
    }

    @Secure(Operation.SYS_ADMIN_ONLY)
    public RightSpec updateRight(RightSpec rightSpec) {

        // Unlike addRight, the name is used as given without the namespace prefix, and the id
        // comes from the spec's entity reference.
        Rights right = plainConvertFromRightSpec(rightSpec);
        Rights updatedRight = this.rightManager.updateRight(right);
        return convertToRightSpec(updatedRight);
    }

    @Secure(Operation.SYS_ADMIN_ONLY)
    public void deleteRight(EntityRef rightRef) {

        BaseObjectId rightId = BaseObjectId.from(rightRef);
        // Deletion is by id only; no other field of the reference is read here.
        this.rightManager.deleteRightByRightId(rightId);
    }

    @Secure(Operation.RIGHT_VIEW)
    public List<RightSpec> getRightsByCategory(String categoryName)
            throws PresentationException {

        List<Rights> rights = this.rightManager.findRightsByCategory(categoryName);
        return convertToRightSpecs(rights);
    }

    @Secure(Operation.RIGHT_VIEW)
    public List<RightSpec> getRightsByServiceNamespace(String serviceNamespace)
            throws PresentationException {

        List<Rights> rights = this.rightManager.findRightsByServiceNamespace(serviceNamespace);
        return convertToRightSpecs(rights);
    }

    @Secure(Operation.SYS_ADMIN_ONLY)
    public void deleteAllRightsForCategory(String categoryName) {

        this.rightsDao.deleteRightsForCategory(categoryName);
    }

    @Secure(value = Operation.ROLE_VIEW, checkParameters = true)
    public List<RightSpec> getRoleRights(EntityRef roleRef) {

        BaseObjectId roleId = BaseObjectId.from(roleRef);
        Set<Rights> rights = this.rightManager.findRightsByRole(roleId);
        return convertToRightSpecs(rights);
    }

    @Secure(Operation.SYS_ADMIN_ONLY)
    public void clearUnusedRights() {

        this.rightManager.clearUnusedRights();
    }

    //
    // Helper methods
    //

    private List<RightSpec> convertToRightSpecs(Collection<Rights> rights) {

        // Maps one to one in the collection's iteration order, and empty input gives an empty
        // list.
        List<RightSpec> rightSpecs = new ArrayList<>();
        for (Rights right : rights) {
            RightSpec spec = convertToRightSpec(right);
            rightSpecs.add(spec);
        }
        return rightSpecs;
    }

    private RightSpec convertToRightSpec(Rights right) {

        RightSpec spec = new RightSpec();
        spec.setBundleKey(right.getBundleKey());
        spec.setCategory(right.getCategory());
        spec.setDescription(right.getDescription());
        spec.setName(right.getName());
        spec.setServiceNamespace(right.getServiceNamespace());
        // The read-only flag only travels outward; neither conversion from a spec copies it back.
        spec.setReadOnly(right.isReadonly());

        // The entity reference comes from the model's own createEntityRef, so the spec carries the
        // right's id.
        EntityRef ref = right.createEntityRef();
        spec.setEntityRef(ref);

        return spec;
    }

    private Collection<Rights> convertFromRightSpecs(
            Collection<RightSpec> rights) {

        Collection<Rights> result = new ArrayList<>();
        // A null collection gives an empty result, and each spec goes through the namespacing
        // conversion that addRight uses.
        if (rights != null) {
            for (RightSpec spec : rights) {
                result.add(convertFromRightSpec(spec));
            }
        }

        return result;
    }

    private Rights plainConvertFromRightSpec(RightSpec right) {

        Rights result = new Rights();
        String rightName = right.getName();

        // Takes the id from the spec's entity reference, so specs passed to updateRight must carry
        // one.
        result.setRightId(BaseObjectId.from(right.getEntityRef()));
        result.setName(rightName);
        result.setBundleKey(right.getBundleKey());
        result.setCategory(right.getCategory());
        result.setDescription(right.getDescription());
        result.setServiceNamespace(right.getServiceNamespace());

        return result;
    }

    private Rights convertFromRightSpec(RightSpec right) {

        Rights result = new Rights();

        String rightName = applyServiceNamespaceToRightName(
                right.getServiceNamespace(), right.getName());
        result.setName(rightName);

        result.setBundleKey(right.getBundleKey());
        result.setCategory(right.getCategory());
        result.setDescription(right.getDescription());
        result.setServiceNamespace(right.getServiceNamespace());

        return result;
    }

    private Collection<String> applyServiceNamespaceToRightNames(
            Collection<String> rightNames, String namespace) {

        // Applies the same namespace to every name and keeps their order; for namespace "ns", the
        // names "view" and "edit" become "{ns}:view" and "{ns}:edit".
        Collection<String> result = new ArrayList<String>();
        for (String rightName : rightNames) {
            result.add(applyServiceNamespaceToRightName(namespace, rightName));
        }

        return result;
    }

    private String applyServiceNamespaceToRightName(String namespace,
            String rightName) {

        return String.format(RIGHT_NAME_TEMPLATE, namespace, rightName);
    }
}
