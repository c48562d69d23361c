/*
 * Two background kinds; the lowercase constant names are what get serialized.
 */
package com.lanvevan.present.dto.shared;

public enum PageBackgroundType {
    solid,
    image
}
