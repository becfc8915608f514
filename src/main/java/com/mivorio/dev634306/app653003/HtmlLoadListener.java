package com.mivorio.dev634306.app653003;

final class HtmlLoadListener implements HtmlLoadTask.Listener
{
	final Audio178701 owner;
	final AudioItem item;
	
	HtmlLoadListener(Audio178701 self, AudioItem item)
	{
		this.owner = self;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info)
	{
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onStatus(String url, int responseCode)
	{
		// Only codes -3 and -1 store the url on the owner; all other codes are ignored.
		switch (responseCode)
		{
			case -3:
			case -1:
				owner.lastBadHtml = url;
				return;
			default:
		}
		return;
	}
}
