package com.mivorio.dev634306.app653003;

final class TrackInfoLoadListener implements TrackTagsListener
{
	final Audio178701 owner;
	final AudioItem item;
	
	TrackInfoLoadListener(Audio178701 self, AudioItem i)
	{
		this.owner = self;
		this.item = i;
	}

	@Override
	public final void onTagsRead(TrackTags tags)
	{
		owner.removeDialog(3);
		owner.loadTrackInfo();
		owner.trackTitle = item.title;
		// Missing tags give empty strings, not null. Genre is always cleared.
		if (tags != null)
		{
			owner.trackArtist = tags.artist;
			owner.trackAlbum = tags.album;
			owner.trackYear = tags.year;
		}
		else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackGenre = "";
		owner.trackDescription = item.description;
		owner.updateTrackInfoDialogViews();
		// Set only after the dialog views are updated, and before the info is saved and dialog 2
		// is shown.
		owner.trackInfoReady = true;
		owner.saveTrackInfo();
		owner.showDialog(2);
	}
}
