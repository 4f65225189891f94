/*
 * Stand-in for Glide's GlideBuilder under its obfuscated name; g is the decode format.
 */
package com.bumptech.glide;

import com.bumptech.glide.load.a_2;

public class f_2 {
    public a_2 g;
}
