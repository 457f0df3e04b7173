package com.vmware.ssdc.backendbase.failover.impl;

import org.springframework.context.ApplicationContext;

import com.vmware.vcloud.common.cell.CellManager;
import com.vmware.vcloud.jms.JmsService;
import com.vmware.vcloud.vimproxy.VimProxyService;

/**
 * Another cell beside the test program's: its own registration in the cells table, its own
 * messaging on the shared broker's failover topic, its own vCenter listeners, and a failover
 * manager serving Start and Stop requests. It has no heartbeat or coordinator of its own.
 */
final class SecondCell {

   final CellManager cellManager = new CellManager();
   final FailoverMessageServiceImpl messageService = new FailoverMessageServiceImpl();
   final VimProxyService vimProxyService = new VimProxyService();
   final FailoverServiceManagerImpl manager = new FailoverServiceManagerImpl();

   SecondCell(ApplicationContext context, String name) {
      cellManager.setCellName(name);
      cellManager.init();
      messageService.setJmsService((JmsService) context.getBean("jmsService"));
      messageService.setTopicName("failover");
      messageService.setCellManager(cellManager);
      messageService.init();
      vimProxyService.setCellManager(cellManager);
      manager.setCellManager(cellManager);
      manager.setVimProxyService(vimProxyService);
      manager.setFailoverMessageService(messageService);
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
