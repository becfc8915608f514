package com.mivorio.dev634306.app653003;

/** How the audio screens play their tracks. */
public enum PlayerType {
    STREAM
}
