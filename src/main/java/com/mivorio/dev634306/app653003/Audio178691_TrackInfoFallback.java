/*
 * Shows track info built from the AudioItem alone on the Audio178691 activity. Artist, album, year
 * and shoutcast are set blank, title and description come from the item, and the playlist state is
 * saved first. The list is then updated and dialog 2 replaces dialog 3.
 */
package com.mivorio.dev634306.app653003;

final class Audio178691_TrackInfoFallback implements Runnable {
  final Audio178691 outer;
  final AudioItem item;

  Audio178691_TrackInfoFallback(Audio178691 audio, AudioItem audioItem) {
    outer = audio;
    item = audioItem;
  }
  
  @Override
  public final void run() {
    outer.removeDialog(3);
    outer.hideRefreshProgress();
    outer.savePlaylistState();
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.updateTrackList();
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
