package com.AlteZo;

/**
 * How the user plays podcast tracks: streamed while playing, or downloaded first.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
