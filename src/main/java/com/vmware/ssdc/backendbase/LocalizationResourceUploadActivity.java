/*
 * Imports localization bundles from an uploaded zip in two phases that share the activity
 * execution state. ReceivePhase finds or creates the job and records its id under JOB_ID. It then
 * requests the named file from the import socket bound to the activity handle and hands that
 * future to the framework under FUTURE_FILE_KEY. ParsePhase reads the received zip and splits each
 * entry into key/value pairs, storing them per service and locale inside one transaction. Any
 * caught failure marks the job failed and ends the activity with that error.
 */
package com.vmware.ssdc.backendbase;

import com.vmware.ssdc.backendbase.interfaces.IJob;
import com.vmware.ssdc.backendbase.interfaces.JobManagerInterface;
import com.vmware.ssdc.backendbase.services.LocalizationResourceManager;
import com.vmware.vcloud.activity.ActivityPhase;
import com.vmware.vcloud.activity.executors.ActivityExecutionState;
import com.vmware.vcloud.activity.toolkit.AbstractToolkitActivity;
import com.vmware.vcloud.activity.toolkit.ProgressTracker;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.service.BadRequestException;
import com.vmware.vcloud.api.presentation.service.MessageId;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.TaskOperation;
import com.vmware.vcloud.common.persist.Conversation;
import com.vmware.vcloud.common.persist.ConversationFactoryInterface;
import com.vmware.vcloud.fabric.foundation.activity.toolkit.AbstractActivity;
import com.vmware.vcloud.fabric.transfer.ImportSocket;
import com.vmware.vcloud.fabric.transfer.TransferSocketFactory;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Activity for importing localization resource bundles.
 * 
 * Given a job, service, and resource name, this activity will
 * receive the zip file containing the resource bundles.
 * Once the file has been received it will be parsed and stored
 * in the database.
 * 
 */

public class LocalizationResourceUploadActivity extends AbstractActivity<Void>
{

   private static final Logger logger = LoggerHelper.getLogger(LocalizationResourceUploadActivity.class.getName());

   /**
    * Keys for values kept in the execution state: SERVICE_NAME and RESOURCE_NAME are read by the
    * phases, and JOB_ID is written by ReceivePhase so ParsePhase and later runs find the same job.
    */
   public enum ActivityParameters
   {
      SERVICE_NAME, JOB_ID, RESOURCE_NAME
   }

   /**
    * ReceivePhase registers the file future under this key and ParsePhase reads it back from
    * getSupervisedFutures, so both must use this same constant.
    */
   private static final String FUTURE_FILE_KEY = "futureFile";
   /**
    * Every occurrence is removed from an entry name to get the locale, e.g. "fr_FR.properties"
    * gives "fr_FR".
    */
   private static final String LOCALIZATION_RESOURCE_EXTENSION = ".properties";
   /**
    * Each line is split at its first '=' only.
    */
   private static final char LOCALIZATION_TEMPLATE_DELIMITER = '=';

   @Autowired
   private TransferSocketFactory transferSocketFactory;

   @Autowired
   private LocalizationResourceManager localizationResourceManager;

   @Autowired
   private ConversationFactoryInterface conversationFactory;

   @Autowired
   private JobManagerInterface jobManager;
    

   public LocalizationResourceUploadActivity()
   {
   }

   @Override
   public Class<? extends AbstractToolkitActivity.BasePhase> getInitialPhase()
   {
      return ReceivePhase.class;
   }

   public class ReceivePhase extends AbstractToolkitActivity.BasePhase
   {

      public ReceivePhase()
      {
         super(LocalizationResourceUploadActivity.this);
      }

      @Override
      public ActivityPhase invoke()
      {
         logger.trace("LocalizationResourceUploadActivity: ReceivePhase");
         ActivityExecutionState<Void> state = getActivityExecutionState();
         BaseObjectId jobId = (BaseObjectId) state.getParameter(ActivityParameters.JOB_ID);
         IJob job;

         // If we are re-running this activity we'll already have a job.     
         if (jobId != null)
         {
            job = CJob.findJob(jobId);
         }
         else {
            // A new job is attached to the system organization, using the same entity type string
            // that OrgEventBuilder reports.
            EntityRef sysOrgRef = new EntityRef(
                  CSystemOrganization.getSysOrgId().getId(),
                  "com.vmware.vcloud.entity.org",
                  "");

            job = jobManager.createJob(
                  TaskOperation.IMPORT_LOCALIZATION_RESOURCE,
                  sysOrgRef);
            state.setParameter(ActivityParameters.JOB_ID, job.getID());

         }

         try
         {
            ProgressTracker progressTracker = getProgressTracker();
            // Two units up front; one is completed here before waiting, and ParsePhase later adds
            // one unit per zip entry.
            progressTracker.setTotalRemainingWork(2);

            String resoureName = (String) state
                  .getParameter(ActivityParameters.RESOURCE_NAME);

            ImportSocket socket = transferSocketFactory.lookup(ImportSocket.class,
                  state.getHandle());
            
            Future<File> futureFile = socket.getFileImportResource(resoureName);

            Map<String, Future<?>> futuresMap = new ConcurrentHashMap<String, Future<?>>();
            futuresMap.put(FUTURE_FILE_KEY, futureFile);
            
            progressTracker.worked(1);
            // No file is read here; ParsePhase is named as the next phase along with the futures
            // it will need.
            return waitFor(ParsePhase.class, futuresMap);

         }
         catch (Throwable e)
         {
            logger.error(e, "Activity finished with error.");
            job.Failure(e);
            return finish(e);
         }
      }

   }

