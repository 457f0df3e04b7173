/*
 * Wraps one ActiveMQ connection factory built from the broker URL. setBrokerUrl must run before
 * createTopicConnection, and each call to it replaces the factory.
 */
package com.vmware.vcloud.jms;

import java.util.Arrays;

import javax.jms.JMSException;
import javax.jms.TopicConnection;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * Connections to this cell's ActiveMQ broker, declared as Spring bean "jmsService" with
 * property brokerUrl (e.g. "vm://cell?create=false" for the broker in this process, or
 * "tcp://host:61616"). Object messages may carry classes of java.lang, java.util and com.vmware.
 */
public class JmsService {

   private ActiveMQConnectionFactory connectionFactory;

   public void setBrokerUrl(String brokerUrl) {
      ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(brokerUrl);
      // Limits which classes ActiveMQ will deserialize from object message bodies; a class outside
      // these packages is refused when the body is read.
      factory.setTrustedPackages(Arrays.asList("java.lang", "java.util", "com.vmware"));
      this.connectionFactory = factory;
   }

   /** A new, not yet started connection; the caller closes it. */
   public TopicConnection createTopicConnection() throws JMSException {
      return connectionFactory.createTopicConnection();
   }
}
