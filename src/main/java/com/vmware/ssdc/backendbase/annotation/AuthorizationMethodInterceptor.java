/*
 * Authorizes each intercepted call before the target method runs.
 * beforeSecurePresentationLayerMethod hands the join point to runAuthorization. That method reads
 * the current security context from StateManager and lets the system user through at once.
 * Otherwise it reads the Secure annotation from the target's runtime class and checks the access
 * level first. After that, at most one further check runs, chosen in this order: a named boolean
 * method on the target, per-argument entity checks, or a session-wide operation check through
 * OperationsManager. Session-expired, denied and not-authenticated exceptions pass through
 * unchanged; any other failure is logged and becomes OperationDeniedException.
 */
package com.vmware.ssdc.backendbase.annotation;

import com.vmware.ssdc.backendbase.StateManager;
import com.vmware.ssdc.backendbase.interfaces.Constants;
import com.vmware.ssdc.backendbase.interfaces.ObjectType;
import com.vmware.ssdc.backendbase.interfaces.SecurityContext;
import com.vmware.ssdc.backendbase.interfaces.UserSession;
import com.vmware.ssdc.backendbase.security.Operation;
import com.vmware.ssdc.backendbase.security.SecurityContextHolder;
import com.vmware.ssdc.backendbase.services.OperationsManager;
import com.vmware.ssdc.util.Sets;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.entity.common.EntitySpec;
import com.vmware.vcloud.api.presentation.entity.security.NotAuthenticatedException;
import com.vmware.vcloud.api.presentation.entity.security.OperationDeniedException;
import com.vmware.vcloud.api.presentation.entity.security.SessionExpiredException;
import com.vmware.vcloud.backendbase.annotation.security.Secure;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.util.ReflectionUtils;

/**
 * Provides authorization services around method invocations annotated with
 * {@link Secure}.  Checks the annotation and takes any necessary authorization
 * action before the method runs.
 */
@Aspect
public class AuthorizationMethodInterceptor {

    private final Logger logger = LoggerHelper.getLogger(AuthorizationMethodInterceptor.class.getName());

    /**
     * Must be injected before any call is intercepted; used by both the per-entity check and the
     * session-wide check.
     */
    private OperationsManager operationsManager;

    @Required
    public void setOperationsManager(OperationsManager operationsManager) {
        this.operationsManager = operationsManager;
    }

    /**
     * Advice entry point: logs the full signature at trace level and delegates. runAuthorization
     * declares no checked exceptions, so every failure reaches the caller as an unchecked
     * exception.
     */
    public void beforeSecurePresentationLayerMethod(JoinPoint joinPoint) throws Exception {
        logger.trace("Authorizing method: {0}", joinPoint.getSignature().toLongString());
        runAuthorization(joinPoint);
    }


    private void runAuthorization(JoinPoint joinPoint) {
        try {
            SecurityContext currentSecurityContext = StateManager.Instance().getSecurityContext();

            //if sys user, authorization will always pass by design.
            if (isSysUser(currentSecurityContext)) {
                return;
            }

            //get the annotation off the target method for the given joinPoint
            Secure secureAnnotation = getSecureAnnotationFromJoinPoint(joinPoint);

            //check the access level of @Secure; if AUTHENTICATED, ensure that the current security context is from a user who is logged in.  If not, throw NotAuthenticatedException and quit.
            boolean authorized = false;
            // Levels other than ANONYMOUS and AUTHENTICATED leave authorized false and end in
            // NotAuthenticatedException. If the method carries no Secure annotation, this call
            // throws NullPointerException, which the generic catch below turns into
            // OperationDeniedException.
            switch (secureAnnotation.level()) {
                case ANONYMOUS :
                    authorized = true;
                    break;
                case AUTHENTICATED :
                    authorized = isAuthenticated(currentSecurityContext);
                    break;
                default : break;
            }

            if (!authorized) {
                logger.trace("Access level check did not succeed");
                throw new NotAuthenticatedException();
            }

            //run either any custom methods defined for this operation
            if (StringUtils.isNotEmpty(secureAnnotation.customMethod())) {
                logger.trace("calling method " + secureAnnotation.customMethod());
                invokeMethod(secureAnnotation.customMethod(), joinPoint);
            }
            //or check operations against the entity parameters
            else if(secureAnnotation.checkParameters()) {
                checkParameters(secureAnnotation, joinPoint);
            }
            //or run operations against current context
            else if (secureAnnotation.value().length > 0) {
                Set<Operation> requiredOps = Sets.asSet(secureAnnotation.value());
                logger.trace("checking operations " + requiredOps);
                checkOperationsForCurrentUser(requiredOps);
            }
            return;
        }
        catch (SessionExpiredException|OperationDeniedException|NotAuthenticatedException ex) {
            //rethrow well known exceptions as they are
            throw ex;
        }
        catch (Exception ex) {
            // Anything else, such as a missing custom method or a reflection failure, is logged
            // and reported to the caller only as a denial.
            logger.error(ex, "Error in authorization.");
            throw new OperationDeniedException();
        }
    }

