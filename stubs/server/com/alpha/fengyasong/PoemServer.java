/*
 * Stand-in for the app's backend, which can't be had here: a small working replacement on
 * 127.0.0.1:5396 and :8500 (stubs/hosts points the app's host names at this machine). It serves
 * the signed poem audio (the placeholder MP3 under the poem's RC4 keystream), the DES-wrapped
 * lyrics built from the poem's own text, feedback, and the two pages. Only what joined code asks.
 */
package com.alpha.fengyasong;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class PoemServer {
    /** The secrets the server shares with the app (AppSec's placeholders). */
    private static final String DES_KEY = "PASSWORD_KEY_PLACEHOLDER";
    private static final String SIGN_KEY = "SECRET_KEY_PLACEHOLDER";

    public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    public static final List<String[]> feedbacks = Collections.synchronizedList(new ArrayList<String[]>());
    private static HttpServer poems, web;

    public static synchronized void start() throws IOException {
        if (poems != null) return;
        poems = HttpServer.create(new InetSocketAddress("127.0.0.1", 5396), 0);
        poems.createContext("/", PoemServer::poemsSite);
        poems.start();
        web = HttpServer.create(new InetSocketAddress("127.0.0.1", 8500), 0);
        web.createContext("/", PoemServer::webSite);
        web.start();
    }

    private static void poemsSite(HttpExchange ex) throws IOException {
        // the request target as sent: an empty time gives "//<sign>/...", which URI reads as a host
        String path = ex.getRequestURI().toString().split("\\?")[0];
        requests.add(ex.getRequestMethod() + " " + path);
        try {
            int audio = path.indexOf("/appaudio/");
            if (audio >= 0 && ex.getRequestMethod().equals("GET")) {
                // /<time>/<sign>/appaudio/<cate>-<uid>-<voice>; the time may be empty
                String[] head = path.substring(1, audio).split("/", -1);
                String item = path.substring(audio + "/appaudio/".length());
                if (head.length != 2 || !md5Hex(SIGN_KEY + head[0] + "/appaudio/" + item).equals(head[1])) {
                    send(ex, 400, "签名校验失败，请升级到最新版本".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                String[] p = item.split("-");
                String title = poemTitle(p[0], Integer.parseInt(p[1]));
                if (title == null) {
                    send(ex, 404, "没有这首诗词".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                String tag = keyTag(p[0]) + "-" + item;
                send(ex, 200, xor(placeholderMp3(), rc4(tag + title + "fysnovel")));
            } else if (path.startsWith("/applrc/") && ex.getRequestMethod().equals("POST")) {
                if (!tokenOk(ex)) {
                    send(ex, 401, "token".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                String[] p = path.substring("/applrc/".length()).split("-");
                String text = poemText(p[0], Integer.parseInt(p[1]));
                if (text == null) {
                    send(ex, 404, new byte[0]);
                    return;
                }
                StringBuilder lrc = new StringBuilder();
                int ms = 0;
                for (String sentence : text.replace("\u0002", "").split("(?<=[；。？！])")) {
                    if (sentence.isEmpty()) continue;
                    lrc.append(ms).append('@').append(sentence).append('\n');
                    ms += 300 * sentence.length();
                }
                send(ex, 200, des(Cipher.ENCRYPT_MODE, lrc.toString().getBytes(StandardCharsets.UTF_8)));
            } else {
                send(ex, 404, new byte[0]);
            }
        } catch (Exception e) {
            send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void webSite(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        requests.add(ex.getRequestMethod() + " " + path);
        if (path.equals("/feedback/") && ex.getRequestMethod().equals("POST")) {
            if (!tokenOk(ex)) {
                send(ex, 401, new byte[0]);
                return;
            }
            Map<String, String> form = form(ex.getRequestBody());
            feedbacks.add(new String[]{form.get("good"), form.get("bad")});
            send(ex, 200, new byte[0]);
        } else if (path.equals("/about_note.html")) {
            page(ex, "免责声明", "本应用所收诗词文本来自公开的古籍，朗读与注释仅供学习参考。");
        } else if (path.equals("/user_zh_cn.html")) {
            page(ex, "用户协议", "使用本应用即表示同意：本应用仅在本机保存收藏与闹钟设置，不收集个人信息。");
        } else {
            send(ex, 404, new byte[0]);
        }
    }

    private static String keyTag(String cate) {
        switch (cate) {
            case "shijing": return "gushi";
            case "sanbai": return "tangshi";
            case "tsci": return "mingci";
            default: return "guwen";
        }
    }

    private static String poemTitle(String cate, int uid) {
        String[] titles = cate.equals("shijing") ? PoemConst.shijing_title : cate.equals("sanbai") ? PoemConst.sanbai_title
                : cate.equals("tsci") ? MingCiConst.tsci_title
                : PoemConst.guwenCateInfo.containsKey(cate) ? PoemConst.guwenCateInfo.get(cate).chapters : null;
        return titles != null && uid >= 1 && uid <= titles.length ? titles[uid - 1] : null;
    }

    private static String poemText(String cate, int uid) {
        String[] texts = cate.equals("shijing") ? PoemWenConst.shijing_cont : cate.equals("sanbai") ? PoemWenConst.sanbai_cont
                : cate.equals("tsci") ? MingCiWenConst.tsci_cont : cate.equals("szj") ? YunwenConst.szj
                : cate.equals("qzw") ? YunwenConst.qzw : cate.equals("slqms") ? YunwenConst.slqms
                : cate.equals("slqmx") ? YunwenConst.slqmx : null;
        return texts != null && uid >= 1 && uid <= texts.length ? texts[uid - 1] : null;
    }

    /** A token is Base64(DES("<millis>fys<digit>")). */
    private static boolean tokenOk(HttpExchange ex) {
        try {
            String token = ex.getRequestHeaders().getFirst("token");
            byte[] plain = des(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(token));
            return new String(plain, StandardCharsets.UTF_8).matches("\\d+fys\\d");
        } catch (Exception e) {
            return false;
        }
    }

    private static byte[] des(int mode, byte[] in) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(DES_KEY.getBytes(StandardCharsets.UTF_8))));
        return cipher.doFinal(in);
    }

    private static String md5Hex(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
            hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** MPEG-1 Layer III frames of silence (128 kbit/s, 44.1 kHz, mono). */
    static byte[] placeholderMp3() {
        byte[] mp3 = new byte[417 * 12];
        for (int f = 0; f < 12; f++) {
            mp3[f * 417] = (byte) 0xFF;
            mp3[f * 417 + 1] = (byte) 0xFB;
            mp3[f * 417 + 2] = (byte) 0x90;
            mp3[f * 417 + 3] = (byte) 0xC4;
        }
        return mp3;
    }

    /** The RC4 keystream of the UTF-8 key, as long as the placeholder. */
    private static byte[] rc4(String key) {
        byte[] k = key.getBytes(StandardCharsets.UTF_8);
        int[] s = new int[256];
        for (int i = 0; i < 256; i++) s[i] = i;
        for (int i = 0, j = 0; i < 256; i++) {
            j = (j + s[i] + (k[i % k.length] & 0xff)) % 256;
            int t = s[i]; s[i] = s[j]; s[j] = t;
        }
        byte[] out = new byte[417 * 12];
        for (int n = 0, i = 0, j = 0; n < out.length; n++) {
            i = (i + 1) % 256;
            j = (j + s[i]) % 256;
            int t = s[i]; s[i] = s[j]; s[j] = t;
            out[n] = (byte) s[(s[i] + s[j]) % 256];
        }
        return out;
    }

    private static byte[] xor(byte[] a, byte[] b) {
        byte[] out = new byte[a.length];
        for (int i = 0; i < a.length; i++) out[i] = (byte) (a[i] ^ b[i]);
        return out;
    }

    private static Map<String, String> form(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        Map<String, String> form = new HashMap<>();
        for (String pair : buf.toString("UTF-8").split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        return form;
    }

    private static void page(HttpExchange ex, String title, String body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        send(ex, 200, ("<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>" + title
                + "</h3><p>" + body + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
