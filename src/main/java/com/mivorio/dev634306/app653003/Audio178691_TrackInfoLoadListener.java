/*
 * Shows metadata for one AudioItem on the Audio178691 activity. Dialog 3 and the refresh indicator
 * are removed, title and description come from the item, and artist, album and year come from the
 * metadata. The list is then updated, the playlist state saved and dialog 2 opened.
 */
package com.mivorio.dev634306.app653003;

final class Audio178691_TrackInfoLoadListener implements TrackMetadataListener {
  final Audio178691 outer;
  final AudioItem item;

  Audio178691_TrackInfoLoadListener(Audio178691 audio, AudioItem audioItem) {
    outer = audio;
    item = audioItem;
  }

  @Override
  public final void onTrackMetadata(TrackMetadata input) {
    outer.removeDialog(3);
    outer.hideRefreshProgress();
    outer.trackInfoTitle = item.title;
    // A null result still opens dialog 2, with the three metadata fields blank, as the fallback
    // runnable does.
    if (input != null) {
      outer.trackInfoArtist = input.artist;
      outer.trackInfoAlbum = input.album;
      outer.trackInfoYear = input.year;
    } else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.updateTrackList();
    outer.showingTrackInfo = true;
    outer.savePlaylistState();
    outer.showDialog(2);
  }
}
