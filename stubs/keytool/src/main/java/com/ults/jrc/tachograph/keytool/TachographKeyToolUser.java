/*
 * Stand-in for com.ults.jrc.tachograph.keytool.TachographKeyToolUser, part of a tachograph key tool
 * library that no package registry serves. Written from its only caller (ECDSA in 002_api).
 */
package com.ults.jrc.tachograph.keytool;

import java.io.PrintStream;

/**
 * The user the cryptography works for; it holds the stream that messages for that user go to.
 */
public class TachographKeyToolUser {

    final PrintStream out;

    public TachographKeyToolUser(PrintStream out) {
        this.out = out;
    }
}
