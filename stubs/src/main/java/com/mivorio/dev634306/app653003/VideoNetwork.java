package com.mivorio.dev634306.app653003;

/**
 * Stand-in for an outside ad SDK (video ads): never available, never shows an ad.
 */
final class VideoNetwork extends AdNetwork {
}
