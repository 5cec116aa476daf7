package com.mivorio.dev842139.app994730;

/** How the audio screens play their tracks. */
public enum PlayerType {
    STREAM
}
