/*
 * Stand-in for Glide's GlideModule under the obfuscated name GlideConfiguration implements
 * (no registry serves these names; nothing in the app registers the module).
 */
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a {
    void a(f_2 builder);
}
