package com.km.edit;

/**
 * Which way FlipTask mirrors: LEFT swaps left and right, TOP swaps top and bottom.
 */
public enum Direction {
    LEFT, TOP
}
