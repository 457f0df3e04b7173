/*
 * Wraps any throwable as a PresentationException whose text is computed on each request by
 * ExceptionFilterUtil. The visible text therefore depends on the admin rights of the session
 * active when it is read and on the exception's locale. convertException picks a constructor by
 * type. A presentation exception contributes its major code, message id and arguments; an
 * LMException contributes its HTTP code; anything else gets 500.
 */
package com.vmware.vcloud.backendbase.backend.exception;

import com.vmware.ssdc.util.LMException;
import com.vmware.vcloud.api.presentation.service.PresentationException;

import java.util.Locale;

/**
 * A PresentationException that allows creating filtered exception text dynamically.
 * @see ExceptionFilterUtil
 */
public class FilteredMessageException extends PresentationException {

    private static final long serialVersionUID = 1L;

    private final Throwable sourceException;

    /**
     * Wraps a Throwable in a FilteredMessageException.
     * @param throwable  exception to wrap
     * @return  FilteredMessageException
     */
    public static PresentationException convertException(Throwable throwable) {
        if (throwable instanceof PresentationException) {
            return new FilteredMessageException((PresentationException) throwable);
        } else if (throwable instanceof LMException) {
            return new FilteredMessageException((LMException) throwable);
        }

        return new FilteredMessageException(throwable);
    }

    private FilteredMessageException(PresentationException sourceException) {
        // The source's major code, message id, arguments and locale are carried over, and the
        // source itself is kept for filtering.
        super(sourceException.getMajorErrorCode(), null, sourceException.getMessageId(),
            sourceException.getMessageArguments());

        this.sourceException = sourceException;
        setLocale(sourceException.getLocale());
    }

    private FilteredMessageException(LMException lmException) {
        super(lmException.getHttpErrorCode(), null, null);
        sourceException = lmException;

    }

    private FilteredMessageException(Throwable t) {
        super(500, null, null);
        sourceException = t;
    }

    @Override
    public String getMessage() {
        // getMessage returns the same filtered text as getLocalizedMessage, so printing or logging
        // this exception also runs the session admin lookup.
        return getLocalizedMessage();
    }

    @Override
    public String getLocalizedMessage() {
        Locale locale = getLocale();
        // Filtering uses this exception's locale. The admin check happens at call time, not at
        // construction.
        return ExceptionFilterUtil.getFilteredMessage(sourceException, locale);
    }
}
