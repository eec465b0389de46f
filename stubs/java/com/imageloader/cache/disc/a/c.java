package com.imageloader.cache.disc.a;

import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;

/** REPLACEMENT (image loader, obfuscated name kept): disc cache file names by the uri's hash. */
public class c implements FileNameGenerator {
    @Override
    public String generate(String imageUri) { return String.valueOf(imageUri.hashCode()); }
}
