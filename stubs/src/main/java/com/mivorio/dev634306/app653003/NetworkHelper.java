package com.mivorio.dev634306.app653003;

/**
 * Stand-in for an outside ad SDK (the first banner network): never available, never shows an ad.
 */
final class NetworkHelper extends AdNetwork {
}
