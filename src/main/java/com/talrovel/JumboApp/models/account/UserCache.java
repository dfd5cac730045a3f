/*
 * Keeps the current User in memory and mirrors it to the User.FILENAME file through a
 * FileHandlerThread, whose results come back as messages to mUserHandler. loadCurrentUser only
 * requests a read, and the user becomes current later, when the READ message arrives.
 * setCurrentUser replaces the in-memory user, can save or delete the stored files, and notifies
 * registered callbacks when the user changed.
 */
package com.talrovel.JumboApp.models.account;

import android.os.Handler;
import android.os.Message;

import com.talrovel.JumboApp.helper.FileHandlerThread;
import com.talrovel.JumboApp.models.ApplicationData;
import com.talrovel.JumboApp.models.bonus.PunchCard;
import com.yc.utils.common.Util;

import java.util.ArrayList;

public class UserCache {
	private static final String TAG = "UserCache";

	private User mCurrentUser;
	private FileHandlerThread mFileHandlerThread;
	/**
	 * Built without a Looper argument, so it binds to the thread that creates the UserCache, and
	 * file results are handled on that thread.
	 */
	private Handler mUserHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// 1 = read, 2 = write, 3 = delete
			if (msg.what == FileHandlerThread.READ) {
				// Passing false keeps the user just read from being saved straight back to the
				// same file.
				setCurrentUser((User) msg.obj, false);					
				Util.log(false, TAG, "read completed");
			} else if (msg.what == FileHandlerThread.WRITE) {
				Util.log(false, TAG, "write completed");
			} else if (msg.what == FileHandlerThread.DELETE) {
				Util.log(false, TAG, "delete completed");
			}

		}
	};

	private ArrayList<UserChangeCallback> mUserChangeCallbacks;
	
	public UserCache() {
		mUserChangeCallbacks = new ArrayList<UserChangeCallback>();

		mFileHandlerThread = new FileHandlerThread(ApplicationData.getApplicationContext());
		mFileHandlerThread.start();
		mFileHandlerThread.setCallback(mUserHandler);
	}


	public void loadCurrentUser() {
	   mFileHandlerThread.getData(User.FILENAME);
	}

	public void setCurrentUser(User user, boolean writeToCache) {
		User oldUser = mCurrentUser;
		mCurrentUser = user;

		if (writeToCache) {
			if (user != null) {
				mFileHandlerThread.saveData(User.FILENAME, user);
			} else {
			   // Clearing the user also removes the stored punch card file.
			   mFileHandlerThread.delete(User.FILENAME);
			   mFileHandlerThread.delete(PunchCard.FILENAME);
			}
		}

		// User does not override equals, so this compares references, and a user re-read from the
		// file counts as a change.
		if (!areUsersEqual(oldUser, user)) {
			notifyCallbacks(oldUser, user);
		}
	}

	private boolean areUsersEqual(User user1, User user2) {
		if (user1 == null) {
			return user2 == null;
		} else {
			return user1.equals(user2);
		}
	}

	public void addUserChangeCallback(UserChangeCallback callback) {
		// Adding the same callback twice has no effect.
		if (mUserChangeCallbacks.contains(callback) == false) {
			mUserChangeCallbacks.add(callback);
		}
	}

	public void removeUserChangeCallback(UserChangeCallback callback) {
		if (mUserChangeCallbacks.indexOf(callback) >= 0) {
			mUserChangeCallbacks.remove(callback);
		}
	}

	private void notifyCallbacks(User oldUser, User currentUser) {
		for (UserChangeCallback callback:mUserChangeCallbacks) {
			callback.onCurrentUserChanged(oldUser, currentUser);
		}
	}

	public User getCurrentUser() {
		return mCurrentUser;
	}
}
