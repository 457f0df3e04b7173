/*
 * Registry and upload servlet for transfer sockets. createReceivingSocket makes an ImportSocket
 * with a new random token, builds the resource URL from baseUrl, token and name, and registers the
 * socket under both handle and token. receive maps an incoming request path back through the token
 * to its socket and streams the body into it. release undoes all registrations and closes the
 * socket. baseUrl must be set before any socket is created.
 */
package com.vmware.vcloud.fabric.transfer;

import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Required;

/**
 * Creates, finds and releases transfer sockets by handle, and serves their uploads: it is also
 * the servlet (mounted at the path of baseUrl) to which clients PUT or POST a resource at
 * {baseUrl}/{token}/{resourceName}, the token being a random one per socket.
 */
public class TransferSocketFactory extends HttpServlet {
   private static final long serialVersionUID = 1L;
   private static final Logger log = LoggerHelper.getLogger(TransferSocketFactory.class.getName());

   /**
    * Three maps kept in step: handle to socket for callers, token to socket for uploads, and
    * handle to token so release can find the token. Uploads reach a socket only by its random
    * token, never by its handle.
    */
   private final Map<URI, TransferSocket> socketsByHandle = new ConcurrentHashMap<URI, TransferSocket>();
   private final Map<String, ImportSocket> socketsByToken = new ConcurrentHashMap<String, ImportSocket>();
   private final Map<URI, String> tokensByHandle = new ConcurrentHashMap<URI, String>();
   private String baseUrl;

   /**
    * Creates a socket that receives one resource, reachable at the URL of its ResourceInfo.
    *
    * @param size the announced size in bytes; an upload of another size fails
    * @param maxSize the most bytes accepted
    * @param directory where the received file goes; null means the system temporary folder
    */
   public ImportSocket createReceivingSocket(URI handle, String resourceName, long size, long maxSize, File directory) {
      // An upload must match size exactly and stay within maxSize, so a size above maxSize could
      // never succeed and is refused up front.
      if (size > maxSize) {
         throw new IllegalArgumentException("Size " + size + " exceeds the limit of " + maxSize + " bytes.");
      }
      String token = UUID.randomUUID().toString();
      ImportSocket socket = new ImportSocket(handle, directory);
      URL url;
      try {
         url = new URL(StringUtils.removeEnd(baseUrl, "/") + "/" + token
               + new URI(null, null, "/" + resourceName, null).toASCIIString());
      } catch (MalformedURLException | URISyntaxException e) {
         throw new IllegalStateException("Bad transfer base URL " + baseUrl, e);
      }
      socket.addResource(new TransferSocket.ResourceInfo(resourceName, size, maxSize, url));
      // putIfAbsent makes the handle check and the insert one atomic step. On a duplicate the
      // token is not yet registered, so nothing needs undoing.
      if (socketsByHandle.putIfAbsent(handle, socket) != null) {
         throw new IllegalArgumentException("A socket with handle " + handle + " exists.");
      }
      // Only from this point can uploads reach the socket through its token.
      socketsByToken.put(token, socket);
      tokensByHandle.put(handle, token);
      return socket;
   }

   /**
    * The socket of that handle, as the given type.
    */
   public <T> T lookup(Class<T> type, URI handle) {
      TransferSocket socket = socketsByHandle.get(handle);
      if (socket == null) {
         throw new IllegalArgumentException("No transfer socket with handle " + handle);
      }
      // A socket of another type makes the cast throw ClassCastException.
      return type.cast(socket);
   }

   /**
    * Forgets the socket and deletes what it received. An unknown handle is ignored.
    */
   public void release(URI handle) {
      TransferSocket socket = socketsByHandle.remove(handle);
      // Removed separately, because the socket itself doesn't hold its token.
      String token = tokensByHandle.remove(handle);
      if (token != null) {
         socketsByToken.remove(token);
      }
      if (socket != null) {
         socket.close();
      }
   }

   @Override
   protected void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
      receive(request, response);
   }

   @Override
   protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
      receive(request, response);
   }

   private void receive(HttpServletRequest request, HttpServletResponse response) throws IOException {
      // Path info is "/{token}/{resourceName}".
      String[] parts = StringUtils.split(StringUtils.defaultString(request.getPathInfo()), "/", 2);
      // split skips the leading slash and, with a limit of 2, keeps the rest whole:
      // "/abc/dir/file" gives token "abc" and name "dir/file". A missing path info becomes "",
      // which gives no parts and a 404.
      ImportSocket socket = (parts.length == 2) ? socketsByToken.get(parts[0]) : null;
      // The servlet container decodes the path info, so the %20 in the URL matches the space in
      // the registered name.
      if (socket == null || socket.getResourceInfo(parts[1]) == null) {
         response.sendError(HttpServletResponse.SC_NOT_FOUND);
         return;
      }
      try {
         socket.receive(parts[1], request.getInputStream());
      } catch (IOException | RuntimeException e) {
         log.warn(e, "Upload to socket {0}, resource {1} failed.", socket.getHandle(), parts[1]);
         // Every failure, including a repeated upload or a size mismatch, becomes a 400 carrying
         // the exception's message. The resource's future already holds the error for anyone
         // waiting on it.
         response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
         return;
      }
      response.setStatus(HttpServletResponse.SC_OK);
   }

   /**
    * The URL at which this servlet is mounted, e.g. http://localhost:8080/transfer.
    */
   @Required
   public void setBaseUrl(String baseUrl) {
      this.baseUrl = baseUrl;
   }
}
