/*
 * Turns an exception chain into the error text and HTTP status shown to a caller, hiding internal
 * detail from non-admin users. getFilteredMessage walks the throwable recursively through
 * buildFilteredMessage, which appends each displayable message with a separator. When a cause was
 * withheld, it appends a contact-admin note, and the result is prefixed with the current request
 * id if one exists. getFilteredHttpErrorCode applies matching visibility rules to pick a status
 * code and falls back to 500. Admin status comes from the session's authorized operations, and the
 * request id from the "requestIdManager" bean.
 */
package com.vmware.vcloud.backendbase.backend.exception;

import com.vmware.ssdc.backendbase.security.Operation;
import com.vmware.ssdc.backendbase.security.OperationSet;
import com.vmware.ssdc.backendbase.services.BeanProvider;
import com.vmware.ssdc.backendbase.services.OperationsManager;
import com.vmware.ssdc.library.exceptions.MultipleLMException;
import com.vmware.ssdc.util.CoreLocalizationUtils;
import com.vmware.ssdc.util.ExceptionCategory;
import com.vmware.ssdc.util.LMException;
import com.vmware.ssdc.util.MessageNode;
import com.vmware.vcloud.api.presentation.service.BadRequestException;
import com.vmware.vcloud.api.presentation.service.InternalServerErrorException;
import com.vmware.vcloud.api.presentation.service.MessageId;
import com.vmware.vcloud.api.presentation.service.PresentationException;
import com.vmware.vcloud.api.presentation.service.VcdAsVcExtensionException;
import com.vmware.vcloud.common.validation.VCloudValidationException;
import com.vmware.vcloud.logging.RequestIdManager;

import java.util.Collections;
import java.util.Locale;

public final class ExceptionFilterUtil {
    
    private static final String ERROR_MESSAGE_FORMAT_STRING = "[ %s ] %s";
    
    private ExceptionFilterUtil() {

    }
    
    /**
     * A user counts as admin when the operation set authorized in the current session allows
     * SYS_ADMIN_ONLY.
     */
    private static boolean isAdmin() {
        BeanProvider.getInstance();        
        OperationsManager opsMgr = BeanProvider.getOperationsManager();        
        OperationSet opsSet = opsMgr.getAuthorizedInSession();
        return opsSet.isOperationAllowed(Operation.SYS_ADMIN_ONLY);
    }        
    
    /**
     * Build filtered message from exception for user and locale.
     * @param t  Throwable
     * @param locale user locale
     * @return  filtered message
     */
    public static String getFilteredMessage(Throwable t, Locale locale) {
        return getFilteredMessage(t, isAdmin(), locale);
    }
    
    /**
     * Build filtered message from exception for user type and locale.
     * @param t  Throwable
     * @param isAdmin is the user type admin
     * @param locale user locale
     * @return  filtered message
     */
    public static String getFilteredMessage(Throwable t, boolean isAdmin, Locale locale) {
        String filteredMessage = buildFilteredMessage(new StringBuilder(), t, locale, isAdmin).toString();

        String requestId = getRequestId();

        // When nothing displayable was collected, admins see the exception's class string, for
        // example "[ abc ] class java.lang.NullPointerException" for request id "abc". Non-admins
        // get the contact-admin text, which already carries the request id.
        if (filteredMessage.trim().isEmpty()) {
            if (isAdmin) {
                return getFormattedMessage(t.getClass().toString(), requestId);
            } 
            
            return getLocalizedContactAdminMessage(locale);
        }
        
        return getFormattedMessage(filteredMessage, requestId);
    }
    
