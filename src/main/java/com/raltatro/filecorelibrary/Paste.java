/*
 * Clipboard modes: nothing pending, a copy, or a cut of chosen files.
 */
package com.raltatro.filecorelibrary;

public class Paste {

    public enum PasteEnum {
        NONE, COPY, CUT
    }
}
