/*
 * Wraps the id string and gives it value equality, string ordering and conversions. The from
 * factories accept strings, URNs, URIs, UUIDs, EntityRefs and numbers, while toURI and toBytes
 * turn an id back into a URN or 16 bytes. Null inputs to the reference factories give null rather
 * than an id.
 */
package com.vmware.vcloud.common.model;

import java.io.Serializable;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import com.vmware.vcloud.api.presentation.entity.common.EntityRef;

/**
 * The id of a stored object: a UUID string. Generated ids are random UUIDs; the fixed ids of
 * {@link #from(int, String)} are name-based UUIDs of the type string and the number, so the same
 * number with another type string is another id.
 */
public class BaseObjectId implements Serializable, Comparable<BaseObjectId> {

   private static final long serialVersionUID = 1L;

   private static final String URN_PREFIX = "urn:uuid:";

   private final String id;

   /**
    * Stores the string as given, with no UUID check; only toBytes parses it.
    */
   public BaseObjectId(String id) {
      this.id = id;
   }

   /**
    * Hashes the decimal text alone, so new BaseObjectId(5) is the name UUID of "5", while from(5,
    * type) hashes "type:5" and gives a different id.
    */
   public BaseObjectId(int number) {
      this(nameUuid(Integer.toString(number)));
   }

   public static BaseObjectId generate() {
      return new BaseObjectId(UUID.randomUUID().toString());
   }

   public static BaseObjectId from(String id) {
      if (id == null) {
         return null;
      }
      // Strips the urn:uuid: prefix, so from(id.toURI().toString()) equals id.
      return new BaseObjectId(id.startsWith(URN_PREFIX) ? id.substring(URN_PREFIX.length()) : id);
   }

   public static BaseObjectId from(int number) {
      return new BaseObjectId(number);
   }

   public static BaseObjectId from(int number, String type) {
      return new BaseObjectId(nameUuid(type + ":" + number));
   }

   public static BaseObjectId from(UUID uuid) {
      return uuid == null ? null : new BaseObjectId(uuid.toString());
   }

   public static BaseObjectId from(URI uri) {
      return uri == null ? null : from(uri.toString());
   }

   public static BaseObjectId from(EntityRef ref) {
      return ref == null ? null : from(ref.getId());
   }

   private static String nameUuid(String name) {
      return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString();
   }

   public String getId() {
      return id;
   }

   /** The 16 bytes of the UUID, most significant first. */
   public byte[] toBytes() {
      // Throws IllegalArgumentException when the id is not a UUID string.
      UUID uuid = UUID.fromString(id);
      return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits())
            .putLong(uuid.getLeastSignificantBits()).array();
   }

   public URI toURI() {
      return URI.create(URN_PREFIX + id);
   }

   @Override
   public int compareTo(BaseObjectId other) {
      // Plain string order, compared character by character, and case-sensitive like equals.
      return id.compareTo(other.id);
   }

   @Override
   public boolean equals(Object o) {
      return o instanceof BaseObjectId && id.equals(((BaseObjectId) o).id);
   }

   @Override
   public int hashCode() {
      return id.hashCode();
   }

   @Override
   public String toString() {
      return id;
   }
}
