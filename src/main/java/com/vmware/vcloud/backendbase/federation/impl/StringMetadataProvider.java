/*
 * Turns SAML 2 metadata text into an OpenSAML XMLObject lazily: getMetadata() parses on first use
 * through doInitialization(), which stores the result that doGetMetadata() later hands back.
 */
package com.vmware.vcloud.backendbase.federation.impl;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.opensaml.saml2.metadata.EntitiesDescriptor;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.provider.AbstractMetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.io.UnmarshallingException;
import org.opensaml.xml.parse.ParserPool;

/**
 * Metadata provider over SAML 2 metadata held in a string. The text is parsed on the first
 * getMetadata() call, so no initialize() call is needed; text that is not well-formed SAML 2
 * metadata (an EntityDescriptor or EntitiesDescriptor) gives a MetadataProviderException.
 * Needs a bootstrapped OpenSAML configuration for unmarshalling.
 */
public class StringMetadataProvider extends AbstractMetadataProvider {
    private final String metadataText;
    /**
     * Null until a parse succeeds; written only by doInitialization().
     */
    private XMLObject metadata;

    public StringMetadataProvider(String metadataText, ParserPool parserPool) {
        this.metadataText = metadataText;
        setParserPool(parserPool);
    }

    @Override
    public XMLObject getMetadata() throws MetadataProviderException {
        if (!isInitialized()) {
            // Parsed here rather than through initialize(), which logs every failure as an error:
            // bad text is an expected input of a trial parse.
            doInitialization();
            // Marked initialized only after a successful parse; a failed parse throws before this,
            // so the next getMetadata() call parses and fails again.
            setInitialized(true);
        }
        // The base class returns the stored object through doGetMetadata().
        return super.getMetadata();
    }

    @Override
    protected synchronized void doInitialization() throws MetadataProviderException {
        if (metadataText == null) {
            throw new MetadataProviderException("No metadata text.");
        }
        XMLObject parsed;
        try {
            // The text is encoded as UTF-8 bytes for the unmarshaller, whatever the platform's
            // default charset.
            parsed = unmarshallMetadata(new ByteArrayInputStream(metadataText.getBytes(StandardCharsets.UTF_8)));
        } catch (UnmarshallingException e) {
            throw new MetadataProviderException("Unparsable metadata.", e);
        }
        // Well-formed XML of another SAML type, such as an AuthnRequest, unmarshals fine but is
        // rejected here.
        if (!(parsed instanceof EntityDescriptor) && !(parsed instanceof EntitiesDescriptor)) {
            throw new MetadataProviderException("The text is not SAML 2 metadata.");
        }
        metadata = parsed;
    }

    @Override
    protected XMLObject doGetMetadata() throws MetadataProviderException {
        // Returns what the last successful parse stored.
        return metadata;
    }
}
