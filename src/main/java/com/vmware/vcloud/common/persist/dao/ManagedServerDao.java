package com.vmware.vcloud.common.persist.dao;

/**
 * DAO of the managed servers (hosts), looked up as bean "managedServerDao".
 */
public interface ManagedServerDao {
}
