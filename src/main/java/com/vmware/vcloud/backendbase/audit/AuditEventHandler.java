package com.vmware.vcloud.backendbase.audit;

import com.vmware.ssdc.backendbase.dao.OrganizationDao;
import com.vmware.ssdc.backendbase.interfaces.Constants;
import com.vmware.ssdc.backendbase.interfaces.IOrganization;
import com.vmware.ssdc.backendbase.util.ExternalLocalizationUtils;
import com.vmware.ssdc.util.CoreLocalizationUtils;
import com.vmware.ssdc.util.LocaleManagerService;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.entity.common.ExternalObjectEntityRef;
import com.vmware.vcloud.api.presentation.service.LocalizationService;
import com.vmware.vcloud.backendbase.audit.dao.AuditEventDao;
import com.vmware.vcloud.common.cell.CellManager;
import com.vmware.vcloud.common.event.Event;
import com.vmware.vcloud.common.event.EventHandler;
import com.vmware.vcloud.common.event.EventHandlerException;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.event.AuditEvent;
import com.vmware.vcloud.common.persist.Conversation;
import com.vmware.vcloud.common.persist.ConversationFactory;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;
import com.vmware.vcloud.product.ProductInfo;

import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Required;

/**
 * An audit event handler.  It persists events into a relation
 * database.
 */
public class AuditEventHandler implements EventHandler {

    /**
     * Appended to the success template when a failed internal event has no "FAILED."-prefixed
     * template of its own.
     */
    private static final String ATTEMPT_SUFFIX = " attempt";
    /**
     * Failed events look up their template under this prefix plus the event type. For example, a
     * failed event of type T uses the key "FAILED.T".
     */
    private static final String FAILED_MESSAGE_KEY_PREFIX = "FAILED.";
    /**
     * This bundle key is the last resort for external events, used when neither a template nor
     * "event.fullType" yields text. ResourceBundle.getString throws MissingResourceException if
     * the key is absent.
     */
    private static final String CUSTOM_EVENT_DEFAULT_TEMPLATE_KEY = "CUSTOM_EVENT";

    private static final Logger log = LoggerHelper.getLogger(AuditEventHandler.class.getName());

    // our backing DAO
    private final AuditEventDao auditEventDao;

    // the object DAO (which we need to obtain the org name if it is not directly available)
    private final OrganizationDao orgDao;

    private static final String BUNDLE_NAME = "com.vmware.vcloud.backendbase.audit.AuditEventDescriptions";

    // the description bundle
    private final ResourceBundle descriptionBundle;

    // cell manager reference
    private final CellManager cellManager;

    // Localization service
    private LocalizationService localizationService;

    /**
     * @param newLocalizationService the localizationService to set
     */
    @Required
    public void setLocalizationService(LocalizationService newLocalizationService) {
        localizationService = newLocalizationService;
    }

    /**
     * Construct the thing
     *
     * @param auditEventDao   the thing which will persist audit events
     * @param orgDao          the thing we fetch org's from
     * @param newCellManager  source of product info information
     */
    public AuditEventHandler(
        AuditEventDao auditEventDao,
        OrganizationDao orgDao,
        CellManager newCellManager) {

        // All three collaborators are required. A null argument fails fast with a
        // NullPointerException naming the argument.
        if (auditEventDao == null) {
            throw new NullPointerException("auditEventDao");
        }
        if (orgDao == null) {
            throw new NullPointerException("orgDao");
        }
        if (newCellManager == null) {
            throw new NullPointerException("cellManager");
        }

        cellManager = newCellManager;
        this.auditEventDao = auditEventDao;
        this.orgDao = orgDao;

        // The bundle is loaded once, in the provider locale. Internal descriptions therefore use
        // that locale, while external ones use the JVM default locale.
        descriptionBundle = CoreLocalizationUtils.loadResourceBundle(
            CoreLocalizationUtils.getDefaultLoader(),
            BUNDLE_NAME,
            LocaleManagerService.getDefaultLocaleManager().getProviderLocale());
    }

    @Override
    public void handleEvent(Event event) throws EventHandlerException {
        // The record is fully built and defaulted before any transaction opens. A failure in
        // lookup, formatting or JSON serialization therefore never touches the DAO.
        AuditEvent auditEvent = createAuditEvent(event);
        validateAuditEvent(auditEvent);

        Conversation conversation = ConversationFactory.getConversation();
        conversation.beginTransaction();
        try {
            auditEventDao.insert(auditEvent);
            conversation.commitTransaction();
        } finally {
            // This runs on every exit. If insert or commit throws, the open transaction is rolled
            // back and the exception still propagates to the caller.
            conversation.rollBackTransactionIfActive();
        }
    }

