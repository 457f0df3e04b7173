/*
 * Carries one job row as settable fields with mostly plain accessors, and adds three pieces of
 * logic. createEntityRef names the job by its id and operation, setObject copies the ref's name
 * into objectName, and getObject writes that name back onto the stored ref. Several fields (debug,
 * threadId, cellName, parentJob, jobsByRootJobId) have setters only, and objectType has no
 * accessor at all, so nothing here reads them. Numeric fields that may be absent use Integer; the
 * others use int and read 0 when unset.
 */
package com.vmware.vcloud.common.model;

import java.util.Date;
import java.util.Locale;

import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.entity.common.ExternalObjectEntityRef;

/**
 * One row of the jobs table: a job, its status and messages, who started it and the object it
 * works on. The object's id and type are stored as the columns queries match on; its name is kept
 * in a column of its own and put back on the ref by getObject. objectType is read from the
 * object's type column and is never written through this class.
 */
public class Jobs {

   private BaseObjectId id;
   private TaskOperation operation;
   /**
    * A plain int; this class gives its values no meaning and checks no range.
    */
   private int status;
   private Date starttime;
   private Date stoptime;
   private String adminDetails;
   private String userDetails;
   /**
    * Held as a separate JobDetail object; setting it here does not set the job on that JobDetail,
    * which needs JobDetail.setJob.
    */
   private JobDetail jobFullDetail;
   private String debug;
   private String operationFull;
   private int threadId;
   /**
    * Integer, so a job can carry no cell instance; getCellInstanceId may return null, and unboxing
    * that into an int throws.
    */
   private Integer cellInstanceId;
   private String cellName;
   private BaseObjectId userId;
   private BaseObjectId orgId;
   /**
    * Kept beside userId and orgId as its own id; nothing here derives one from the others.
    */
   private BaseObjectId orgMemberId;
   /**
    * userName and orgName are stored copies of names, and this class does not keep them in step
    * with the user or org.
    */
   private String userName;
   private String orgName;
   /**
    * Kept as a Locale object; this class does no conversion.
    */
   private Locale locale;
   private Jobs parentJob;
   private Jobs jobsByRootJobId;
   /**
    * The object ref itself; its name is tracked apart in objectName, see getObject.
    */
   private EntityRef object;
   private String objectName;
   private String objectType;
   private String objectTypeFull;
   private ExternalObjectEntityRef externalObject;
   /**
    * Integer, so null stays distinct from a progress of 0.
    */
   private Integer progress;
   private boolean cancelRequested;
   private String uiAdminMessage;
   private String uiUserMessage;
   private Integer adminMajorErrorCode;
   private Integer userMajorErrorCode;
   private String minorErrorCode;
   private EntityRef preProcessRequest;
   /**
    * Stored apart from preProcessRequest; setting one never sets the other.
    */
   private String preProcessRequestEndpointName;
   private String serviceName;
   /**
    * The int value of a JobType; JobType.getJobType converts it and throws
    * IllegalArgumentException for an unknown value.
    */
   private int jobType;

   public BaseObjectId getId() {
      return id;
   }

   public void setId(BaseObjectId id) {
      this.id = id;
   }

   public EntityRef createEntityRef() {
      return createEntityRef("com.vmware.vcloud.entity.task");
   }

   public EntityRef createEntityRef(String type) {
      // A null id gives a null ref id, and a null operation gives a null name; e.g.
      // createEntityRef() uses the task entity type with the operation's name.
      return new EntityRef(id == null ? null : id.toString(), type, operation == null ? null : operation.getOperationName());
   }

   public TaskOperation getOperation() {
      return operation;
   }

   public void setOperation(TaskOperation operation) {
      this.operation = operation;
   }

   public int getStatus() {
      return status;
   }

   public void setStatus(int status) {
      this.status = status;
   }

   public Date getStarttime() {
      return starttime;
   }

   public void setStarttime(Date starttime) {
      this.starttime = starttime;
   }

   public Date getStoptime() {
      return stoptime;
   }

   public void setStoptime(Date stoptime) {
      this.stoptime = stoptime;
   }

   public String getAdminDetails() {
      return adminDetails;
   }

   public void setAdminDetails(String adminDetails) {
      this.adminDetails = adminDetails;
   }

   public String getUserDetails() {
      return userDetails;
   }

   public void setUserDetails(String userDetails) {
      this.userDetails = userDetails;
   }

   public JobDetail getJobFullDetail() {
      return jobFullDetail;
   }

   public void setJobFullDetail(JobDetail jobFullDetail) {
      this.jobFullDetail = jobFullDetail;
   }

   public void setDebug(String debug) {
      this.debug = debug;
   }

   public String getOperationFull() {
      return operationFull;
   }

   public void setOperationFull(String operationFull) {
      this.operationFull = operationFull;
   }

   public void setThreadId(int threadId) {
      this.threadId = threadId;
   }

