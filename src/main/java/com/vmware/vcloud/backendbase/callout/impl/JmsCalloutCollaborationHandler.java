/*
 * Publishes each change in a collaboration's life to a JMS topic after posting the matching
 * blockingTask event. The four on* callbacks share publish(), which opens a fresh topic connection
 * per call, fills one map message from the collaboration and its task, and closes the connection
 * whatever happens. Both setters must be called before any callback, as jmsService and topicName
 * are read on every publish.
 */
package com.vmware.vcloud.backendbase.callout.impl;

import com.vmware.vcloud.backendbase.backend.event.TaskExtensionEventBuilder;
import com.vmware.vcloud.backendbase.callout.CalloutCollaborationHandler;
import com.vmware.vcloud.backendbase.callout.CalloutCollaborationHandlerException;
import com.vmware.vcloud.common.model.callout.CalloutCollaborationModel;
import com.vmware.vcloud.common.model.tasks.TaskModel;
import com.vmware.vcloud.jms.JmsService;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Session;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

import org.springframework.beans.factory.annotation.Required;

/**
 * Tells an external service about its collaborations over the message bus: each change is
 * recorded as a blockingTask event and published as a map message on the service's topic.
 * <p>
 * The message holds "notification" (ACTIVE, RESUMED, ABORTED or FAILED), "collaborationId" (the
 * id the service passes back to resume, abort or fail the task, or to report progress),
 * "taskId" (the task's job id), "taskName", "endpoint" (the endpoint name), "message" (the text
 * of the release, if any), "timeout" (true when the release came from the timeout policy) and,
 * for an active collaboration, "expirationTime" (milliseconds since the epoch).
 * <p>
 * One handler serves the endpoints mapped to it by name in the callout manager's handler map.
 */
public class JmsCalloutCollaborationHandler implements CalloutCollaborationHandler {

    private static final Logger logger = LoggerHelper.getLogger(JmsCalloutCollaborationHandler.class.getName());

    /**
     * Source of the topic connections; one connection is created per published message.
     */
    private JmsService jmsService;

    /**
     * Name of the topic every notification goes to, whichever endpoint it concerns.
     */
    private String topicName;

    @Required
    public void setJmsService(JmsService jmsService) {
        this.jmsService = jmsService;
    }

    @Required
    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    @Override
    public void onCollaborationActive(CalloutCollaborationModel collaboration)
            throws CalloutCollaborationHandlerException {
        // The event is posted before publishing, so it is posted even when publish() then throws.
        TaskExtensionEventBuilder.postTaskExtensionRequestEvent(collaboration);
        publish(collaboration, "ACTIVE", false);
    }

    @Override
    public void onCollaborationResumed(CalloutCollaborationModel collaboration, boolean isTimeout)
            throws CalloutCollaborationHandlerException {
        // isTimeout reaches both the event and the message's timeout entry.
        TaskExtensionEventBuilder.postTaskExtensionRequestResumeEvent(collaboration, isTimeout);
        publish(collaboration, "RESUMED", isTimeout);
    }

    @Override
    public void onCollaborationAborted(CalloutCollaborationModel collaboration, boolean isTimeout)
            throws CalloutCollaborationHandlerException {
        TaskExtensionEventBuilder.postTaskExtensionRequestAbortEvent(collaboration, isTimeout);
        publish(collaboration, "ABORTED", isTimeout);
    }

    @Override
    public void onCollaborationFailed(CalloutCollaborationModel collaboration, boolean isTimeout)
            throws CalloutCollaborationHandlerException {
        TaskExtensionEventBuilder.postTaskExtensionRequestFailEvent(collaboration, isTimeout);
        publish(collaboration, "FAILED", isTimeout);
    }

    /**
     * Publishes on a connection of its own, closed afterwards. Any JMS failure becomes a
     * CalloutCollaborationHandlerException.
     */
    private void publish(CalloutCollaborationModel collaboration, String notification, boolean isTimeout)
            throws CalloutCollaborationHandlerException {
        TopicConnection connection = null;
        try {
            connection = jmsService.createTopicConnection();
            // Non-transacted with automatic acknowledgement, so publish() sends at once with no
            // commit step.
            TopicSession session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            TaskModel task = collaboration.getTask();
            MapMessage message = session.createMapMessage();
            message.setString("notification", notification);
            message.setString("collaborationId", collaboration.getId().toString());
            // The job id comes from the task's entity reference, not from the task model's own id.
            message.setString("taskId", task.createEntityRef().getId());
            message.setString("taskName", task.getTaskName());
            message.setString("endpoint", collaboration.getEndpoint().getName());
            message.setString("message", collaboration.getMessage());
            message.setBoolean("timeout", isTimeout);
            // Only ACTIVE carries an expiry, and only when one is set; a RESUMED message for a
            // collaboration that still has an expiration time leaves the entry out.
            if (collaboration.getExpirationTime() != null && "ACTIVE".equals(notification)) {
                message.setLong("expirationTime", collaboration.getExpirationTime().getTime());
            }
            // The topic is looked up by name through the session, and a publisher is made for this
            // one message.
            session.createPublisher(session.createTopic(topicName)).publish(message);
            logger.debug("Published {0} of {1} on topic {2}", notification, collaboration, topicName);
        } catch (JMSException e) {
            throw new CalloutCollaborationHandlerException("Could not publish " + notification + " of "
                    + collaboration + " on topic " + topicName, e);
        } finally {
            // connection stays null when createTopicConnection() itself failed. Closing the
            // connection also closes its session and publisher, as JMS defines.
            if (connection != null) {
                try {
                    connection.close();
                } catch (JMSException e) {
                    // A close failure is only logged, so it neither hides the exception already
                    // thrown nor turns a successful publish into a failure.
                    logger.warn(e, "Could not close the connection to topic {0}", topicName);
                }
            }
        }
    }
}
