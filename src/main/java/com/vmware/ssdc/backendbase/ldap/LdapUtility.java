package com.vmware.ssdc.backendbase.ldap;

import com.vmware.ssdc.backendbase.EmailManager;
import com.vmware.ssdc.backendbase.LdapSchema;
import com.vmware.ssdc.backendbase.interfaces.Constants;
import com.vmware.ssdc.backendbase.interfaces.LdapGroupInfo;
import com.vmware.ssdc.backendbase.interfaces.LdapUserInfo;
import com.vmware.ssdc.backendbase.ldap.interfaces.ILdapGroup;
import com.vmware.ssdc.backendbase.ldap.interfaces.ILdapProvider;
import com.vmware.ssdc.backendbase.ldap.interfaces.ILdapUser;
import com.vmware.ssdc.backendbase.util.EntityRefUtil;
import com.vmware.ssdc.library.types.EnumEmailerExceptionHandling;
import com.vmware.ssdc.util.CoreLocalizationUtils;
import com.vmware.ssdc.util.LocaleManagerService;
import com.vmware.ssdc.util.StringComparison;
import com.vmware.ssdc.util.StringHelper;
import com.vmware.ssdc.util.crypto.X509Util;
import com.vmware.vcloud.api.presentation.annotation.StringFormatType;
import com.vmware.vcloud.api.presentation.entity.org.GroupSpec;
import com.vmware.vcloud.api.presentation.entity.org.IdentityProviderType;
import com.vmware.vcloud.api.presentation.entity.org.UserGroup;
import com.vmware.vcloud.api.presentation.entity.org.UserSpec;
import com.vmware.vcloud.api.presentation.entity.system.LdapAuthenticationMechanism;
import com.vmware.vcloud.api.presentation.entity.system.LdapGroupAttributes;
import com.vmware.vcloud.api.presentation.entity.system.LdapSpec;
import com.vmware.vcloud.api.presentation.entity.system.LdapUserAttributes;
import com.vmware.vcloud.common.model.BaseObjectId;

import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;

import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.apache.commons.lang.StringUtils;

public class LdapUtility {

    public static Map<String, Attribute> getAttributesMap(Name name, Attributes attributes) throws NamingException {
        Map<String, Attribute> map = new CaseInsensitiveMap();
        NamingEnumeration allAttrs = attributes.getAll();

        Attribute dnAttr = new BasicAttribute("DN");
        dnAttr.add(name);
        map.put("DN", dnAttr);

        while (allAttrs.hasMore()) {
            Attribute attribute = (Attribute) allAttrs.next();
            map.put(attribute.getID(), attribute);
        }

        return map;
    }

    private enum OBJECT_CLASS {
        USER,
        GROUP,
        UNKNOWN
    }

    private static OBJECT_CLASS getObjectClass(Attribute objectClassAttr, LdapAttributeMapper mapper) {
        NamingEnumeration objectClass;
        try {
            objectClass = objectClassAttr.getAll();
        } catch (NamingException e) {
            return OBJECT_CLASS.UNKNOWN;
        }
        while (objectClass.hasMoreElements()) {
            String nextClass = (String) objectClass.nextElement();
            if (nextClass.equalsIgnoreCase(mapper.getGroupObjectClass())) {
                return OBJECT_CLASS.GROUP;
            } else if (nextClass.equalsIgnoreCase(mapper.getUserObjectClass())) {
                return OBJECT_CLASS.USER;
            }
        }
        return OBJECT_CLASS.UNKNOWN;
    }

    public static LdapGroup convertToGroup(Map<String, Attribute> map, LdapAttributeMapper mapper) {
        Attribute objectClassAttr = map.get("objectClass");
        if (getObjectClass(objectClassAttr, mapper) == OBJECT_CLASS.GROUP) {
            return new LdapGroup(map, mapper);
        }
        return null;
    }

    public static LdapUser convertToUser(Map<String, Attribute> map, LdapAttributeMapper mapper, ILdapProvider provider) {
        Attribute objectClassAttr = map.get("objectClass");
        if (getObjectClass(objectClassAttr, mapper) == OBJECT_CLASS.USER) {
            return new LdapUser(map, mapper, provider);
        }
        return null;
    }