    private static StringBuilder buildFilteredMessage(StringBuilder builder, Throwable t, 
        Locale locale, boolean isAdmin) {
        // followCause means the direct cause and any multi-exceptions are visited.
        // selectivelyFollowCause also limits non-admins to children that are validation exceptions
        // or 4xx presentation exceptions.
        boolean followCause = false;
        boolean selectivelyFollowCause = false;
        String throwableMessage = null;
        LMException lmException = null;
        
        // This check comes before the other branches, so a BadRequestException always shows its
        // own message and has its causes followed without selectivity.
        if (t instanceof BadRequestException) {                                           
            throwableMessage = t.getLocalizedMessage();
            followCause = true;
        } else if (t instanceof PresentationException && !(t instanceof InternalServerErrorException)            
            && !(t instanceof VcdAsVcExtensionException)) {      
            // Other presentation exceptions show their own message only.
            throwableMessage = t.getLocalizedMessage();                        
        } else if (t instanceof LMException) { 
            lmException = (LMException) t;
            Throwable lmExceptionCause = lmException.getCause();
            
            // Admins, and anyone viewing a USER_VISIBLE exception, see the exception's own
            // localized text (the admin variant when isAdmin is true), and every child is
            // followed.
            if (isAdmin || lmException.getExceptionCategory() == ExceptionCategory.USER_VISIBLE) {
                throwableMessage = lmException.getLocalizedMessage(isAdmin);                
                followCause = true;
            } else if (lmException instanceof MultipleLMException) {
                // Case where this is the only multi-exception
                throwableMessage = lmException.getLocalizedMessage();
                // A hidden MultipleLMException shows its generic localized text and lets only
                // displayable children through for non-admins.
                followCause = true;
                selectivelyFollowCause = true;
            } else if (!lmException.getMultiExceptions().isEmpty()) {
                // Case where multi-exceptions exist within this exception
                MultipleLMException multipleLMException = new MultipleLMException(Collections.emptyList());
                
                // An empty MultipleLMException is built only to obtain its generic localized text.
                // The nested multi-exceptions are then visited under selective rules.
                throwableMessage = multipleLMException.getLocalizedMessage();
                followCause = true;
                selectivelyFollowCause = true;                
            } else if (isLMExceptionCauseUserDisplayable(lmExceptionCause)) {
                // A hidden LMException with no multi-exceptions adds no text of its own. Its
                // displayable direct cause is still shown.
                followCause = true;
                selectivelyFollowCause = true;
            }                     
        } else if (t instanceof VCloudValidationException) {
            throwableMessage = t.getLocalizedMessage();
        } else if (isAdmin) {
            // For any other throwable type, only admins see its message and causes. Non-admins get
            // nothing from it, and the empty result later becomes the contact-admin text.
            throwableMessage = t.getLocalizedMessage();
            followCause = true;
        }
        
        appendMessage(builder, throwableMessage);
        
        boolean causesSkipped = false;
        
        if (followCause) {
            if (t.getCause() != null) {
                // A child rejected by the selective filter sets causesSkipped. The contact-admin
                // note is then appended once, after all children.
                boolean causeSkipped = 
                    !buildSelectivelyFilteredMessage(builder,
                        t.getCause(), locale, isAdmin, selectivelyFollowCause);
                
                causesSkipped = causesSkipped || causeSkipped;
            }
            
            if (lmException != null) {
                // Multi-exceptions are visited after the direct cause, in list order, each under
                // the same selectivity as the parent.
                for (Throwable subexception : lmException.getMultiExceptions()) {
                    boolean causeSkipped = 
                        !buildSelectivelyFilteredMessage(builder,
                            subexception, locale, isAdmin, selectivelyFollowCause);
                    
                    causesSkipped = causesSkipped || causeSkipped;
                }
            }
        }
        
        if (causesSkipped) {
            appendMessage(builder, getLocalizedContactAdminMessage(locale));            
        }
        
        return builder;        
    }

    private static void appendMessage(StringBuilder builder, String throwableMessage) {
        // Null or blank messages are dropped without adding a separator.
        if (throwableMessage == null || throwableMessage.trim().isEmpty()) {
            return;
        }
        
        // Every message after the first is preceded by MessageNode.FLEX_LINE_SEPARATOR and " - ".
        // For example, "A" followed by "B" yields "A", then the separator, then " - B".
        if (builder.length() != 0) {
            builder.append(MessageNode.FLEX_LINE_SEPARATOR);
            builder.append(" - ");
        }
        
        builder.append(throwableMessage);
    }
    
    private static boolean buildSelectivelyFilteredMessage(StringBuilder builder, Throwable t, 
        Locale locale, boolean isAdmin, boolean selectivelyFollowCause) {
        // Returns false only for a non-admin under selective following when the child is not
        // displayable. An accepted child is processed with the full rules of buildFilteredMessage,
        // so its own causes are filtered again.
        if (isAdmin || !selectivelyFollowCause || isLMExceptionCauseUserDisplayable(t)) {
            buildFilteredMessage(builder, t, locale, isAdmin);
            return true;
        } else {
            return false;
        }
    }
    
