/*
 * Record for one collection, with per-chapter title, author and voice arrays.
 */
package com.alpha.fengyasong;

class GuwenCate {
    String title;
    String tag;
    String author;
    int chaptNum;
    String[] chapters;
    String[] chaptAuthors;
    String[] voices;
}
