package com.mivorio.dev640835.app641925;

/**
 * How podcast tracks are played. STREAM plays them straight from their address.
 */
public enum PlayerType {
    STREAM
}
