package com.alpha.fengyasong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/** The rules of the poem data that the reading, listing, search, explore and alarm jobs rest on. */
public class PoemDataTest {
    private static void sameLength(int n, String[]... arrays) {
        for (String[] a : arrays) assertEquals(n, a.length);
    }

    @Test
    public void collectionsStayParallel() {
        sameLength(305, PoemConst.shijing_title, PoemConst.shijing_stitle, PoemWenConst.shijing_cont,
                ShijingComm.comm, ShijingZhuan.mszs);
        sameLength(320, PoemConst.sanbai_title, PoemConst.sanbai_author, PoemWenConst.sanbai_cont,
                TangshiComm.comm, SanbaiBuzhu.buzhu, PoemCate.sanbai_cate);
        sameLength(226, PoemConst.qjs_title, PoemConst.qjs_author, PoemWenConst.qjs_read_title,
                PoemWenConst.qjs_read_author, PoemWenConst.qjs_cont, PoemWenConst.qjs_read_cont,
                QjsComm.comm, PoemCate.qjs_cate);
        assertEquals("林升", PoemWenConst.qjs_read_author[71]);
        int tsci = MingCiConst.tsci_title.length;
        assertTrue(tsci >= 323);
        sameLength(tsci, MingCiConst.tsci_author, MingCiConst.tsci_tizhu, MingCiWenConst.tsci_cont,
                MingCiWenConst.tsci_zhushi);
        sameLength(MingCiAuthorZhujie.tsci_author_list.length, MingCiAuthorZhujie.tsci_author_desc);
        sameLength(MingCiAuthorZhujie.tsci_zhujie_tag.length, MingCiAuthorZhujie.tsci_zhujie_desc);
        assertTrue(ShijingZhuan.gudianzhu.length >= 5);

        String[][] yunwen = {YunwenConst.szj, YunwenConst.qzw, YunwenConst.slqms, YunwenConst.slqmx};
        int[] chapters = {21, 13, 15, 15};
        PoemConst.initGuwenCate("");   // again: the lists stay as the class filled them
        assertEquals(4, PoemConst.guwenCateList.size());
        for (int k = 0; k < 4; k++) {
            GuwenCate gwc = PoemConst.guwenCateList.get(k);
            assertEquals(gwc, PoemConst.guwenCateInfo.get(gwc.tag));
            sameLength(chapters[k], yunwen[k], gwc.chapters, gwc.chaptAuthors);
            for (String chapter : yunwen[k]) assertTrue(chapter.endsWith("。"));
        }
    }

    @Test
    public void textsEndWithASentenceMarkForTheReader() {
        for (String[] texts : new String[][]{PoemWenConst.shijing_cont, PoemWenConst.sanbai_cont, MingCiWenConst.tsci_cont})
            for (String s : texts) assertTrue(s, "；。？！".indexOf(s.charAt(s.length() - 1)) >= 0);
        for (String s : PoemWenConst.qjs_read_cont) assertTrue(s.endsWith("。"));
    }

    @Test
    public void titlesHoldWhatTheLibraryMatches() {
        int song = 0;
        for (String t : PoemConst.shijing_title) if (t.contains("颂")) song++;
        assertEquals(40, song);   // 周颂 31, 鲁颂 4, 商颂 5: the "颂" link lists them all
        for (String section : new String[]{"周南", "豳风", "鹿鸣之什", "荡之什", "闵予小子之什", "鲁颂", "商颂"}) {
            boolean found = false;
            for (String t : PoemConst.shijing_title) found |= t.contains(section);
            assertTrue(section, found);
        }
        Set<String> tunes = new HashSet<>();
        for (String c : MingCiData.cipai_list) tunes.add(c.split(" ")[0]);
        for (String t : MingCiConst.tsci_title) {
            assertFalse(t, t.contains(" "));
            assertTrue(t, tunes.contains(t.split("·")[0]));
        }
    }

