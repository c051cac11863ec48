package com.alpha.fengyasong;

/**
 * Time-tagged 词 lines, "uid|sentence|tag|…" (read by no screen yet).
 */
public class MingCiTime {
    public static String[] tsCiTime = {};
}
