/*
 * Lists the player types; STREAM is the only one defined.
 */
package com.selberia.radioBlackMetal;

// =================================================================================================
public enum PlayerType {
    STREAM
}