    /**
     * An expired session throws SessionExpiredException instead of returning false, so the caller
     * sees expiry rather than a plain not-authenticated error. A missing session is not treated as
     * expired. A null or anonymous context returns false.
     */
    private boolean isAuthenticated(SecurityContext securityContext) {
        //throw SessionExpiredException if the session has expired
        UserSession session = SecurityContextHolder.getSession();
        if (null != session && session.isExpired()) {
            throw new SessionExpiredException();
        }
        return securityContext != null && !securityContext.isAnonymous();
    }

    /**
     * True only for a non-null, non-anonymous context whose user id equals Constants.SYS_USER_ID;
     * runAuthorization then skips every other check.
     */
    private boolean isSysUser(SecurityContext securityContext) {
        return securityContext != null &&
                !securityContext.isAnonymous() &&
                Constants.SYS_USER_ID.equals(securityContext.getUserId());
    }

    /**
     * Arguments are checked one by one in order. An EntityRef is checked directly, an EntitySpec
     * through its getSelf() reference, and any other argument is ignored. For example, arguments
     * (EntityRef, String) give one check, and a method with no entity arguments passes without any
     * check.
     */
    private void checkParameters(Secure annotation, JoinPoint joinPoint) throws Exception {
        Set<Operation> operationsToCheck = new HashSet<>(Arrays.asList(annotation.value()));

        for(Object object : joinPoint.getArgs()) {
            if(object instanceof EntityRef) {
                EntityRef entityRef = (EntityRef) object;
                checkEntityRef(operationsToCheck, entityRef);
            }
            else if (object instanceof EntitySpec) {
                EntitySpec entitySpec = (EntitySpec)object;
                checkEntityRef(operationsToCheck, entitySpec.getSelf());
            }
        }
    }

    /**
     * Keeps only the annotation operations that apply to this entity's object type. For example,
     * with operations for two different types and a reference of the first type, only the first
     * type's operations go to validateAuthorizedForEntity.
     */
    private void checkEntityRef(Set<Operation> annotationOps, EntityRef entityRef) {
        Set<Operation> requiredOps = new HashSet<>();
        ObjectType type = ObjectType.getEnum(entityRef.getType());
        for(Operation op : annotationOps) {
            if (op.operatesOnObjectType(type)) {
                requiredOps.add(op);
            }
        }
        operationsManager.validateAuthorizedForEntity(entityRef, requiredOps);
    }

    /**
     * The custom method is looked up on the target's runtime class with the same parameter types
     * as the intercepted method. It is then called with the same arguments, so it can inspect
     * exactly what the secured call received.
     */
    private void invokeMethod(String customMethodName, JoinPoint joinPoint) throws Exception {
        Class<?>[] parameterTypes = ((MethodSignature) joinPoint.getSignature()).getParameterTypes();
        Class<?> targetClass = joinPoint.getTarget().getClass();
        Method method = ReflectionUtils.findMethod(targetClass, customMethodName, parameterTypes);

        //throw an exception if the method doesn't exist.
        if (null == method) {
            throw new RuntimeException("Method " + customMethodName + " does not exist.");
        }

        //throw an exception if the method does not return a boolean
        Class<?> returnType = method.getReturnType();
        if((returnType != boolean.class) && (returnType != Boolean.class)) {
            throw new RuntimeException("Incorrect return type: " +  targetClass.getName() + "." + method.getName() + "() must return a boolean.");
        }

        Boolean isAuthorized = false;
        try {
            // A null result from a Boolean-returning method fails when it is unboxed below;
            // runAuthorization then reports it as OperationDeniedException.
            isAuthorized = (Boolean) method.invoke(joinPoint.getTarget(), joinPoint.getArgs());
        }
        catch(InvocationTargetException ex) {
            // A denial thrown by the custom method is unwrapped and rethrown with its own details.
            // Any other thrown cause is logged and replaced by a plain denial.
            if(ex.getCause() instanceof OperationDeniedException) {
                throw (OperationDeniedException)ex.getCause();
            }
            logger.warn(ex.getTargetException(), "Custom Method: {0}.{1} failed with exception", targetClass.getName(), method.getName());
            throw new OperationDeniedException();
        }

        if(!isAuthorized) {
            logger.debug("Custom Method: {0}.{1} returned false", targetClass.getName(), method.getName());
            throw new OperationDeniedException();
        }
    }

    /**
     * Class.getMethod finds only public methods, including inherited ones. A non-public target
     * method therefore raises NoSuchMethodException, which becomes a denial. Method annotations
     * are not inherited, so a Secure annotation declared only on an interface method is not seen
     * here.
     */
    private Secure getSecureAnnotationFromJoinPoint(JoinPoint joinPoint) throws NoSuchMethodException {
        Class<?>[] parameterTypes = ((MethodSignature) joinPoint.getSignature()).getParameterTypes();
        Class<?> targetClass = joinPoint.getTarget().getClass();
        Method method = targetClass.getMethod(joinPoint.getSignature().getName(), parameterTypes);
        return method.getAnnotation(Secure.class);
    }

    /**
     * Checks the operations against the current session, not against any particular entity.
     */
    private void checkOperationsForCurrentUser(Set<Operation> requiredOps) throws OperationDeniedException {
        operationsManager.validateAuthorizedInSession(requiredOps);
    }
}
