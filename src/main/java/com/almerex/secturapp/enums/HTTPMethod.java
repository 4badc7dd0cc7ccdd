/*
 * The two verbs Api.getURL tells apart; only Post gets the token.
 */
package com.almerex.secturapp.enums;

public enum HTTPMethod {
    Post, Get
}
