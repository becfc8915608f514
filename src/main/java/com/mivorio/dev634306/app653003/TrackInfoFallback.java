package com.mivorio.dev634306.app653003;

final class TrackInfoFallback implements Runnable
{
	final Audio178701 owner;
	final AudioItem item;

	TrackInfoFallback(Audio178701 self, AudioItem i) {
		this.owner = self;
		this.item = i;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.loadTrackInfo();
		// Unlike TrackInfoLoadListener, this saves before the fields below are filled in.
		owner.saveTrackInfo();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackGenre = "";
		owner.trackDescription = item.description;
		owner.updateTrackInfoDialogViews();
		owner.trackInfoReady = true;
		owner.showDialog(2);
	}
}
