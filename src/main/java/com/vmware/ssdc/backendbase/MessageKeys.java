/*
 * Builds message keys for right category names by appending an object type's toString() to a
 * shared prefix, and precomputes the keys for seven object types.
 */
package com.vmware.ssdc.backendbase;

import com.vmware.ssdc.backendbase.interfaces.ObjectType;

/**
 * Message keys for right category names.
 *
 */
public class MessageKeys
{   
   public static final String RIGHT_CATEGORY_NAME = "RIGHT_CATEGORY_NAME_";
    
   /**
    * A null objectType throws NullPointerException when toString() is called on it.
    */
   public static String CreateRightCategoryNameKey(ObjectType objectType)
   {
      return RIGHT_CATEGORY_NAME + objectType.toString();
   }
   
   /**
    * These run once at class load; the prefix is a compile-time constant, so it is available
    * before these initializers call the factory.
    */
   public static final String RIGHT_CATEGORY_NAME_VAPP = CreateRightCategoryNameKey(ObjectType.VAPP);
   public static final String RIGHT_CATEGORY_NAME_CATALOG = CreateRightCategoryNameKey(ObjectType.CATALOG);
   public static final String RIGHT_CATEGORY_NAME_CATALOG_ITEM = CreateRightCategoryNameKey(ObjectType.CATALOG_ITEM);
   public static final String RIGHT_CATEGORY_NAME_TEMPLATE = CreateRightCategoryNameKey(ObjectType.TEMPLATE);
   public static final String RIGHT_CATEGORY_NAME_ORGANIZATION = CreateRightCategoryNameKey(ObjectType.ORGANIZATION);
   public static final String RIGHT_CATEGORY_NAME_ORG_VDC = CreateRightCategoryNameKey(ObjectType.ORG_VDC);
   public static final String RIGHT_CATEGORY_NAME_USER = CreateRightCategoryNameKey(ObjectType.USER);
}
