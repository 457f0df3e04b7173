/*
 * Holds one named schema record, an int id, a provider string, a read-only flag and two groups of
 * string settings, one for users and one for groups. Each field is reached only through its own
 * getter and setter pair, and none of them validates, trims or copies what it is given. Calls may
 * come in any order, and a field that was never set keeps its Java default.
 */
package com.vmware.ssdc.backendbase;

public class LdapSchema {

	/**
	 * Being a primitive int, schemaId starts at 0, so an unset id cannot be told apart from an
	 * explicit 0.
	 */
	private int schemaId ;
	private String name ;
	private String provider ;
	/**
	 * Starts false; nothing in this class consults the flag, so every setter still changes its
	 * field while it is true.
	 */
	private boolean readOnly ;

	/**
	 * User-side settings; each starts null until its setter runs, so callers must handle null for
	 * any value left unset.
	 */
	private String userObjectClass ;
	private String userObjectIdentifier ;
	private String userUsername ;
	private String userEmail ;
	private String userDisplayname ;
	private String userGivenname ;
	private String userSurname ;
	private String userTelephone ;
	private String userGroupMembershipIdentifier ;
	/**
	 * Declared with the user fields, but its accessors sit further down, after the group ones.
	 */
	private String userGroupBackLink ;

	/**
	 * Group-side settings, kept apart from the user-side fields above; they also start null.
	 */
	private String groupObjectClass ;
	private String groupObjectIdentifier ;
	private String groupName ;
	private String groupMembership ;
	private String groupGroupMembershipIdentifier ;
	private String groupBackLinkIdentifier ;

	public int getSchemaId() {
		return schemaId;
	}

	public void setSchemaId(int schemaId) {
		this.schemaId = schemaId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	/**
	 * The parameter is named isReadOnly but is stored in readOnly, which isReadOnly() returns.
	 */
	public void setReadOnly(boolean isReadOnly) {
		this.readOnly = isReadOnly;
	}

	public String getUserObjectClass() {
		return userObjectClass;
	}

	public void setUserObjectClass(String userObjectClass) {
		this.userObjectClass = userObjectClass;
	}

	public String getUserObjectIdentifier() {
		return userObjectIdentifier;
	}

	public void setUserObjectIdentifier(String userObjectIdentifier) {
		this.userObjectIdentifier = userObjectIdentifier;
	}

	public String getUserUsername() {
		return userUsername;
	}

	public void setUserUsername(String userUsername) {
		this.userUsername = userUsername;
	}

	public String getUserEmail() {
		return userEmail;
	}

	public void setUserEmail(String userEmail) {
		this.userEmail = userEmail;
	}

	public String getUserDisplayname() {
		return userDisplayname;
	}

	public void setUserDisplayname(String userDisplayname) {
		this.userDisplayname = userDisplayname;
	}

	public String getUserGivenname() {
		return userGivenname;
	}

	public void setUserGivenname(String userGivenname) {
		this.userGivenname = userGivenname;
	}

	public String getUserSurname() {
		return userSurname;
	}

	public void setUserSurname(String userSurname) {
		this.userSurname = userSurname;
	}

	public String getUserTelephone() {
		return userTelephone;
	}

	public void setUserTelephone(String userTelephone) {
		this.userTelephone = userTelephone;
	}

	public String getUserGroupMembershipIdentifier() {
		return userGroupMembershipIdentifier;
	}

	/**
	 * Stores the argument as given, null or empty included, so a later get returns exactly that
	 * value.
	 */
	public void setUserGroupMembershipIdentifier(
			String userGroupMembershipIdentifier) {
		this.userGroupMembershipIdentifier = userGroupMembershipIdentifier;
	}

	public String getGroupObjectClass() {
		return groupObjectClass;
	}

	public void setGroupObjectClass(String groupObjectClass) {
		this.groupObjectClass = groupObjectClass;
	}

	public String getGroupObjectIdentifier() {
		return groupObjectIdentifier;
	}

	public void setGroupObjectIdentifier(String groupObjectIdentifier) {
		this.groupObjectIdentifier = groupObjectIdentifier;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getGroupMembership() {
		return groupMembership;
	}

	public void setGroupMembership(String groupMembership) {
		this.groupMembership = groupMembership;
	}

	public String getGroupGroupMembershipIdentifier() {
		return groupGroupMembershipIdentifier;
	}

	public void setGroupGroupMembershipIdentifier(
			String groupGroupMembershipIdentifier) {
		this.groupGroupMembershipIdentifier = groupGroupMembershipIdentifier;
	}

	/**
	 * Returns the user-side back-link value, which is separate from groupBackLinkIdentifier below.
	 */
	public String getUserGroupBackLink() {
		return userGroupBackLink;
	}

	public void setUserGroupBackLink(String userGroupBackLink) {
		this.userGroupBackLink = userGroupBackLink;
	}

	public String getGroupBackLinkIdentifier() {
		return groupBackLinkIdentifier;
	}

	public void setGroupBackLinkIdentifier(String groupBackLinkIdentifier) {
		this.groupBackLinkIdentifier = groupBackLinkIdentifier;
	}

}