    /**
     * Validate an audit event: fill in the system org and user when they are missing,
     * and log a warning in that case.
     * @param auditEvent the audit event to validate
     */
    private void validateAuditEvent(AuditEvent auditEvent) {
        // The org is null here only when the event carried no "currentContext.org.id". The system
        // defaults get a null name.
        if (auditEvent.getOrg() == null) {
            auditEvent.setOrg(new EntityRef(Constants.SYS_ORG_ID.toString(),
                                            "com.vmware.vcloud.entity.org",
                                            null));
            log.warn("Event with no org id: {0}", auditEvent);
        }
        if (auditEvent.getUser() == null) {
            auditEvent.setUser(new EntityRef(Constants.SYS_USER_ID.toString(),
                                             "com.vmware.vcloud.entity.user",
                                             null));
            log.warn("Event with no user id: {0}", auditEvent);
        }
    }

    /**
     * Create an AuditEvent based on the provided event
     *
     * @param event the source event
     *
     * @return the AuditEvent
     */
    private AuditEvent createAuditEvent(Event event) throws EventHandlerException {
        AuditEvent auditEvent = new AuditEvent();
        auditEvent.setId(event.getId());
        auditEvent.setType(event.getType());
        auditEvent.setStatus(extractStatus(event));
        auditEvent.setServiceName(event.getServiceName());

        // set "current user"
        EntityRef userRef = event.getEntityRefProperty("currentContext.user.id");
        // The name is copied even when the event has none, so the user ref may carry a null name.
        if (userRef != null) {
            userRef.setName(event.getStringProperty("currentContext.user.name"));
            auditEvent.setUser(userRef);
        }
        // set "logged in user". This may or may not be the same as the current user.
        // For example, Sys Admins may switch user into another org.  Current user in
        // this case will be org admin, while as login user will be sys admin.
        EntityRef loggedUserRef = event.getEntityRefProperty("currentContext.login.user.id");
        if (loggedUserRef != null) {
            // Unlike org and user, the logged user is left null when absent and is not defaulted
            // later.
            auditEvent.setloggedUser(loggedUserRef);
        }

        // Now query the org.  First, we check to see if the currentContext contains an org *entity ref*.
        // If it does not then the org is left unset.  If we find an entity ref, then we check to see if the
        // event contained an org name.  If it did not, then we have to fetch the name from the relation database.
        EntityRef orgRef = event.getEntityRefProperty("currentContext.org.id");
        if (orgRef != null) {
            // This may set a null name if the org cannot be found. The ref is still recorded.
            orgRef.setName(extractOrLookupOrgName(event));
            auditEvent.setOrg(orgRef);
        }

        auditEvent.setEntity(event.getEntity());
        auditEvent.setExternalEntity(event.getExternalEntity());

        // use the product version of this cell
        ProductInfo productInfo = cellManager.getProductInfo();
        auditEvent.setProductVersion(productInfo.getFullVersion());

        auditEvent.setDescription(extractDescription(event));
        // Serialization failures surface as unchecked RuntimeExceptions out of handleEvent.
        auditEvent.setDetails(serializeToJson(event));

        return auditEvent;
    }

    /**
     * Extract the org name from the event.  If this value does not exist then we
     * ask the backend (relational database) to give us the name.
     *
     * @param event the Event
     *
     * @return the organization name
     */
    private String extractOrLookupOrgName(Event event) {
        String orgName = event.getStringProperty("currentContext.org.name");
        // The name from the event wins. The DAO is queried only when the context has no name (the
        // builders default it to ""), and that query runs before handleEvent opens its transaction.
        if (StringUtils.isEmpty(orgName)) {
            // If we do not have it in the context, then we need to look at the table using the org id.
            EntityRef orgId = event.getEntityRefProperty("currentContext.org.id");
            if (orgId != null) {
                IOrganization org = orgDao.findOrgById(BaseObjectId.from(orgId));
                if (org != null) {
                    orgName = org.getName();
                } else {
                    log.warn("No org found with org ID: {0}", orgId);
                }
            } else {
                log.warn("No org ID present in event: {0}", event);
            }
        }

        return orgName;
    }

