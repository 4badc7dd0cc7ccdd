/*
 * Extraction modes for imageSrc; its constructor ignores the value it is given.
 */
package com.almerex.secturapp.enums;

public enum ImageExtractMode {
    Normal
}