    public static List<ILdapGroup> convertMapsToGroups(List<Object> results, LdapAttributeMapper mapper) {
        List<ILdapGroup> groups = new LinkedList<>();
        for (Object obj : results) {
            if (obj instanceof Map<?, ?>) {
                Map<String, Attribute> map = (Map<String, Attribute>) obj;
                LdapGroup grp = convertToGroup(map, mapper);
                if (grp != null) {
                    groups.add(grp);
                }
            }
        }
        return groups;
    }

    public static List<ILdapUser> convertMapsToUser(List<Object> results, LdapAttributeMapper mapper, ILdapProvider provider) {
        List<ILdapUser> users = new LinkedList<>();
        for (Object obj : results) {
            if (obj instanceof Map<?, ?>) {
                Map<String, Attribute> map = (Map<String, Attribute>) obj;
                LdapUser user = convertToUser(map, mapper, provider);
                if (user != null) {
                    users.add(user);
                }
            }
        }
        return users;
    }

    public static String singleValuePropertyToString(Map<String, Attribute> entry, String propertyName) {
        if (StringHelper.equals(propertyName, "DN", StringComparison.OrdinalIgnoreCase)
                || StringHelper.equals(propertyName, "distinguishedname", StringComparison.OrdinalIgnoreCase)) {
            Attribute dn = entry.get("DN");
            if (dn == null) {
                return "";
            }
            NamingEnumeration dnEnumerations;
            try {
                dnEnumerations = dn.getAll();
            } catch (NamingException e) {
                return "";
            }
            if (dnEnumerations != null && dnEnumerations.hasMoreElements()) {
                return dnEnumerations.nextElement().toString();
            }
        } else {
            List<String> strValues = multiValuePropertyToString(entry, propertyName);
            if (strValues.size() > 0) {
                return strValues.get(0);
            }
        }
        return "";
    }

    public static String multiValuePropertyToString(Map<String, Attribute> entry, String propertyName, String regex) {
        Attribute entryAttribute = entry.get(propertyName);
        Pattern pattern = Pattern.compile(regex, 0);
        if (entryAttribute != null && entryAttribute.size() > 0) {
            for (int i = 0; i < entryAttribute.size(); i++) {
                try {
                    Object val = entryAttribute.get(i);
                    String valStr = valToString(val);
                    Matcher m = pattern.matcher(valStr);
                    if (m.matches()) {
                        if (m.groupCount() == 1) {
                            return m.group(1);
                        } else {
                            return valStr;
                        }
                    }
                } catch (NamingException e) {
                    continue;
                }
            }
        }
        return "";
    }

    public static List<String> multiValuePropertyToString(Map<String, Attribute> entry, String propertyName) {
        Attribute entryAttribute = entry.get(propertyName);
        List<String> values = new LinkedList<>();
        if (entryAttribute != null && entryAttribute.size() > 0) {
            for (int i = 0; i < entryAttribute.size(); i++) {
                Object val;
                try {
                    val = entryAttribute.get(i);
                } catch (NamingException e) {
                    continue;
                }
                String valStr = valToString(val);
                if (!StringUtils.isEmpty(valStr)) {
                    values.add(valStr);
                }
            }
        }
        return values;
    }

    private static String valToString(Object val) {
        if (val instanceof String) {
            return (String) val;
        } else if (val instanceof byte[]) {
            return buildFilterOctetString((byte[]) val);
        }
        return "";
    }

