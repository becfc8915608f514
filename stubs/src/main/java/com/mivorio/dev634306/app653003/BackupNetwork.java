package com.mivorio.dev634306.app653003;

/**
 * Stand-in for an outside ad SDK (backup banner ads): never available, never shows an ad.
 */
final class BackupNetwork extends AdNetwork {
}
