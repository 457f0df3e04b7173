package com.vmware.vcloud.common.cell;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.UUID;

import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.product.ProductInfo;

/**
 * Identity of this cell (one running server of the installation), declared as Spring bean
 * "cellManager": its instance id (unique among the cells that share the database; set per
 * cell, 1 unless configured), its name (the host name unless configured), and the id and uuid
 * it got at start-up. Also hands out the product information of the cell.
 */
public class CellManager {

   private final BaseObjectId cellId = BaseObjectId.generate();
   private final String cellUuid = UUID.randomUUID().toString();
   private int instanceId = 1;
   private String cellName;
   private ProductInfo productInfo;

   public void setInstanceId(int instanceId) {
      this.instanceId = instanceId;
   }

   public void setCellName(String cellName) {
      this.cellName = cellName;
   }

   public void setProductInfo(ProductInfo productInfo) {
      this.productInfo = productInfo;
   }

   public int getCurrentCellInstanceId() {
      return instanceId;
   }

   public synchronized String getCurrentCellName() {
      if (cellName == null) {
         try {
            cellName = InetAddress.getLocalHost().getHostName();
         } catch (UnknownHostException e) {
            cellName = "localhost";
         }
      }
      return cellName;
   }

   public BaseObjectId getCurrentCellId() {
      return cellId;
   }

   public String getCurrentCellUuid() {
      return cellUuid;
   }

   public ProductInfo getProductInfo() {
      return productInfo;
   }
}
