package com.mivorio.dev634306.app653003;

final class TrackInfoLoadListener implements TrackMetadataListener
{
	final Audio178701 owner;
	final AudioItem item;
	
	TrackInfoLoadListener(Audio178701 self, AudioItem item)
	{
		this.owner = self;
		this.item = item;
	}

	@Override
	public final void onTrackMetadata(TrackMetadata tags)
	{
		owner.removeDialog(3);
		owner.hideProgress();
		owner.trackInfoTitle = item.title;
		// Missing tags give empty strings, not null. The stream section is always cleared.
		if (tags != null)
		{
			owner.trackInfoArtist = tags.artist;
			owner.trackInfoAlbum = tags.album;
			owner.trackInfoYear = tags.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshPlaylistView();
		// Set only after the list is refreshed, and before the list state is saved and dialog 2
		// is shown.
		owner.showingTrackInfo = true;
		owner.savePlaylistState();
		owner.showDialog(2);
	}
}
