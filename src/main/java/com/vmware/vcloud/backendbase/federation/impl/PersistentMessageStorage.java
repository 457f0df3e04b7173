/*
 * Keeps outgoing SAML messages in a database through SamlMessageStorageDao so that a later
 * response can be matched against the request that was sent. storeMessage marshals an XMLObject to
 * an XML string and saves it with the id and the current time. retrieveMessage loads the string
 * and parses it back with the parser pool and the OpenSAML unmarshaller registry. Serialization
 * failures are logged and become a skipped store or a null result rather than an exception to the
 * caller.
 */
package com.vmware.vcloud.backendbase.federation.impl;

import com.vmware.ssdc.backendbase.dao.SamlMessageStorageDao;
import com.vmware.vcloud.common.model.identity.SamlMessageStorageModel;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.io.Marshaller;
import org.opensaml.xml.io.MarshallingException;
import org.opensaml.xml.io.Unmarshaller;
import org.opensaml.xml.io.UnmarshallingException;
import org.opensaml.xml.parse.ParserPool;
import org.opensaml.xml.parse.XMLParserException;
import org.opensaml.xml.util.XMLHelper;
import org.springframework.security.saml.storage.SAMLMessageStorage;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * PersistentMessageStorage stores persistently request data in order to check if request is valid.
 * <p/>
 * It is used for saving messages and checking message status.
 */
public class PersistentMessageStorage implements SAMLMessageStorage {

    private static final Logger log = LoggerHelper.getLogger(PersistentMessageStorage.class.getName());

    private SamlMessageStorageDao samlMessageStoreDao;

    private ParserPool parserPool;

    public PersistentMessageStorage(SamlMessageStorageDao samlMessageStoreDao, ParserPool pool) {
        this.samlMessageStoreDao = samlMessageStoreDao;
        this.parserPool = pool;
    }

    public void storeMessage(String id, XMLObject message) {
        SamlMessageStorageModel model = new SamlMessageStorageModel();
        model.setMessageId(id);

        String authnRequest = null;
        try {
            log.debug("Message = {0}", message);
            authnRequest = convertXMLObjectToString(message);
        } catch (MarshallingException e) {
            log.error("Marshalling error during converting SAML message to String", e);
            // On marshalling failure the method returns before writing, so the DAO is never called
            // for this id.
            return;
        }

        model.setSamlMessage(authnRequest);

        log.debug("XML message = {0}", authnRequest);

        model.setSamlMessage(authnRequest);
        model.setIssueDate(new Date());

        samlMessageStoreDao.insertOrUpdate(model);
    }

    public XMLObject retrieveMessage(String messageID) {
        String samlMessage = samlMessageStoreDao.retrieveMessage(messageID);
        // A missing id yields null rather than an exception.
        if (samlMessage == null) return null;

        XMLObject authnRequest = null;
        try {
            // The string is turned into bytes with the platform default charset before parsing.
            authnRequest = convertStringToXMLObject(new ByteArrayInputStream(samlMessage.getBytes()));
        } catch (UnmarshallingException e) {
            log.error("Unmarshalling error during converting String SAML message to XML ", e);
        }

        return authnRequest;
    }

    /**
     * Collects the stored XML texts of all rows, not their ids; identical messages collapse into
     * one set entry.
     */
    public Set<String> getAllMessages() {

        // The DAO result is cast to ArrayList, so findAll must return that implementation.
        ArrayList<SamlMessageStorageModel> allMessages = (ArrayList<SamlMessageStorageModel>) samlMessageStoreDao.findAll();

        Set<String> messageSet = new HashSet<String>();
        for (SamlMessageStorageModel model : allMessages) {
            messageSet.add(model.getSamlMessage());
        }

        return messageSet;
    }

    protected XMLObject convertStringToXMLObject(InputStream samlMsgStream) throws UnmarshallingException {

        // Parse into DOM
        log.trace("Parsing retrieved metadata into a DOM object");
        Document mdDocument = null;

        try {
            // A document that cannot be parsed gives null instead of an exception, and
            // retrieveMessage passes that null straight back to its caller.
            mdDocument = parserPool.parse(samlMsgStream);
        } catch (XMLParserException e) {
            log.error("XML Parsing Exception while converting retrieved String to XMLObject", e);

            return null;
        }

        // Unmarshall
        log.trace("Unmarshalling and caching metdata DOM");
        // The unmarshaller is looked up by the root element's name in the global OpenSAML
        // registry, which must already be initialized; an unregistered element raises
        // UnmarshallingException.
        Unmarshaller unmarshaller = Configuration.getUnmarshallerFactory().getUnmarshaller(mdDocument.getDocumentElement());
        if (unmarshaller == null) {
            String msg = "No unmarshaller registered for document element " + XMLHelper.getNodeQName(mdDocument.getDocumentElement());
            log.error(msg);
            throw new UnmarshallingException(msg);
        }
        return unmarshaller.unmarshall(mdDocument.getDocumentElement());
    }

    protected String convertXMLObjectToString(XMLObject xml) throws MarshallingException {
        Marshaller marshaller = Configuration.getMarshallerFactory().getMarshaller(xml);
        if (marshaller == null) {
            String msg = "No marshaller registered for XML object " + XMLHelper.getNodeQName(xml.getDOM());
            log.error(msg);
            throw new MarshallingException(msg);
        }

        // Marshalling builds the DOM for the object, which is then serialized to a string.
        Element element = marshaller.marshall(xml);
        return XMLHelper.nodeToString(element);
    }

    /**
     * These setters let the DAO and parser pool be replaced after construction.
     */
    public void setSamlMessageStorageDao(SamlMessageStorageDao samlMessageStoreDao) {
        this.samlMessageStoreDao = samlMessageStoreDao;
    }

    public void setParserPool(ParserPool parser) {
        this.parserPool = parser;
    }

}
