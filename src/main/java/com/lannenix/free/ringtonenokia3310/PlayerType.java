/*
 * Player kinds; STREAM is the only one defined.
 */
package com.lannenix.free.ringtonenokia3310;

public enum PlayerType {
    STREAM
}
