/*
 * Stand-in for the animation library (not served by any registry): the animations the app plays.
 */
package com.podcopic.animationlib.library;

public enum AnimationType {
    SlideInDown,
    FlipInX,
    FlipInY
}
