/*
 * Shows track info built from the AudioItem alone on the Audio178604 activity. Artist, album, year
 * and shoutcast are set blank and title and description come from the item, then the list is
 * refreshed and dialog 2 replaces dialog 3.
 */
package com.mivorio.dev634306.app653003;

final class Audio178604_TrackInfoFallback implements Runnable {
  final Audio178604 outer;
  final AudioItem item;

  Audio178604_TrackInfoFallback(Audio178604 audio, AudioItem audioItem) {
    outer = audio;
    item = audioItem;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    outer.hideRefreshProgress();
    // Here the playlist position is saved before the fields change; the metadata listener saves it
    // afterwards.
    outer.savePlaylistPosition();
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.refreshTrackList();
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