    static String buildFilterOctetString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte aByte : bytes) {
            sb.append(String.format("\\%1$02X", aByte));
        }
        return sb.toString();
    }

    static LdapUserInfo ldapUserToLdapUserInfo(ILdapUser user) {
        LdapUserInfo userInfo = new LdapUserInfo();
        if (user != null) {
            userInfo.DistinguishedName = user.getDistinguishedName();
            userInfo.DisplayName = user.getDisplayName();
            userInfo.Email = user.getEmail();
            userInfo.GivenName = user.getGivenName();
            userInfo.ObjectIdentifier = user.getObjectIdentifier();
            userInfo.Phone = user.getPhone();
            userInfo.Surname = user.getSurname();
            userInfo.Username = user.getUsername();
        }
        return userInfo;
    }

    static LdapGroupInfo ldapGroupToLdapGroupInfo(ILdapGroup group) {
        LdapGroupInfo groupInfo = new LdapGroupInfo();
        if (group != null) {
            groupInfo.DistinguishedName = group.getDistinguishedName();
            groupInfo.Name = group.getName();
            groupInfo.ObjectIdentifier = group.getObjectIdentifier();
        }
        return groupInfo;
    }

    public static String getSecurityAuthenticationString(LdapAuthenticationMechanism mechanism) {
        if (mechanism == LdapAuthenticationMechanism.MD5DIGEST) {
            return "DIGEST-MD5";
        } else if (mechanism == LdapAuthenticationMechanism.KERBEROS) {
            return "GSSAPI";
        } else if (mechanism == LdapAuthenticationMechanism.SIMPLE) {
            return "simple";
        } else if (mechanism == LdapAuthenticationMechanism.NTLM) {
            return "NTLM";
        }
        return "none";
    }

    private static final Pattern ipv6Pattern = Pattern.compile(StringFormatType.IPV6_ADDRESS.getRegEx());

    public static final int LDAP_USE_DEFAULT_PORT = 0;
    public static final int LDAP_SSL_PORT = 636;
    public static final int LDAP_PORT = 389;

    /**
     * Constructs a LDAP URL containing the scheme LDAP or LDAPS (depending on
     * <code>provider.isSsl()</code>), the hostname/port number.
     */
    public static String constructUrl(LdapSpec provider) {
        int port = provider.getPort();

        if (provider.getPort() == LDAP_USE_DEFAULT_PORT) {
            if (provider.isSsl()) {
                port = LdapUtility.LDAP_SSL_PORT;
            } else {
                port = LdapUtility.LDAP_PORT;
            }
        }

        Matcher m = ipv6Pattern.matcher(provider.getHostname());

        // if it's IPV6, then we need to enclose in [], otherwise, just show as plain.
        String urlSafeHost = String.format(m.matches() ? "[%1$s]" : "%1$s",
                provider.getHostname());

        return String.format("%1$s://%2$s:%3$s",
                (provider.isSsl() ? "ldaps" : "ldap"),
                urlSafeHost,
                port);
    }

    public static void copyLdapSchemaToProvider(LdapSpec provider, LdapSchema schema) {
        provider.getUserAttributes().setUserDisplayname(schema.getUserDisplayname());
        provider.getUserAttributes().setUserEmail(schema.getUserEmail() );
        provider.getUserAttributes().setUserGivenname(schema.getUserGivenname());
        provider.getUserAttributes().setUserGroupMembershipIdentifier(schema.getUserGroupMembershipIdentifier());
        provider.getUserAttributes().setUserObjectClass(schema.getUserObjectClass());
        provider.getUserAttributes().setUserObjectIdentifier(schema.getUserObjectIdentifier());
        provider.getUserAttributes().setUserSurname(schema.getUserSurname());
        provider.getUserAttributes().setUserTelephone(schema.getUserTelephone());
        provider.getUserAttributes().setUserName(schema.getUserUsername());

        provider.getGroupAttributes().setGroupGroupMembershipIdentifier(schema.getGroupGroupMembershipIdentifier());
        provider.getGroupAttributes().setGroupMembership(schema.getGroupMembership());
        provider.getGroupAttributes().setGroupName(schema.getGroupName());
        provider.getGroupAttributes().setGroupObjectClass(schema.getGroupObjectClass());
        provider.getGroupAttributes().setGroupObjectIdentifier(schema.getGroupObjectIdentifier());
    }

    public static LdapAttributeMapper convertLdapProviderToMapper(LdapSpec provider) {
        LdapAttributeMapper mapper = new LdapAttributeMapper();
        mapper.setUserDisplayname(provider.getUserAttributes().getUserDisplayname());
        mapper.setUserEmail(provider.getUserAttributes().getUserEmail());
        mapper.setUserGivenname(provider.getUserAttributes().getUserGivenname());
        mapper.setUserGroupMembershipIdentifier(provider.getUserAttributes().getUserGroupMembershipIdentifier());
        mapper.setUserObjectClass(provider.getUserAttributes().getUserObjectClass());
        mapper.setUserObjectIdentifier(provider.getUserAttributes().getUserObjectIdentifier());
        mapper.setUserSurname(provider.getUserAttributes().getUserSurname());
        mapper.setUserTelephone(provider.getUserAttributes().getUserTelephone());
        mapper.setUserGroupBackLink(provider.getUserAttributes().getUserGroupBackLink());
        mapper.setUserName(provider.getUserAttributes().getUserName());
        if (provider.isAltSecurityIdentitiesEnabled()
                && provider.getAuthenticationType() == LdapAuthenticationMechanism.KERBEROS) {
            mapper.setUserNameRegex(provider.getUserNameRegex());
        }

        mapper.setGroupGroupMembershipIdentifier(provider.getGroupAttributes().getGroupGroupMembershipIdentifier());
        mapper.setGroupMembership(provider.getGroupAttributes().getGroupMembership());
        mapper.setGroupName(provider.getGroupAttributes().getGroupName());
        mapper.setGroupObjectClass(provider.getGroupAttributes().getGroupObjectClass());
        mapper.setGroupObjectIdentifier(provider.getGroupAttributes().getGroupObjectIdentifier());
        mapper.setGroupBackLinkIdentifier(provider.getGroupAttributes().getGroupBackLinkIdentifier());
        return mapper;
    }

    public static UserSpec convertToUserSpec(ILdapUser user, BaseObjectId memberSourceId) {
        UserSpec userSpec = new UserSpec();
        userSpec.setSourceEntityRef(EntityRefUtil.createEntityRef(memberSourceId.toString(), "com.vmware.ssdc.backend.membersource"));
        userSpec.setNameInSource(user.getObjectIdentifier());
        userSpec.setFullname(user.getDisplayName());
        userSpec.setEmail(user.getEmail());
        userSpec.setPhoneNumber(user.getPhone());
        userSpec.setName(user.getUsername());
        userSpec.setExternal(true);
        userSpec.setEnabled(true);
        userSpec.setProviderType(IdentityProviderType.INTEGRATED);
        return userSpec;
    }

    public static GroupSpec convertToGroupSpec(ILdapGroup group, BaseObjectId memberSourceId) {
        GroupSpec groupInfo = new GroupSpec();
        groupInfo.setSourceEntityRef(EntityRefUtil.createEntityRef(memberSourceId.toString(), "com.vmware.ssdc.backend.membersource"));
        groupInfo.setNameInSource(group.getObjectIdentifier());
        groupInfo.setName(group.getName());
        groupInfo.setProviderType(IdentityProviderType.INTEGRATED);
        return groupInfo;
    }

    public static LdapGroupAttributes cloneLdapGroupAttributes(LdapGroupAttributes attributes) {
        LdapGroupAttributes clone = new LdapGroupAttributes();
        clone.setGroupBackLinkIdentifier(attributes.getGroupBackLinkIdentifier());
        clone.setGroupGroupMembershipIdentifier(attributes.getGroupGroupMembershipIdentifier());
        clone.setGroupMembership(attributes.getGroupMembership());
        clone.setGroupName(attributes.getGroupName());
        clone.setGroupObjectClass(attributes.getGroupObjectClass());
        clone.setGroupObjectIdentifier(attributes.getGroupObjectIdentifier());
        return clone;
    }

    public static LdapUserAttributes cloneLdapUserAttributes(LdapUserAttributes attributes) {
        LdapUserAttributes clone = new LdapUserAttributes();
        clone.setUserDisplayname(attributes.getUserDisplayname());
        clone.setUserEmail(attributes.getUserEmail());
        clone.setUserGivenname(attributes.getUserGivenname());
        clone.setUserGroupBackLink(attributes.getUserGroupBackLink());
        clone.setUserGroupMembershipIdentifier(attributes.getUserGroupMembershipIdentifier());
        clone.setUserName(attributes.getUserName());
        clone.setUserObjectClass(attributes.getUserObjectClass());
        clone.setUserObjectIdentifier(attributes.getUserObjectIdentifier());
        clone.setUserSurname(attributes.getUserSurname());
        clone.setUserTelephone(attributes.getUserTelephone());
        return clone;
    }

    public static LdapSpec cloneLdapSpec(LdapSpec spec) {
        LdapSpec clone = new LdapSpec();
        clone.setSelf(spec.getSelf());
        clone.setName(spec.getName());
        clone.setAuthenticationType(spec.getAuthenticationType());
        clone.setConnectorType(spec.getConnectorType());
        clone.setGroupAttributes(cloneLdapGroupAttributes(spec.getGroupAttributes()));
        clone.setGroupSearchBase(spec.getGroupSearchBase());
        clone.setGroupSearchBaseEnabled(spec.isGroupSearchBaseEnabled());
        clone.setHostname(spec.getHostname());
        clone.setPassword(spec.getPassword());
        clone.setPort(spec.getPort());
        clone.setRealm(spec.getRealm());
        clone.setSearchBase(spec.getSearchBase());
        clone.setSsl(spec.isSsl());
        clone.setSslAcceptAll(spec.isSslAcceptAll());
        clone.setKeystoreFileName(spec.getKeystoreFileName());
        clone.setKeystore(spec.getKeystore());
        clone.setKeystorePassword(spec.getKeystorePassword());

        clone.setPagedSearchDisabled(spec.isPagedSearchDisabled());
        clone.setPageSize(spec.getPageSize());
        clone.setMaxResults(spec.getMaxResults());
        clone.setMaxUserGroups(spec.getMaxUserGroups());
        clone.setUserAttributes(cloneLdapUserAttributes(spec.getUserAttributes()));
        clone.setUserName(spec.getUserName());

        clone.setSslCertificateFileName(spec.getSslCertificateFileName());
        clone.setSslCertificate(spec.getSslCertificate());

        clone.setAltSecurityIdentitiesEnabled(spec.isAltSecurityIdentitiesEnabled());
        clone.setUserNameRegex(spec.getUserNameRegex());
        clone.setUserNameSearchFormat(spec.getUserNameSearchFormat());

        return clone;
    }

    public static void sendLdapErrorEmail(BaseObjectId orgId, String hostName,
            String userName, String errorMsg) {
        List<Locale> locales = Collections.singletonList(
                LocaleManagerService.getDefaultLocaleManager().getProviderLocale());

        String emailSubject = CoreLocalizationUtils.getLocalizedMessage(
                LdapUtility.class.getClassLoader(), MessageKeys.RESOURCE_BUNDLE_BASENAME,
                locales, "LDAP_ERROR_EMAIL_SUBJECT");

        String emailBody = CoreLocalizationUtils.getLocalizedMessage(
                LdapUtility.class.getClassLoader(), MessageKeys.RESOURCE_BUNDLE_BASENAME,
                locales, "LDAP_ERROR_EMAIL_BODY", hostName, userName, errorMsg);

        EmailManager.getInstance().SendEmailAlerts(orgId, emailSubject, emailBody);
    }

    public static void sendLdapUserSyncErrorEmail(String oldUsername, String newUsername,
            List<String> orgNames) {
        List<Locale> locales = Collections.singletonList(
                LocaleManagerService.getDefaultLocaleManager().getProviderLocale());

        String emailSubject = CoreLocalizationUtils.getLocalizedMessage(
                MessageKeys.RESOURCE_BUNDLE_BASENAME, locales, "LDAP_SYNC_ERROR");

        String orgsList = StringUtils.join(orgNames, " ");

        String emailBody = CoreLocalizationUtils.getLocalizedMessage(
                MessageKeys.RESOURCE_BUNDLE_BASENAME, locales, "LDAP_USER_RENAME_ERROR",
                oldUsername, newUsername, orgsList);

        EmailManager.getInstance().SendEmailToUserGroup(
                Constants.SYS_ORG_ID, UserGroup.Administrators,
                emailSubject,
                emailBody, EnumEmailerExceptionHandling.IgnoreAllExceptions);
    }

    public static void encodeLdapSslCertificate(LdapSpec spec) throws InvalidX509CertificateException {
        if (spec.getSslCertificate() != null) {
            try {
                spec.setSslCertificate(X509Util.getEncodedBytes(spec.getSslCertificate()));
            } catch (CertificateException e) {
                throw new InvalidX509CertificateException(e);
            }
        }
    }

    public static boolean isHostNameValid(String hostName) {
        return StringUtils.isNotEmpty(hostName);
    }

    /**
     * Escapes the characters that are special in LDAP search filters
     * (backslash, asterisk, parentheses and NUL).
     *
     * @return filter whose special characters are replaced with their
     *         escape sequences
     */
    public static final String escapeSearchFilter(String filter) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < filter.length(); i++) {
            char curChar = filter.charAt(i);
            switch (curChar) {
                case '\\':
                    sb.append("\\5c");
                    break;
                case '*':
                    sb.append("\\2a");
                    break;
                case '(':
                    sb.append("\\28");
                    break;
                case ')':
                    sb.append("\\29");
                    break;
                case '\u0000':
                    sb.append("\\00");
                    break;
                default:
                    sb.append(curChar);
            }
        }
        return sb.toString();
    }
}
