/*
 * Wraps each intercepted presentation-layer call with diagnostics. Before the call, before() gets
 * a per-method DiagnosticsLogger, raises the total and current invocation counters, starts an
 * execution-time stop watch and publishes the logger in a fresh CallContext. After the call,
 * successful or not, after() stops the watch, lowers the current counter, counts failures and
 * clears the CallContext. The DiagnosticsContext returned by before carries the watch and logger
 * over to after.
 */
package com.vmware.ssdc.backendbase.annotation;

import com.vmware.vcloud.common.diagnostics.ComponentType;
import com.vmware.vcloud.common.diagnostics.DiagnosticsLogger;
import com.vmware.vcloud.common.diagnostics.DiagnosticsLoggerFactory;
import com.vmware.vcloud.context.CallContext;
import com.vmware.vcloud.context.CallContextHolder;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import org.apache.commons.lang.time.StopWatch;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.annotation.Aspect;

@Aspect
public class PresentationApiDiagnosticsInterceptor {

    /**
     * Caps the number of executionTime samples kept for each method.
     */
    private static final int MAX_SAMPLES = 100;

    private static final Logger logger = LoggerHelper.getLogger(PresentationApiDiagnosticsInterceptor.class.getName());

    private static class DiagnosticsContext {
        public StopWatch stopWatch;
        public DiagnosticsLogger diagnostics;
    }

    /**
     * succeeded becomes true only after proceed returns, so an exception from the target leaves it
     * false and after records a failure. The finally block lowers currentInvocations and clears
     * the CallContext on both paths.
     */
    public Object aroundSecurePresentationLayerMethod(ProceedingJoinPoint joinPoint) throws Throwable {
        DiagnosticsContext diagContext = null;

        boolean succeeded = false;
        String methodName = getMethod(joinPoint);
        logger.trace("begin method {0} in PresentationApiDiagnosticsInterceptor", methodName);
        try {
            diagContext = before(joinPoint);
            Object retval = joinPoint.proceed();
            succeeded = true;
            return retval;
        } finally {
            after(joinPoint, diagContext, !succeeded);
            logger.trace("end method {0} in PresentationApiDiagnosticsInterceptor", methodName);
        }
    }

    private String getMethod(JoinPoint joinPoint) {
        Signature signature = joinPoint.getSignature();
        // The diagnostics key is the declaring type's simple name plus the method name, for
        // example "Service.run". Overloads of one method therefore share a single logger and its
        // counters.
        return signature.getDeclaringType().getSimpleName() + "." + signature.getName();
    }

    private DiagnosticsContext before(JoinPoint joinPoint) {
        DiagnosticsContext context = new DiagnosticsContext();

        String methodName = getMethod(joinPoint);

        DiagnosticsLogger diagnostics = DiagnosticsLoggerFactory.getInstance().getLogger(ComponentType.PRESENTATION_API_METHODS, methodName);
        context.diagnostics = diagnostics;

        // currentInvocations counts calls still in flight; after() decrements it for each call
        // that got this far.
        diagnostics.increment("totalInvocations");
        diagnostics.increment("currentInvocations");
        diagnostics.setMaxSamples("executionTime", MAX_SAMPLES);
        context.stopWatch = diagnostics.createStopWatch("executionTime", "");
        context.stopWatch.start();

        // Put our diagnostics logger in the CallContext so that it can be used by classes that don't
        // have access to our diagnostics logger.
        CallContext callContext = new CallContext(methodName);
        callContext.put("diagnostics", context.diagnostics);
        // Classes without a reference to this logger can read it from the CallContext under
        // "diagnostics" for the duration of the call.
        CallContextHolder.setCallContext(callContext);

        return context;
    }

    private void after(JoinPoint joinPoint, DiagnosticsContext context, boolean failed) {
        assert null != context;

        context.stopWatch.stop();
        // Stopping the watch records this call's execution time.
        context.stopWatch = null;
        context.diagnostics.decrement("currentInvocations");
        if (failed) {
            context.diagnostics.increment("totalFailed");
        }

        CallContextHolder.clear();
    }

}
