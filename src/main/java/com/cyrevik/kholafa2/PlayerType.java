package com.cyrevik.kholafa2;

/**
 * How the user prefers tracks to be played.
 */
public enum PlayerType {
    STREAM
}
