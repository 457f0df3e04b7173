/*
 * Null-tolerant stop and close helpers for JMS objects. Each logs a JMSException at WARN and
 * returns, so they can sit in finally blocks without hiding the exception that got there.
 */
package com.vmware.vcloud.jms;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

/**
 * Quiet release of JMS resources: each method accepts null and logs a failure instead of
 * throwing.
 */
public class JmsUtils {

   private static final Logger log = LoggerHelper.getLogger(JmsUtils.class);

   private JmsUtils() {
   }

   public static void stopConnection(Connection connection) {
      if (connection != null) {
         try {
            // Stopping pauses delivery but leaves the connection open; closeConnection must still
            // be called.
            connection.stop();
         } catch (JMSException e) {
            log.warn(e, "Could not stop JMS connection");
         }
      }
   }

   public static void closeConnection(Connection connection) {
      if (connection != null) {
         try {
            // Closing a connection also closes its sessions, producers and consumers, so the finer
            // helpers matter while the connection stays open.
            connection.close();
         } catch (JMSException e) {
            log.warn(e, "Could not close JMS connection");
         }
      }
   }

   public static void closeSession(Session session) {
      if (session != null) {
         try {
            session.close();
         } catch (JMSException e) {
            log.warn(e, "Could not close JMS session");
         }
      }
   }

   public static void closeProducer(MessageProducer producer) {
      if (producer != null) {
         try {
            producer.close();
         } catch (JMSException e) {
            log.warn(e, "Could not close JMS producer");
         }
      }
   }

   public static void closeConsumer(MessageConsumer consumer) {
      if (consumer != null) {
         try {
            consumer.close();
         } catch (JMSException e) {
            log.warn(e, "Could not close JMS consumer");
         }
      }
   }
}
