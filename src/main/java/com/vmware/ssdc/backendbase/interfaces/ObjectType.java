/*
 * Enumerates object kinds, each paired with a numeric code and an entity type string, so callers
 * can translate in either direction. getEnum(int) hands the code lookup to EnumUtil with this
 * class, whose getValue supplies the IEnum code. getEnum(String) instead scans the constants in
 * declaration order by entity type string and returns null when nothing matches. Codes are not
 * contiguous: 1, 16, 33, 40 and 41 have no constant.
 */
package com.vmware.ssdc.backendbase.interfaces;

import com.vmware.ssdc.util.EnumUtil;
import com.vmware.ssdc.util.IEnum;

import java.util.EnumSet;

import org.apache.commons.lang.StringUtils;

/**
 * Represents the set of Object types for an entity type
 *
 */
public enum ObjectType implements IEnum<Integer>
{
	/**
	 * The null entity type means getEnum(String) with a null argument returns UNDEFINED, because
	 * StringUtils.equals treats two nulls as equal and UNDEFINED is scanned first.
	 */
	UNDEFINED(-1, null),
	VIRTUAL_MACHINE(2,"com.vmware.vcloud.entity.vm"),
    VAPP(3,"com.vmware.vcloud.entity.vapp"),
    TEMPLATE(4,"com.vmware.vcloud.entity.vapptemplate"),
    HOST(5,"com.vmware.vcloud.entity.host"),
    DATASTORE(6,"com.vmware.vcloud.entity.datastore"),
    RESOURCE_POOL(7,"com.vmware.vcloud.entity.resourcepool"),
    CATALOG(8,"com.vmware.vcloud.entity.catalog"),
    USER(9,"com.vmware.vcloud.entity.user"),
    ORGANIZATION(10,"com.vmware.vcloud.entity.org"),
    VIRTUAL_CENTER(11,"com.vmware.vcloud.entity.vimserver"),
    ROLE(12,"com.vmware.vcloud.entity.role"),
    GROUP(13,"com.vmware.vcloud.entity.group"),
    /**
     * JOB and TASK carry the same entity type string; since getEnum(String) stops at the first
     * match in declaration order, that string always resolves to JOB, never to TASK.
     */
    JOB(14,"com.vmware.vcloud.entity.task"),
    LOGICAL_NETWORK(15, "com.vmware.vcloud.entity.network"),
    NETWORK_POOL(17, "com.vmware.vcloud.entity.networkpool"),
    ORG_VDC(18, "com.vmware.vcloud.entity.vdc"),
    PROVIDER_VDC(19, "com.vmware.vcloud.entity.providervdc"),
    MEDIA(20, "com.vmware.vcloud.entity.media"),
    PORTGROUP(21, "com.vmware.vcloud.entity.portGroup"),
    ORG_MEMBER(22, "com.vmware.vcloud.entity.orgMember"),
    CELL(23, "com.vmware.vcloud.entity.cell"),
    VIMOBJECT(24, "com.vmware.vcloud.entity.vimobject"),
    CONDITION(25, "com.vmware.vcloud.entity.condition"),
    DVSWITCH(26, "com.vmware.vcloud.entity.dvswitch"),
    CATALOG_ITEM(27, "com.vmware.vcloud.entity.catalogitem"),
    TASK(28, "com.vmware.vcloud.entity.task"),
    EVENT(29, "com.vmware.vcloud.entity.event"),
    STRANDED_ITEM(30, "com.vmware.vcloud.entity.strandedItem"),
    LICENSING_REPORT(31, "com.vmware.vcloud.entity.licenseReport"),
    TASK_EXTENSION_REQUEST(32, "com.vmware.vcloud.entity.blockingTask"),
    RIGHT(34, "com.vmware.vcloud.entity.right"),
    PROVIDER_VDC_RESOURCE_POOL(35, "com.vmware.vcloud.entity.providervdcresourcepool"),
    VDC_STORAGE_CLASS(36, "com.vmware.vcloud.entity.vdcstorageProfile"),
    DISK(37, "com.vmware.vcloud.entity.disk"),
    PROVIDER_VDC_STORAGE_CLASS(38, "com.vmware.vcloud.entity.providervdcstorageprofile"),
    METRIC_INFO(39, "com.vmware.vcloud.entity.metricInfo"),
    ALARM_DEFINITION(42, "com.vmware.vcloud.entity.alarmDefinition"),
    METRIC_SERIES(43, "com.vmware.vcloud.entity.metricSeries"),
    ORG_VDC_RESOURCE_POOL(44, "com.vmware.vcloud.entity.orgvdcresourcepool"),
    GATEWAY(45, "com.vmware.vcloud.entity.gateway"),
    SHADOW_VM(46, "com.vmware.vcloud.entity.shadowvm"),
    EXTERNAL_SERVICE(47, "com.vmware.vcloud.entity.externalService"),
    VCD_SERVICE_OFFERING_INSTANCE(48, "com.vmware.vcloud.entity.vcdServiceOfferingInstance"),
    VCD_SERVICE_OFFERING(49, "com.vmware.vcloud.entity.vcdServiceOffering"),
    SERVICE_EXTENSION(50, "com.vmware.vcloud.entity.serviceExtension");
    
    private ObjectType(int value, String entityType) 
    {
        this.value = value;
        this.entityType = entityType;
    }

    /**
     * Returns a boxed Integer because IEnum is parameterised with Integer here.
     */
    @Override
    public Integer getValue()
    {
        return value;
    }
    
    public String getEntityType() 
    {
    	return entityType;
    }
    
    public static ObjectType getEnum(int value) 
    {
        return EnumUtil.fromValue(ObjectType.class, value);
    }

    /**
     * Both fields are set only by the constructor, once per constant.
     */
    private int value;
    private String entityType;

	/**
	 * Matching is exact and case-sensitive, so "com.vmware.vcloud.entity.portGroup" yields
	 * PORTGROUP while the same string in lower case yields null; each call walks every constant
	 * until a match.
	 */
	public static ObjectType getEnum(String entityType) {
		
		for (ObjectType element : EnumSet.allOf(ObjectType.class)) {
		    if(StringUtils.equals(entityType, element.getEntityType())) {
		    	return element;
		    }
		}
		
		return null;
	}
}