    private static boolean isLMExceptionCauseUserDisplayable(Throwable lmExceptionCause) {
        if (lmExceptionCause instanceof VCloudValidationException) { 
            return true;
        } else if (lmExceptionCause instanceof PresentationException) {
            return isPresentationExceptionUserDisplayable(((PresentationException) lmExceptionCause));
        } else {
            return false;
        }
    }

    private static boolean isPresentationExceptionUserDisplayable(PresentationException presentationException) {
        int majorErrorCode = presentationException.getMajorErrorCode();
        // Only major codes from 400 to 499 count as displayable. For example, 404 passes, while
        // 399 and 500 do not.
        return majorErrorCode >= 400 && majorErrorCode < 500;            
    }    
    
    /**
     * Get the HTTP error code for any exception.
     * Original HTTP error code returned only for admins or user visible exceptions, 500 otherwise.
     * 
     * @param t exception
     * @param isAdmin is admin
     * @return error code
     */
    public static int getFilteredHttpErrorCode(Throwable t, boolean isAdmin) {
        if (t instanceof BadRequestException) {
            return ((BadRequestException) t).getMajorErrorCode();
        }
        
        // A displayable 4xx presentation exception wrapped directly by a single-cause LMException
        // supplies its code to every user, before the admin check.
        PresentationException pe = useWrappedPresentationExceptionErrorCodes(t);
        if (pe != null) {
            return pe.getMajorErrorCode();
        }
        
        // Admins get the exception's own code for presentation and LM exceptions. Non-admins get a
        // code only from a USER_VISIBLE LMException. Every other case falls through to 500.
        if (isAdmin) {
            if (t instanceof PresentationException) {
                return ((PresentationException) t).getMajorErrorCode();
            } else if (t instanceof LMException) {
                LMException lmException = (LMException) t;
                return lmException.getHttpErrorCode();
            }
        } else {            
            if (t instanceof LMException) {
                LMException lme = (LMException) t;
                if (lme.getExceptionCategory() == ExceptionCategory.USER_VISIBLE) {  
                    return lme.getHttpErrorCode();
                } 
            }
        }
        
        return 500;
    }
    
    /**
     * Returns the user displayable presentation exception that is the cause of an LMException
     * without multi-exceptions.
     * @param t exception
     * @return pe or null
     */
    public static PresentationException useWrappedPresentationExceptionErrorCodes(Throwable t) {
        if (t instanceof LMException && !(t instanceof MultipleLMException)) {
            LMException lmException = (LMException) t;            
            Throwable lmExceptionCause = lmException.getCause();
            
            // Only a plain LMException with no multi-exceptions qualifies, and its direct cause
            // must be a presentation exception.
            if (lmException.getMultiExceptions().isEmpty() && lmExceptionCause != null 
                && lmExceptionCause instanceof PresentationException) {
                PresentationException presentationExceptionCause = (PresentationException) lmExceptionCause;
                if (isPresentationExceptionUserDisplayable(presentationExceptionCause)) {
                    return presentationExceptionCause;
                }
            }
        }
        
        return null;
    }
    
    /**
     * Get the localized contact admin message.
     * @param locale user locale
     * @return localized contact admin string
     */
    public static String getLocalizedContactAdminMessage(Locale locale) {
        String requestId = getRequestId();
        
        // The CONTACT_ADMIN text is looked up in the given locale and then prefixed with the
        // request id like any other filtered message.
        String message = CoreLocalizationUtils.getLocalizedMessage(locale, MessageId.class,
            MessageId.CONTACT_ADMIN.toString());
        
        return getFormattedMessage(message, requestId);
    }

    private static String getRequestId() {
        RequestIdManager requestIdManager = BeanProvider.getBean("requestIdManager", 
            RequestIdManager.class);
        return requestIdManager.getRequestId();
    }

    private static String getFormattedMessage(String message, String requestId) {
        // An empty request id leaves the message unchanged. Otherwise the result is "[ id ]
        // message", for example "[ abc ] Contact your administrator." when the id is "abc".
        if (requestId.isEmpty()) {
            return message;
        }
        return String.format(ERROR_MESSAGE_FORMAT_STRING, requestId, message);
    }
}
