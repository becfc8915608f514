package com.mivorio.dev634306.app653003;

/**
 * Stand-in for an outside ad SDK (native ads): never available, never shows an ad.
 */
final class NativeNetwork extends AdNetwork {
}
