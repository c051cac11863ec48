/*
 * Static helpers shared across screens: picking a background image from an id, and holding,
 * choosing and applying typefaces. loadFonts fills two fonts eagerly, so getPageFont only returns
 * a non-null lxgwFont after it has run. The pxzs font is loaded lazily inside getPageFont.
 * replaceFont and replaceFont2 walk a view tree and apply the chosen typeface to its text views.
 */
package com.alpha.fengyasong;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

public class CommUtils {
    public static Typeface defaultFont=Typeface.DEFAULT;
    public static Typeface dfdkFont;  //东方大楷
    public static Typeface lxgwFont; //霞鹜文楷
    public static Typeface pxzsFont;

    /**
     * Counts pxzs load attempts so that getPageFont tries at most three times.
     */
    private static int loadPxzsCnt=0;
    /**
     * viewID modulo 12 picks one of twelve images, so 25 selects colorcloud2. A negative id gives
     * a negative remainder, for example -1, which falls to the default image.
     */
    public static void setBackPic (ImageView imageView,long viewID) {
        switch ((int) (viewID % 12)) {
            case 0:
                imageView.setImageResource(R.drawable.colorcloud1);
                break;
            case 1:
                imageView.setImageResource(R.drawable.colorcloud2);
                break;
            case 2:
                imageView.setImageResource(R.drawable.colorcloud3);
                break;
            case 3:
                imageView.setImageResource(R.drawable.colorcloud4);
                break;
            case 4:
                imageView.setImageResource(R.drawable.colorcloud5);
                break;
            case 5:
                imageView.setImageResource(R.drawable.colorcloud6);
                break;
            case 6:
                imageView.setImageResource(R.drawable.hongxia1);
                break;
            case 7:
                imageView.setImageResource(R.drawable.hongxia2);
                break;
            case 8:
                imageView.setImageResource(R.drawable.cloud7);
                break;
            case 9:
                imageView.setImageResource(R.drawable.cloud8);
                break;
            case 10:
                imageView.setImageResource(R.drawable.cloud9);
                break;
            case 11:
                imageView.setImageResource(R.drawable.cloud10);
                break;
            default:
                imageView.setImageResource(R.drawable.colorcloud1);
                break;
        }
    }

    public static void loadFonts(Context context) {
        dfdkFont=Typeface.createFromAsset(context.getAssets(),"fonts/Alimama_DongFangDaKai_Regular.otf");
        lxgwFont=Typeface.createFromAsset(context.getAssets(),"fonts/LXGWWenKaiGBScreen.ttf");
    }

    /**
     * pageFont 0 gives the system default, 1 the font from loadFonts and 2 the lazily loaded pxzs
     * font. Any other value returns null, which the replaceFont methods treat as "leave fonts
     * unchanged".
     */
    public static Typeface getPageFont(PoemApplication poemApplication) {
        switch (poemApplication.pageFont) {
            case 0:
                return defaultFont;
            case 1:
                return lxgwFont;
            case 2:
                // Once loaded, the font is reused; while it is still null and three attempts are
                // counted, null is returned.
                if (pxzsFont == null) {
                    if (loadPxzsCnt < 3) { //最多尝试3次
                        pxzsFont=Typeface.createFromAsset(poemApplication.getAssets(),"fonts/maoken_pxzs.ttf");
                        loadPxzsCnt++;
                    }
                }
                return pxzsFont;
            default:
                return null;
        }
    }

    /**
     * Recurses through ViewGroups. Each TextView gets the new typeface but keeps its current
     * style, falling back to NORMAL when it has no typeface. Other views are left alone.
     */
    public static void replaceFont(View v, Typeface typeface) {
        if(v == null || typeface == null) {
            return;
        }
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                replaceFont(child, typeface);
            }
        } else if (v instanceof TextView) {
            ((TextView) v).setTypeface(typeface, ((TextView) v).getTypeface() == null ? Typeface.NORMAL : ((TextView) v).getTypeface().getStyle());
        }
    }
    /**
     * Walks the tree the same way as replaceFont and applies the typeface with the same style
     * rule.
     */
    public static void replaceFont2(View v, Typeface typeface) {
        if(v == null || typeface == null) {
            return;
        }
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                replaceFont2(child, typeface);
            }
        } else if (v instanceof TextView) {
            ((TextView) v).setTypeface(typeface, ((TextView) v).getTypeface() == null ? Typeface.NORMAL : ((TextView) v).getTypeface().getStyle());
        } else if (v instanceof CompoundButton) {
            ((CompoundButton) v).setTypeface(typeface, ((CompoundButton) v).getTypeface() == null ? Typeface.NORMAL : ((CompoundButton) v).getTypeface().getStyle());
        }
    }
}
