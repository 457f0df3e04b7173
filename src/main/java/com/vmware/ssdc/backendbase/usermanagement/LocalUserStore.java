package com.vmware.ssdc.backendbase.usermanagement;

import com.vmware.ssdc.backendbase.MemberSource;
import com.vmware.ssdc.backendbase.dao.UserDao;
import com.vmware.ssdc.backendbase.dao.impl.HibernateUserDao;
import com.vmware.ssdc.backendbase.services.BeanProvider;
import com.vmware.ssdc.backendbase.util.PasswordUtil;
import com.vmware.vcloud.api.presentation.entity.org.GroupSpec;
import com.vmware.vcloud.api.presentation.entity.org.IdentityProviderType;
import com.vmware.vcloud.api.presentation.entity.org.UserSpec;
import com.vmware.vcloud.backendbase.identity.IdentityService;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.Group;
import com.vmware.vcloud.common.model.User;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.util.LinkedList;
import java.util.List;

import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

/**
 * An implementation of a local user store.
 *
 */
public class LocalUserStore extends AbstractContext {

   private final MemberSource source;
   private final UserDao userDao;
   private final IdentityService identityService;

   /**
    * The logger.
    */
   private static final Logger logger = LoggerHelper.getLogger(LocalUserStore.class.getName());

   /**
    * SQL wildcard character for matching 0 or many characters. It is appended
    * to the search string when a wildcard search is requested.
    */
   private static final String SQL_WILDCARD = "%";

    /**
     * Constructor.
     * @param source the member source backing this store; must not be null
     */
    public LocalUserStore(MemberSource source) {
        // The assert runs only when assertions are enabled; otherwise a null source fails later,
        // at the first call that reads source.
        assert(source != null);
        this.source = source;
        this.userDao = new HibernateUserDao();
        this.identityService = BeanProvider.getInstance().getIdentityService();
    }

   /**
    * The tracker argument is ignored; the id always comes from the source given to the
    * constructor.
    */
   public BaseObjectId getMemberSourceId(Object tracker) {
      return source.getId();
   }

   @Override
   public Boolean authenticateInternal(String userName, char[] password) {

      // Any lookup failure means false rather than an exception. An unknown user returns false
      // silently, and other naming errors are logged first.
      User user;
      try {
         user = getUserInternal(userName);
      } catch (NameNotFoundException e) {
         return false;
      } catch (NamingException e) {
         logger.error(e, "Naming exception");
         return false;
      }

      // The char array is turned into a String because the hash check takes Strings.
      return PasswordUtil.checkPassword(user.getPassword(), String.valueOf(password));
   }

   @Override
   protected AbstractContext resolveNextNamingSystem(Name name) throws NamingException {
      // This store has no nested naming systems, so any name that needs resolving further fails
      // here.
      throw new OperationNotSupportedException();
   }

   @Override
   protected Group getGroupInternal(String name) throws NamingException {
      // Local user users do not have groups.
      throw new OperationNotSupportedException();
   }

   @Override
   protected List<GroupSpec> searchGroupsInternal(String searchString, boolean appendWildCard)
         throws NamingException {
      // Local users do not have groups.
      throw new OperationNotSupportedException();
   }

   @Override
   protected User getUserInternal(String userName) throws NamingException {
      // Every DAO exception, checked or unchecked, is rethrown as a NamingException with the
      // original as root cause, so callers only have to handle naming errors.
      try {
         return userDao.findUserByUserNameAndSource(source.getId(), userName);
      } catch (Exception e) {
         NamingException exception = new NamingException();
         exception.setRootCause(e);

         throw exception;
      }
   }

   @Override
   protected List<UserSpec> searchUsersInternal(String searchString, boolean appendWildCard) {
      // With appendWildCard, "bob" becomes "bob%", a prefix search; otherwise the string is passed
      // on unchanged.
      String usernameSearchString = searchString;
      if(appendWildCard){
         usernameSearchString += SQL_WILDCARD;
      }

      List<User> userModels = userDao.searchUsersBySourceUsername(source.getId(),
                                                                  usernameSearchString);


      // Convert models to weak API type and return.
      List<UserSpec> users = new LinkedList<UserSpec>();
      // The result keeps the DAO's order; no matches gives an empty list, not null.
      for (User m : userModels) {
         users.add(convertToUserInfo(m));
      }
      return users;
   }

   /**
    * Convert from a user model to a user info object.
    *
    * @param user
    *           A reference to the user model to convert.
    * @return Returns a user spec for the passed user model.
    */
   private UserSpec convertToUserInfo(User user) {
      // Every spec gets this store's source reference and the INTEGRATED provider type, whatever
      // the user model holds.
      UserSpec userSpec = new UserSpec();
      userSpec.setSourceEntityRef(source.getEntityRef());
      userSpec.setNameInSource(user.getUsername());
      userSpec.setEmail(user.getEmail());
      userSpec.setName(user.getFullname());
      userSpec.setPhoneNumber(user.getPhone());
      userSpec.setProviderType(IdentityProviderType.INTEGRATED);

      return userSpec;
   }
}