    /**
     * Extract a description from the given event by looking up a
     * template in a localized message bundle and substituting the
     * event's properties in place of template references.
     *
     * Substitutions will be done using the event property in string form.
     * If the property is an entity ref, then the entity id from that
     * reference will be used.
     *
     * For external event, the LocalizationService will be called to get
     * the localized template.
     *
     * @param event the Event
     *
     * @return the description
     */
    String extractDescription(Event event) {
        String eventType = event.getType();
        String descriptionTemplate = null;
        String description = null;

        if (event.isExternal()) {
            ExternalObjectEntityRef externalOwner = event.getExternalEntity();
            Map<String, String> localizationResources = null;
            if (externalOwner != null) {
                String ownerNameSpace = event.getServiceName();
                // Resources are fetched only for events with an external entity. Otherwise null is
                // passed on to replaceOwnerProperties.
                localizationResources = localizationService.getLocalizationResource(
                    ownerNameSpace, Locale.getDefault().toString());
            }
            // Get the localized template
            descriptionTemplate = getExternalDescriptionTemplate(event);
            description = ExternalLocalizationUtils.replaceOwnerProperties(
                descriptionTemplate, event.getEntity(), event.getExternalEntity(), localizationResources);

            // return event.FULL_TYPE if description is null;
            if (StringUtils.isEmpty(description)) {
                // firstly try to get the original event
                String eventDescription = event.getStringProperty("event.fullType");
                description = eventDescription;
            }

            // when both description and event.originalEventType are empty, set a custom event tag for this audit.
            if (StringUtils.isEmpty(description)) {
                description = descriptionBundle.getString(CUSTOM_EVENT_DEFAULT_TEMPLATE_KEY);
                // This is checked only when assertions are enabled.
                assert (!StringUtils.isEmpty(description));
            }
        } else {
            try {
                // A missing template yields null, and formatDescription then returns null, which
                // leads to the generic text below. MissingResourceException mainly comes from the
                // task entity-name lookup in getPropertyValue.
                descriptionTemplate = getDescriptionTemplate(event);
                description = formatDescription(descriptionTemplate, event);
                if (description != null) {
                    return description;
                }
            } catch (MissingResourceException e) {
                log.error("Missing audit event description for event {0}", eventType);
                // continue the rest of the method
            }

            // Something was missing from the resource bundle
            description = eventType.replaceFirst("com/vmware/vcloud/event/", "");
            String entityName = null;
            String entityId = null;
            if (event.getEntity() != null) {
                entityName = event.getEntity().getName();
                entityId = event.getEntity().getId();
            } else if (event.getExternalEntity() != null) {
                entityName = event.getExternalEntity().getName();
                entityId = event.getExternalEntity().getId();
            }
            if (entityName != null) {
                description = description + " '" + entityName + "'";
            }
            if (entityId != null) {
                description = description + " (" + entityId + ")";
            }
        }
        return description;
    }

    /**
     * This method is called for a given external event,
     * get the description template from the localization service.
     *
     * @param event the event for which the description template is searched
     * @return the description template
     */
    private String getExternalDescriptionTemplate(Event event) {
        assert (event != null);
        boolean success = !Boolean.FALSE.equals(event.getBooleanProperty("currentContext.success"));

        String locale = Locale.getDefault().toString();
        String description = localizationService.getLocalizationTemplate(
            event.getServiceName(), locale, buildKey(event, success));
        // A failed external event falls back to the success template. Unlike the internal path, no
        // ATTEMPT_SUFFIX is added.
        if (StringUtils.isEmpty(description) && !success) {
            String defaultKey = buildKey(event, true);
            description = localizationService.getLocalizationTemplate(event.getServiceName(), locale, defaultKey);
        }
        return description;
    }

    /**
     * This method is called for a given internal event,
     * get the description template from the stored resource bundle.
     *
     * When the event fails (success attribute equals false), the event type is
     * prefixed by the FAILED_MESSAGE_KEY_PREFIX if the bundle file has the dedicated template message.
     * If template is missing for the failed case, the method falls back on the success message
     * followed by the ATTEMPT_SUFFIX.
     *
     * if no audit description template is found, null is returned.
     *
     * @param event the event for which the description template is searched
     * @return the description template
     */
    private String getDescriptionTemplate(Event event) {
        String descriptionTemplate = null;
        boolean success = !Boolean.FALSE.equals(event.getBooleanProperty("currentContext.success"));
        String key = buildKey(event, success);
        // containsKey avoids MissingResourceException here. A successful event with no key returns
        // null, and so does a failed event with neither key.
        if (descriptionBundle.containsKey(key)) {
            descriptionTemplate = descriptionBundle.getString(key);
        } else if (!success && descriptionBundle.containsKey(event.getType())) {
            descriptionTemplate = descriptionBundle.getString(event.getType()) + ATTEMPT_SUFFIX;
        }
        return descriptionTemplate;
    }

