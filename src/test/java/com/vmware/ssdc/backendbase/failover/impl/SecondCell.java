/*
 * Builds another cell from plain objects instead of Spring beans. The constructor wires them in
 * order: the CellManager is named and initialised before anything else is given it, and the
 * message service joins the failover topic before the manager is registered as its listener. close
 * undoes the messaging and deletes the cells row.
 */
package com.vmware.ssdc.backendbase.failover.impl;

import org.springframework.context.ApplicationContext;

import com.vmware.vcloud.common.cell.CellManager;
import com.vmware.vcloud.jms.JmsService;
import com.vmware.vcloud.vimproxy.VimProxyService;

/**
 * Another cell beside the test program's: its own registration in the cells table, its own
 * messaging on the failover topic of the shared broker (or of a broker of its own), its own vCenter
 * listeners, and a failover manager serving Start and Stop requests. It has no heartbeat or
 * coordinator of its own.
 */
final class SecondCell {

   final CellManager cellManager = new CellManager();
   final FailoverMessageServiceImpl messageService = new FailoverMessageServiceImpl();
   final VimProxyService vimProxyService = new VimProxyService();
   final FailoverServiceManagerImpl manager = new FailoverServiceManagerImpl();

   /**
    * Uses the test program's own jmsService, so both cells share one broker.
    */
   SecondCell(ApplicationContext context, String name) {
      this((JmsService) context.getBean("jmsService"), name);
   }

   /** A cell whose messaging goes through the given JMS service, e.g. its own broker's. */
   SecondCell(JmsService jmsService, String name) {
      cellManager.setCellName(name);
      cellManager.init();
      messageService.setJmsService(jmsService);
      messageService.setTopicName("failover");
      messageService.setCellManager(cellManager);
      messageService.init();
      vimProxyService.setCellManager(cellManager);
      manager.setCellManager(cellManager);
      manager.setVimProxyService(vimProxyService);
      manager.setFailoverMessageService(messageService);
      // Registered last, once the manager holds its cell manager, proxy service and message
      // service.
      messageService.registerListener(manager);
   }

   int instanceId() {
      return cellManager.getCurrentCellInstanceId();
   }

   /** Leaves the topic and removes the cell's registration. */
   void close() throws Exception {
      messageService.destroy();
      Db.update("DELETE FROM cells WHERE uuid = ?", cellManager.getCurrentCellUuid());
   }
}
