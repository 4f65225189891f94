/*
 * Stand-in for Glide's DecodeFormat under its obfuscated name.
 */
package com.bumptech.glide.load;

public enum a_2 {
    PREFER_ARGB_8888
}
