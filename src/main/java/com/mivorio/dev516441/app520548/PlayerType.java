package com.mivorio.dev516441.app520548;

/**
 * How the stations play their tracks: streamed by the audio service
 */
public enum PlayerType {
    STREAM
}
