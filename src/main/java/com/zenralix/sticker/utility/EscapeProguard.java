package com.zenralix.sticker.utility;

/**
 * Class members of implementers won't be obfuscated.
 */
public interface EscapeProguard {
}
