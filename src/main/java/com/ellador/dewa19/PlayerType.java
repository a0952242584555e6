/*
 * A single-constant enum, so STREAM is the only player type.
 */
package com.ellador.dewa19;

/**
 * How the audio service plays a track; its ordinal is the PLAYER_TYPE extra (0 for STREAM).
 */
public enum PlayerType {
    STREAM
}
