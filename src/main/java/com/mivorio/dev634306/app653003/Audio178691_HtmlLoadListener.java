/*
 * Forwards HtmlLoadTask callbacks for one AudioItem to the Audio178691 activity. Certain status
 * codes record the URL in its lastBadHtml field, and loaded TrackInfo is handed to showTrackInfo.
 */
package com.mivorio.dev634306.app653003;

final class Audio178691_HtmlLoadListener implements HtmlLoadTask.Listener {
  final Audio178691 outer;
  final AudioItem item;

  Audio178691_HtmlLoadListener(Audio178691 audio, AudioItem audioItem) {
    outer = audio;
    item = audioItem;
  }

  @Override
  public final void onStatus(String url, int code) {
    // Only codes -3 and -1 store the URL; other codes are ignored.
    switch (code) {
      case -3:
      case -1:
        outer.lastBadHtml = url;
        break;
    }
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo) {
    outer.showTrackInfo(item, trackInfo);
  }
}
