/*
 * Server modes for Api, which reads url_debug for every mode.
 */
package com.almerex.secturapp.enums;

public enum TypeMode {
    Debug
}
