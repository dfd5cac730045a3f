package com.talrovel.JumboApp.models.account;

/**
 * Called by UserCache only when the old and new user objects differ.
 */
public interface UserChangeCallback {
	/**
	 *
	 * When this function is called, you could for example check if the login has changed or not
	 *
	 * @param oldUser
	 *        	Old user. Value is null if no user was logged in or if this is the first time in this session
	 * @param newUser
	 *          New user. Value is null if the user logged out.
	 */

	void onCurrentUserChanged(User oldUser, User newUser);
}
