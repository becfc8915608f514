/*
 * Shows track info for an item when no tags were fetched: the title and description come from the
 * item, every other field is emptied, the list is refreshed and dialog 2 opens.
 */
package com.mivorio.dev634306.app653003;

final class TrackInfoFallback implements Runnable
{
	final Audio178701 owner;
	final AudioItem item;

	TrackInfoFallback(Audio178701 self, AudioItem item) {
		this.owner = self;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.hideProgress();
		// The list state is saved here before showingTrackInfo is set, the reverse of the order in
		// TrackInfoLoadListener.
		owner.savePlaylistState();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshPlaylistView();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