   public class ParsePhase extends AbstractToolkitActivity.BasePhase
   {
      private static final int MAX_KEY_LENGTH = 2000;
      private static final int MAX_VALUE_LENGTH = 2000;

      public ParsePhase()
      {
         super(LocalizationResourceUploadActivity.this);
      }
      
      @Override
      public ActivityPhase invoke()
      {
         logger.trace("LocalizationResourceUploadActivity: ParsePhase");

         ProgressTracker progressTracker = getProgressTracker();

         ActivityExecutionState<Void> state = getActivityExecutionState();
         BaseObjectId jobId = (BaseObjectId) state.getParameter(ActivityParameters.JOB_ID);
         // JOB_ID is present here either from an earlier run or because ReceivePhase stored the
         // job it created.
         assert (jobId != null);
         CJob job = CJob.findJob(jobId);

         String serviceName = (String) state
               .getParameter(ActivityParameters.SERVICE_NAME);

         @SuppressWarnings("unchecked")
         Future<File> futureFile = (Future<File>) getSupervisedFutures().get(
               FUTURE_FILE_KEY);

         Conversation conversation = conversationFactory.getConversation();
         try
         {
            // One transaction covers every entry, so a failure on any entry leaves nothing
            // committed once the finally block rolls back.
            conversation.beginTransaction();
            
            // get() yields the transferred file or throws ExecutionException if the transfer
            // future completed with an error.
            ZipFile zipFile = new ZipFile(futureFile.get());
            progressTracker.addWork(zipFile.size());
            Enumeration<? extends ZipEntry> iterator = zipFile
                  .entries();

            while (iterator.hasMoreElements())
            {
               ZipEntry zipEntry = iterator.nextElement();
               InputStream stream = zipFile.getInputStream(zipEntry);
               // A fresh map per entry; a key repeated within one entry keeps the value from its
               // last line.
               Map<String, String> localizationTemplates = new HashMap<String, String>();

               BufferedReader reader = new BufferedReader(new InputStreamReader(
                     stream, "UTF-8"));

               String line;
               while ((line = reader.readLine()) != null)
               {
                  int delimeterIndex = line
                        .indexOf(LOCALIZATION_TEMPLATE_DELIMITER);
                  // Lines with no '=' (index -1) or starting with '=' (index 0) are skipped;
                  // "greeting=Hello=World" gives key "greeting" and value "Hello=World", and "a =
                  // b" keeps the spaces in key "a " and value " b".
                  if (delimeterIndex > 0)
                  {
                     String key = line.substring(0, delimeterIndex);
                     // An over-long key throws BadRequestException, which aborts the whole upload,
                     // not just this line.
                     validateKey(key);
                     String value = line.substring(delimeterIndex + 1);
                     validateValue(value);
                     localizationTemplates.put(key, value);
                  }
               }
               progressTracker.worked(1);

               String locale = zipEntry.getName().replace(
                     LOCALIZATION_RESOURCE_EXTENSION,
                     "");
 
               localizationResourceManager.addlocalizationResource(
                     serviceName,
                     locale,
                     localizationTemplates);
            }
            conversation.commitTransaction();
         }
         catch (BadRequestException e)
         {
            logger.error(e, "Invalid localization bundle format.");
            job.Failure(e);
            return finish(e);
         }
         catch (InterruptedException e)
         {
            // An interrupted wait on the future is rethrown as an AssertionError, so this path
            // does not mark the job failed.
            throw new AssertionError(e);
         }
         catch (ExecutionException e)
         {
            logger.error(e, "Activity finished with ExecutionException.");
            job.Failure(e);
            return finish(e);
         }
         catch (ZipException e)
         {
            logger.error(e, "Activity finished with ZipException.");
            job.Failure(e);
            return finish(e);
         }
         catch (IOException e)
         {
            logger.error(e, "Activity finished with IOException.");
            job.Failure(e);
            return finish(e);
         }
         finally
         {
            // Runs on every exit; after a successful commit the rollback finds no active
            // transaction and does nothing.
            transferSocketFactory.release(state.getHandle());
            conversation.rollBackTransactionIfActive();
         }

         // Reached only when no catch clause has returned early, i.e. after the commit succeeded.
         job.Success();
         progressTracker.done();
         return finish();
      }

      /**
       * Null keys pass; a key of 2001 characters exceeds MAX_KEY_LENGTH and throws with its
       * length, the limit and the key itself.
       */
      private void validateKey(String key)
      {
         if (key != null && key.length() > MAX_KEY_LENGTH)
         {
            throw new BadRequestException(MessageId.INVALID_BUNDLE_KEY_LENGTH, key.length(), MAX_KEY_LENGTH, key);
         }
      }

      /**
       * Same rule as validateKey for values: 2000 characters pass and 2001 throw.
       */
      private void validateValue(String value)
      {
         if (value != null && value.length() > MAX_VALUE_LENGTH)
         {
            throw new BadRequestException(MessageId.INVALID_BUNDLE_VALUE_LENGTH, value.length(), MAX_VALUE_LENGTH, value);
         }
      }
   }
}
