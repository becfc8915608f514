/*
 * Closes the owner's dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.mivorio.dev634306.app653003;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Audio178701 owner;

	TrackInfoErrorRunnable(Audio178701 self) {
		this.owner = self;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