    private String buildKey(Event event, boolean success) {
        // For example, type T gives "T" on success and "FAILED.T" on failure.
        String statusPrefix = success ? "" : FAILED_MESSAGE_KEY_PREFIX;
        return statusPrefix + event.getType();
    }

    /**
     * Generate the description based on the template and the event.
     * Replace tokens in message of the form ${property-name} with the value
     * of that property in the event.
     *
     * @param descriptionTemplate the template
     * @param event               the Event
     *
     * @return the description
     */
    String formatDescription(String descriptionTemplate, Event event) {
        // A null template propagates as null, which tells extractDescription to use its generic
        // fallback.
        if (descriptionTemplate == null) {
            return null;
        }
        // Each ${key} is replaced by getPropertyValue(key) and scanning resumes after the closing
        // brace. For example, "Deleted ${entity.name} now" with entity.name "web" gives "Deleted
        // web now".
        StringBuilder result = new StringBuilder();
        int i = 0, length = descriptionTemplate.length(),
            smallest = "${x}".length();    // minimum possible replacement key
        while (i <= length - smallest) {
            char ch = descriptionTemplate.charAt(i++);
            if (ch != '$') {
                result.append(ch);
                continue;
            }
            ch = descriptionTemplate.charAt(i++);
            if (ch != '{') {
                // a lone '$' is kept, and the next character is read again
                result.append('$');
                i--;
                continue;
            }
            // The key runs to the first closing brace, so nested braces are not supported.
            int placeholderEnd = descriptionTemplate.indexOf('}', i);
            if (placeholderEnd == -1) {
                // we have a problem here.  There is an open brace without a corresponding close brace in the template
                // bundle.  We give up and append the rest of the template as it is.
                break;
            }
            String key = descriptionTemplate.substring(i, placeholderEnd);
            String value = getPropertyValue(key, event);
            result.append(value);
            i = placeholderEnd + 1;
        }
        // This copies the characters the scan loop left unread: the final ones, too short to hold
        // a placeholder.
        if (i < length) {
            result.append(descriptionTemplate.substring(i));
        }
        return result.toString();
    }

    /**
     * @param key the name of the property
     * @param event the Event
     * @return the value of the property given "key" field in the event,
     * or "${" + key + "}" if there is no such value.
     */
    String getPropertyValue(String key, Event event) {
        String eventType = event.getType();
        boolean containTaskName = eventType.startsWith("com/vmware/vcloud/event/task/") ||
                                  eventType.startsWith("com/vmware/vcloud/event/blockingtask/");

        // An empty placeholder "${}" becomes an empty string.
        if (key.isEmpty()) {
            return "";
        }
        // A missing property leaves the placeholder visible in the text, so this method never
        // returns null for a non-empty key.
        if (event.getProperty(key) == null) {
            log.warn("Missing value for placeholder ''{0}'' in event: {1}", key, event);
            return "${" + key + "}";
        }

        Object valueObj = event.getProperty(key);
        // Entity references render as their id, not their name.
        if (valueObj instanceof EntityRef) {
            return ((EntityRef) valueObj).getId();
        } else if (valueObj instanceof ExternalObjectEntityRef) {
            return ((ExternalObjectEntityRef) valueObj).getId();
        } else {
            // For task events the entity name is itself a bundle key. If it is absent, getString
            // throws MissingResourceException, which sends extractDescription to its generic text.
            if (containTaskName && key.equals("entity.name")) {
                return descriptionBundle.getString(valueObj.toString());
            } else {
                return valueObj.toString();
            }
        }
    }

    /**
     * Extract the status from the event.
     *
     * @param event the Event
     *
     * @return the status
     */
    private Integer extractStatus(Event event) {
        // retrieve the status
        Boolean success = event.getBooleanProperty("currentContext.success");

        // A missing success flag records UNKNOWN (0) rather than failing.
        if (success == null) {
            return AuditEventStatus.UNKNOWN.getStatusCode();
        } else if (success) {
            return AuditEventStatus.SUCCESS.getStatusCode();
        } else {
            return AuditEventStatus.FAILURE.getStatusCode();
        }
    }

    /**
     * Serialize an Event object to JSON format string.
     *
     * @param event the event object to serialize.
     * @return JSON format string representing the event.
     */
    private String serializeToJson(Event event) {
        // A new mapper is built per event. The whole Event, with all its properties, becomes the
        // stored details.
        ObjectMapper objMapper = new ObjectMapper();
        try {
            return objMapper.writeValueAsString(event);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