   public Integer getCellInstanceId() {
      return cellInstanceId;
   }

   public void setCellInstanceId(Integer cellInstanceId) {
      this.cellInstanceId = cellInstanceId;
   }

   public void setCellName(String cellName) {
      this.cellName = cellName;
   }

   public BaseObjectId getUserId() {
      return userId;
   }

   public void setUserId(BaseObjectId userId) {
      this.userId = userId;
   }

   public BaseObjectId getOrgId() {
      return orgId;
   }

   public void setOrgId(BaseObjectId orgId) {
      this.orgId = orgId;
   }

   public BaseObjectId getOrgMemberId() {
      return orgMemberId;
   }

   public void setOrgMemberId(BaseObjectId orgMemberId) {
      this.orgMemberId = orgMemberId;
   }

   public String getUserName() {
      return userName;
   }

   public void setUserName(String userName) {
      this.userName = userName;
   }

   public String getOrgName() {
      return orgName;
   }

   public void setOrgName(String orgName) {
      this.orgName = orgName;
   }

   public Locale getLocale() {
      return locale;
   }

   public void setLocale(Locale locale) {
      this.locale = locale;
   }

   /**
    * Setter only, like setJobsByRootJobId; the links are written but never read through this
    * class.
    */
   public void setParentJob(Jobs parentJob) {
      this.parentJob = parentJob;
   }

   public void setJobsByRootJobId(Jobs jobsByRootJobId) {
      this.jobsByRootJobId = jobsByRootJobId;
   }

   public EntityRef getObject() {
      // A loaded ref carries only id and type; its name comes from the name column.
      if (object != null) {
         // Overwrites the name on every call, so a name a caller sets on the returned ref is
         // replaced the next time; an unset objectName blanks it to null.
         object.setName(objectName);
      }
      return object;
   }

   public void setObject(EntityRef object) {
      this.object = object;
      // Copies the name at set time: renaming the ref afterwards changes nothing, since getObject
      // writes this copy back.
      this.objectName = object == null ? null : object.getName();
   }

   public String getObjectTypeFull() {
      return objectTypeFull;
   }

   public void setObjectTypeFull(String objectTypeFull) {
      this.objectTypeFull = objectTypeFull;
   }

   public ExternalObjectEntityRef getExternalObject() {
      return externalObject;
   }

   public void setExternalObject(ExternalObjectEntityRef externalObject) {
      this.externalObject = externalObject;
   }

   public Integer getProgress() {
      return progress;
   }

   public void setProgress(Integer progress) {
      this.progress = progress;
   }

   /**
    * Only a flag; nothing in this class acts on it.
    */
   public boolean getCancelRequested() {
      return cancelRequested;
   }

   public void setCancelRequested(boolean cancelRequested) {
      this.cancelRequested = cancelRequested;
   }

   /**
    * Named getUIAdminMessage with a capital UI, so the bean property is UIAdminMessage, not
    * uiAdminMessage.
    */
   public String getUIAdminMessage() {
      return uiAdminMessage;
   }

   public void setUIAdminMessage(String uiAdminMessage) {
      this.uiAdminMessage = uiAdminMessage;
   }

   public String getUIUserMessage() {
      return uiUserMessage;
   }

   public void setUIUserMessage(String uiUserMessage) {
      this.uiUserMessage = uiUserMessage;
   }

   /**
    * Admin and user codes are separate Integers and may be null independently of each other; the
    * minor code is a string.
    */
   public Integer getAdminMajorErrorCode() {
      return adminMajorErrorCode;
   }

   public void setAdminMajorErrorCode(Integer adminMajorErrorCode) {
      this.adminMajorErrorCode = adminMajorErrorCode;
   }

   public Integer getUserMajorErrorCode() {
      return userMajorErrorCode;
   }

   public void setUserMajorErrorCode(Integer userMajorErrorCode) {
      this.userMajorErrorCode = userMajorErrorCode;
   }

   public String getMinorErrorCode() {
      return minorErrorCode;
   }

   public void setMinorErrorCode(String minorErrorCode) {
      this.minorErrorCode = minorErrorCode;
   }

   public EntityRef getPreProcessRequest() {
      return preProcessRequest;
   }

   public void setPreProcessRequest(EntityRef preProcessRequest) {
      this.preProcessRequest = preProcessRequest;
   }

   public String getPreProcessRequestEndpointName() {
      return preProcessRequestEndpointName;
   }

   public void setPreProcessRequestEndpointName(String preProcessRequestEndpointName) {
      this.preProcessRequestEndpointName = preProcessRequestEndpointName;
   }

   public String getServiceName() {
      return serviceName;
   }

   public void setServiceName(String serviceName) {
      this.serviceName = serviceName;
   }

   public int getJobType() {
      return jobType;
   }

   public void setJobType(int jobType) {
      this.jobType = jobType;
   }
}
