/*
 * Receives uploaded resources into temporary files. Each added resource gets an uncompleted
 * future. receive streams the request body into a new file in the chosen folder and checks the
 * byte count against the announced and maximum sizes. It then completes the future with the file,
 * or fails it with the error. close cancels pending futures and deletes every file created, so a
 * returned file stays usable only until the socket is released.
 */
package com.vmware.vcloud.fabric.transfer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

/**
 * A socket that receives files from the client. Each resource is written to a file of its own;
 * its future completes when the upload has been received in full, or fails with the cause.
 */
public class ImportSocket extends TransferSocket {

   private final File directory;
   /**
    * One future per resource name, created when the resource is added; adding a name again
    * replaces its future.
    */
   private final Map<String, CompletableFuture<File>> futures = new ConcurrentHashMap<String, CompletableFuture<File>>();
   /**
    * Every file created is kept here, even when its upload failed, so close can delete partial
    * files.
    */
   private final Map<String, File> files = new ConcurrentHashMap<String, File>();

   /**
    * @param directory where received files go; null means the system temporary folder
    */
   ImportSocket(URI handle, File directory) {
      super(handle);
      this.directory = directory;
   }

   @Override
   protected void addResource(ResourceInfo resourceInfo) {
      super.addResource(resourceInfo);
      futures.put(resourceInfo.getName(), new CompletableFuture<File>());
   }

   /**
    * The file of that resource once it has been uploaded. get() waits for the upload; a failed
    * upload surfaces as ExecutionException.
    */
   public Future<File> getFileImportResource(String resourceName) {
      CompletableFuture<File> future = futures.get(resourceName);
      // An unknown name is a caller error, not an upload that is still pending.
      if (future == null) {
         throw new IllegalArgumentException("No resource " + resourceName + " in socket " + getHandle());
      }
      return future;
   }

   /**
    * Writes the uploaded bytes to the resource's file. More bytes than the resource's maximum,
    * or a count other than the announced size, fail the upload.
    */
   void receive(String resourceName, InputStream in) throws IOException {
      ResourceInfo info = getResourceInfo(resourceName);
      CompletableFuture<File> future = futures.get(resourceName);
      if (info == null || future == null) {
         throw new IllegalArgumentException("No resource " + resourceName + " in socket " + getHandle());
      }
      // A done future, whether completed or failed, blocks any further upload, so a failed
      // resource can't be sent again on this socket.
      if (future.isDone()) {
         throw new IllegalStateException("Resource " + resourceName + " was already received.");
      }
      File file;
      try {
         file = File.createTempFile("transfer-", ".part", directory);
         // Recorded before writing, so close removes the file even when the copy fails part way.
         files.put(resourceName, file);
         long count = 0;
         OutputStream out = new FileOutputStream(file);
         try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
               count += n;
               // The limit is checked before the chunk that crosses it is written. With maxSize
               // 10000, reads of 8192 and 8192 reach 16384, and the upload stops with 8192 bytes
               // on disk.
               if (count > info.getMaxSize()) {
                  throw new IOException("Upload exceeds the limit of " + info.getMaxSize() + " bytes.");
               }
               out.write(buffer, 0, n);
            }
         } finally {
            out.close();
         }
         // This also catches short uploads: if 100 bytes were announced and 50 arrive, the upload
         // fails even though 50 is under the limit.
         if (count != info.getSize()) {
            throw new IOException("Received " + count + " bytes, expected " + info.getSize() + ".");
         }
      } catch (IOException | RuntimeException e) {
         // Waiters get an ExecutionException with this cause. The exception is rethrown as well,
         // so the servlet can answer with an error.
         future.completeExceptionally(e);
         throw e;
      }
      future.complete(file);
   }

   @Override
   protected void close() {
      for (CompletableFuture<File> future : futures.values()) {
         // cancel(false) affects only futures that are not yet done. Finished uploads keep their
         // result, but their files are deleted just below.
         future.cancel(false);
      }
      for (File file : files.values()) {
         file.delete();
      }
   }
}
