/*
 * Maps CellSpec getters to cell.* keys through one static property source shared by all instances;
 * id and name are identifying, so whichWas records only the old uuid, primaryIp, instanceId and
 * active.
 */
package com.vmware.vcloud.common.event.builder;

import com.vmware.vcloud.api.presentation.entity.system.CellSpec;

/**
 * Builds events about cells from CellSpec sources, e.g. the failover of a dead cell:
 * cell.id, cell.name, cell.uuid, cell.primaryIp, cell.instanceId, cell.active.
 */
public class CellEventBuilder extends AbstractEventBuilder {

   private static final String PREFIX = "cell";

   private static final EventPropertySource cellSource = createEventPropertySource(CellSpec.class,
         PREFIX, mapping(">id", "cellId"), mapping(">name", "cellName"), mapping("uuid", "cellUuid"),
         mapping("primaryIp", "primaryIP"), mapping("instanceId", "cellInstanceId"),
         mapping("active", "active"));

   public CellEventBuilder() {
      super(cellSource);
   }

   @Override
   protected String getEventPrefix() {
      // Makes withId write "cell.id", the same key as the id read from a CellSpec.
      return PREFIX;
   }
}
