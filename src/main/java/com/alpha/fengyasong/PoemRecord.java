package com.alpha.fengyasong;

/**
 * One row of a poem list: uid is 1-based within the collection named by cate (or org).
 */
public class PoemRecord {
    public String title = "";
    public String contAbs = "";
    public String org = "";
    public String cate = "";
    public String author = "";
    public int uid;
}
