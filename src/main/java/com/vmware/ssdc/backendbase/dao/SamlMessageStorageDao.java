package com.vmware.ssdc.backendbase.dao;

import com.vmware.vcloud.common.model.identity.SamlMessageStorageModel;
import com.vmware.vcloud.common.persist.dao.BaseDao;

/**
 * The stored SAML messages, keyed by message id.
 */
public interface SamlMessageStorageDao extends BaseDao<SamlMessageStorageModel, String> {

   /**
    * Returns the text of the message with this id and removes it, or null when none is stored.
    */
   String retrieveMessage(String messageId);
}
