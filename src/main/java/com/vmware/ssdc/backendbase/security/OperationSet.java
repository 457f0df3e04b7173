package com.vmware.ssdc.backendbase.security;

import com.vmware.ssdc.util.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Wrapper class for maintaining a list of allowed operations and performing operations on them
 *
 */
public class OperationSet {
    /**
     * Never null. The constructor always copies into a fresh HashSet, so the caller's collection
     * is not shared.
     */
    private Set<Operation> allowedOps;

    /**
     * Add an operation to the set of allowed operations
     */
    public void allow(Operation operation) {
        allowedOps.add(operation);
    }

    /**
     * Add operations to the set of allowed operations
     */
    public void allowAll(Set<Operation> operations) {
        allowedOps.addAll(operations);
    }

    /**
     * Remove a given operation from the set of allowed operations
     */
    public void disallow(Operation operation) {
        allowedOps.remove(operation);
    }

    /**
     * Remove a given list of operations from the set of allowed operations
     */
    public void disallowAll(Set<Operation> operations) {
        allowedOps.removeAll(operations);
    }

    /**
     * Calculate the intersection of allowed operations and the provided set of operations
     */
    public void retainAll(Set<Operation> operations) {
        allowedOps.retainAll(operations);
    }

    /**
     * Calculate the intersection of allowed operations with a given operation
     */
    public void retain(Operation operation) {
        // Leaves only the given operation if it was allowed, and an empty set otherwise.
        allowedOps.retainAll(Arrays.asList(operation));
    }


    /**
     * Check whether the set of operations is a subset of allowed operations
     */
    public boolean areOperationsAllowed(Set<Operation> requiredOperations) {
        return areOperationsAllowed(requiredOperations, null);
    }


    /**
     * Check whether the set of operations is a subset of allowed operations.
     * Also, if it is not a subset and a missing set is given, it is filled
     * with the required operations that are not allowed.
     *
     * @return true if the set of operations is a subset of allowed operations; false otherwise
     */
    public boolean areOperationsAllowed(Set<Operation> requiredOperations, Set<Operation> missingOperations) {
        // A null set means nothing is required, so the result is true. An empty set is also true.
        if (requiredOperations == null) return true;
        else if (!this.allowedOps.containsAll(requiredOperations)) {
            // missingOperations is only changed when the result is false. On true it keeps its
            // previous contents.
            if (missingOperations != null) {
                missingOperations.clear();
                missingOperations.addAll(requiredOperations);
                missingOperations.removeAll(allowedOps);
            }

            return false;
        }
        return true;
    }

    /**
     * Check whether a given operation is allowed
     *
     * @return true if the operation is allowed; false otherwise
     */
    public boolean isOperationAllowed(Operation requiredOperation) {
        return this.areOperationsAllowed(Sets.asSet(requiredOperation));
    }

    /**
     * Check if at least one operation is allowed.
     *
     * @return true if at least one operation is allowed; false otherwise
     */
    public boolean areAnyOperationsAllowed() {
        return this.allowedOps.size() > 0;
    }

    /**
     * Return the name of all allowed operations as a set of strings
     */
    public Set<String> getNames() {
        return new HashSet<String>(Operation.namesForOperations(this.allowedOps));
    }

    /**
     * Return all allowed operations
     */
    public Set<Operation> getOperations() {
        // Returns the live backing set. Changes made through it alter this object and its
        // hashCode.
        return allowedOps;
    }

    public OperationSet() {
        this(null);
    }

    public OperationSet(Collection<Operation> allowedOperations) {
        this.allowedOps = allowedOperations != null ? new HashSet<Operation>(allowedOperations) : new HashSet<Operation>();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof OperationSet))
            return false;

        // Equality and hashCode follow the current contents. Do not mutate an OperationSet while
        // it is a key in a hashed collection.
        return allowedOps.equals(((OperationSet) other).allowedOps);
    }

    @Override
    public int hashCode() {
        return allowedOps.hashCode();
    }
}
