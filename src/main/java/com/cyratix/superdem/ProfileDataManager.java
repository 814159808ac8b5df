/*
 * Declares profile operations: saving or showing one by index with a boolean callback, clearing
 * and refreshing within a context, and renaming from a base title.
 */
package com.cyratix.superdem;

import android.content.Context;

interface ProfileDataManager
{
	void saveProfile(Context context, int which, ValueProvider<Boolean> callback);
	void clearProfiles(final Context dataContext);
	void refreshProfiles(final Context dataContext);
	void showProfile(Context dataContext, int index, ValueProvider<Boolean> callback);
	void renameProfile(String baseTitle);
}
