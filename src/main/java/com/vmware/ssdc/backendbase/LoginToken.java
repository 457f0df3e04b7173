package com.vmware.ssdc.backendbase;

import com.vmware.ssdc.library.exceptions.LoginTokenException;
import com.vmware.vcloud.common.model.BaseObjectId;

import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

/**
 * An immutable class that represents a user's login credentials.
 * 
 * Note: Serialized LoginTokens can be encrypted to protect them from
 * modification.
 * 
 */
public final class LoginToken implements Serializable
{
   private static final long serialVersionUID = 5416281282603114873L;

   /**
    * 1000 * 60 * 60 = 3,600,000 ms.
    */
   private static final int MS_PER_HOUR = 1000 * 60 * 60;

   private final BaseObjectId orgId;
   private final String username;
   private final long createTime;
   private final long lastRenewTime;

   /**
    * Constructs a LoginToken from the given parameters.
    * 
    * @param orgId The ID of the organization to which the user belongs.
    * @param username The user's username.
    */
   public LoginToken(BaseObjectId orgId, String username)
   {
      if (orgId == null)
      {
         throw new IllegalArgumentException("orgId cannnot be null.");
      }
      if (StringUtils.isBlank(username))
      {
         throw new IllegalArgumentException("username cannot be null, empty, or blank.");
      }

      this.orgId = orgId;
      this.username = username;
      this.createTime = System.currentTimeMillis();
      this.lastRenewTime = createTime;
   }

   /**
    * Used for renewal and deserialization. It enforces 0 < createTime <= lastRenewTime, so a proxy
    * with bad times is rejected.
    */
   private LoginToken(BaseObjectId orgId, String username, long createTime, long lastRenewTime)
   {
      if (orgId == null)
      {
         throw new IllegalArgumentException("orgId cannnot be null.");
      }
      if (StringUtils.isBlank(username))
      {
         throw new IllegalArgumentException("username cannot be null, empty, or blank.");
      }
      if (createTime <= 0)
      {
         throw new IllegalArgumentException("Invalid createTime.");
      }
      if ((lastRenewTime <= 0) || (lastRenewTime < createTime))
      {
         throw new IllegalArgumentException("Invalid lastRenewTime.");
      }

      this.orgId = orgId;
      this.username = username;
      this.createTime = createTime;
      this.lastRenewTime = lastRenewTime;
   }

   /**
    * Format is orgId:username:createTime:lastRenewTime.
    */
   @Override
   public String toString()
   {
      String[] msgParts = new String[]
      {
            orgId.toString(),
            username, Long.toString(createTime),
            Long.toString(lastRenewTime)
      };
      return StringUtils.join(msgParts, ":");
   }

   /**
    * Creates a new token from this token and updates the last renew 
    * time.
    * 
    * @param lifetimeHours The lifetime in hours for which the token
    * remains valid. This value can be less than, equal to, or greater than 0.
    * @return A new token.
    * @throws LoginTokenException If the token has expired. 
    */
   public LoginToken renewToken(long lifetimeHours)
   {
      if (isTokenExpired(lifetimeHours))
      {
         throw new LoginTokenException();
      }

      // createTime is carried over, so renewing never extends the lifetime. With an 8-hour
      // lifetime, a token renewed 7 hours after creation still expires 8 hours after creation.
      return new LoginToken(orgId, username, createTime, System.currentTimeMillis());
   }

   /*
    * Checks if this token has reached end of its lifetime.
    * 
    * Note: Tokens with zero or negative lifetimes are expired as soon as
    * the current time is past their creation time.
    * 
    * Tokens with positive lifetimes are considered expired only if the token age is 
    * greater than their lifetime.
    * 
    * @return True if the token has expired; otherwise, false. 
    */
   private boolean isTokenExpired(long lifetimeHours)
   {
      // For example, 2 hours gives 7,200,000 ms, added to createTime, not to lastRenewTime.
      long durationMs = lifetimeHours * MS_PER_HOUR;

      // This creates the negative-lifetime expiration behavior.     
      return System.currentTimeMillis() > (createTime + durationMs);
   }

   public BaseObjectId getOrgId()
   {
      return orgId;
   }

   public String getUsername()
   {
      return username;
   }

   public long getCreateTime()
   {
      return createTime;
   }

   public long getLastRenewTime()
   {
      return lastRenewTime;
   }

   /**
    * Only the proxy is ever written. Together with readObject below, a LoginToken can only be
    * rebuilt through the checking private constructor.
    */
   private Object writeReplace()
   {
      return new SerializationProxy(this);
   }

   @SuppressWarnings("unused")
   private void readObject(ObjectInputStream stream)
         throws InvalidObjectException
   {
      // Rejects streams that encode LoginToken directly instead of its proxy.
      throw new InvalidObjectException("Serialization proxy required.");
   }

   /*
    * Proxy for serializing the token.
    */
   private static class SerializationProxy implements Serializable
   {
      private static final long serialVersionUID = 7659211646573609402L;
      private final BaseObjectId orgId;
      private final String username;
      private long createTime;
      private long lastRenewTime;

      SerializationProxy(LoginToken token)
      {
         this.orgId = token.orgId;
         this.username = token.username;
         this.createTime = token.createTime;
         this.lastRenewTime = token.lastRenewTime;
      }

      private Object readResolve()
      {
         return new LoginToken(orgId, username, createTime, lastRenewTime);
      }
   }
}