    @Test
    public void everyIndexRowFindsTheCountItsLabelGives() {
        Map<String, Integer> found = new HashMap<>();
        for (int i = 0; i < MingCiConst.tsci_title.length; i++) {
            found.merge(MingCiConst.tsci_title[i].split("·")[0], 1, Integer::sum);
            found.merge(MingCiConst.tsci_author[i], 1, Integer::sum);
        }
        // where the chinese-poetry package lacks a 词 (王雱's second; no 霜天晓月, 伤春怨, 秋叶香, 锦缠道 of these
        // authors), the authors' quotas were filled with other tunes
        Map<String, Integer> differs = new HashMap<>();
        for (String t : new String[]{"王雱", "霜天晓月", "伤春怨", "秋叶香", "锦缠道"}) differs.put(t, -1);
        for (String t : new String[]{"菩萨蛮", "南乡子", "齐天乐"}) differs.put(t, 1);
        for (String[] index : new String[][]{MingCiData.cipai_list, MingCiData.tsci_author_niandai,
                MingCiData.tsci_author_pinyin, MingCiData.tsci_author_sort})
            for (String row : index) {
                String name = row.split(" ")[0].replace("\u3000", "");
                int label = Integer.parseInt(row.split(" ")[1].replace("首", ""));
                assertEquals(row, label + differs.getOrDefault(name, 0), (int) found.getOrDefault(name, 0));
            }
    }

    @Test
    public void authorNamesAreThoseTheAuthorListsFind() {
        Set<String> listed = new HashSet<>(Arrays.asList(MingCiAuthorZhujie.tsci_author_list));
        Set<String> indexed = new HashSet<>();
        for (String a : MingCiData.tsci_author_niandai) indexed.add(a.split(" ")[0].replace("\u3000", ""));
        for (String a : MingCiConst.tsci_author) {
            if (!a.equals("廖世美")) assertTrue(a, listed.contains(a));   // the first commit's list lacks him
            assertTrue(a, indexed.contains(a));
        }
        Set<String> zhujieTags = new HashSet<>(Arrays.asList(MingCiAuthorZhujie.tsci_zhujie_tag));
        int links = 0;
        for (String notes : MingCiWenConst.tsci_zhushi)
            for (String note : notes.split("\u0003")) {
                String[] parts = note.split("\u0004");
                if (parts.length > 1) { links++; assertTrue(parts[1], zhujieTags.contains(parts[1])); }
            }
        assertTrue(links > 0);
        for (String d : MingCiAuthorZhujie.tsci_zhujie_desc) assertEquals(2, d.split("\u0001").length);
    }

    @Test
    public void recommendedPoemsLieInsideTheirCollections() {
        // rows in ExploreFragment's order: shijing, sanbai, szj, qzw, qjs, slqms, slqmx, tsci
        int[] sizes = {305, 320, 21, 13, 226, 15, 15, MingCiConst.tsci_title.length};
        assertEquals(8, PoemRecSent.rec_sents.length);
        for (int j = 0; j < 8; j++) {
            boolean anyHour = false;
            for (String e : PoemRecSent.rec_sents[j]) {
                String[] f = e.split("\\|");
                assertTrue(e, f.length >= 5 && !f[1].isEmpty() && !f[f.length - 1].isEmpty());
                int uid = Integer.parseInt(f[0]);
                assertTrue(e, uid >= 1 && uid <= sizes[j]);
                anyHour |= f[2].isEmpty();
            }
            assertTrue("row " + j + " needs a line for every hour", anyHour);
        }
        // ZdianFragment's recommended hourly poems
        String[] defaults = {"qzw,1", "szj,1", "shijing,91", "shijing,161", "tsci,323", "shijing,184", "sanbai,85", "sanbai,21"};
        for (String d : defaults) {
            String[] p = d.split(",");
            int uid = Integer.parseInt(p[1]);
            int size = p[0].equals("shijing") ? 305 : p[0].equals("sanbai") ? 320 : p[0].equals("tsci")
                    ? MingCiConst.tsci_title.length : PoemConst.guwenCateInfo.get(p[0]).chaptNum;
            assertTrue(d, uid <= size);
        }
    }
}
