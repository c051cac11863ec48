/*
 * Holds shared compile-time constants: a count, an ad key, a channel name, reference-type keys,
 * and keys for passing a transition picture and a current index.
 */
package com.alpha.fengyasong;

public class AppConstants
{
    public static final int read2play = 10;
    public static final String FYS_AD1 = "ad1";
    public static final String APP_CHANNEL = "huawei";
    public static final String POEM_REF_BUZHU = "buzhu";
    public static final String POEM_REF_MSZS = "mszs";
    public static final String TRANSITION_PIC = "transitionPic";
    public static final String CURRENT_INDEX = "currentIndex";
}
