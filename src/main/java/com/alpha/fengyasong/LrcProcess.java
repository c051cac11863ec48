/*
 * Loads the timed lines for one chapter of an item and parses them into a shared list that
 * getLrcList exposes. Sources are tried in order: the PoemApplication in-memory arrays (lrc_ready
 * flags and lrc_data strings, indexed by chapNo-1), then a bundled asset or saved file, then a
 * POST to the server carrying version and token headers. File and server bytes pass through
 * AppSec.desDecrypt. Results are written back into the in-memory arrays, so later calls for the
 * same chapter skip I/O. Every load overwrites lrcList, so callers must read getLrcList after
 * readLrc and before the next load.
 */
package com.alpha.fengyasong;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class LrcProcess {
	
	/**
	 * Reused across calls; str2lrclist empties it before each parse, so it only ever holds the
	 * most recent chapter.
	 */
	private List<LrcContent> lrcList = new ArrayList<>();
	private LrcContent mLrcContent;

    /**
     * Reads the whole response body in 1024-byte chunks and decrypts it; any exception leaves the
     * result as "".
     */
    private String getUrlData(String url) {
        String data = "";
        try {
            URL webUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection)webUrl.openConnection();
            InputStream ins = conn.getInputStream();
            ByteArrayOutputStream outs = new ByteArrayOutputStream();
            byte[] bb = new byte[1024];
            int len;
            while ((len = ins.read(bb))!=-1) {
                outs.write(bb,0,len);
            }

            byte[] bMsg = outs.toByteArray();
            ins.close();
            conn.disconnect();

            data = AppSec.desDecrypt(bMsg);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * Returns only the line texts joined by "\n", with the times dropped. chapNo is 1-based and
     * must fit the cached arrays.
     */
    public String getPoemSents(PoemApplication poemApp, String itemNo, int chapNo, OkHttpClient okHClient) {
        String data = "";

        // Cached types are checked in this order, and the first one whose chapter flag is set
        // wins; only "et" is fetched when none is cached.
        String[] lrcTypes = {"et", "qv", "qn"};
        for (String lt : lrcTypes) {
            byte[] ready = poemApp.lrc_ready.get(itemNo+"-"+lt);
            String[] lrc = poemApp.lrc_data.get(itemNo+"-"+lt);
            if (ready != null && lrc != null) {
                if (ready[chapNo-1] > 0) {
                    String ldata = lrc[chapNo - 1];
                    lrcList.clear();
                    str2lrclist(ldata);
                    for (int i=0; i<lrcList.size(); i++) {
                        if (i == 0) {
                            data = lrcList.get(i).getLrcStr();
                        } else {
                            data = data +"\n"+ lrcList.get(i).getLrcStr();
                        }
                    }
                    return data;
                }
            }
        }

        // Not cached locally: fetch the "et" lyrics from the server
        String url = "http://lrc-server.example:5396/applrc/"+itemNo+"-"+chapNo+"-et";
        // An empty token, a thrown request, a non-success status or an empty decrypted body all
        // make this method return "".
        String token = AppSec.getToken();
        if (token.equals("")) {
            return "";
        }
        FormBody formBody = new FormBody.Builder().build();
        Request request = new Request.Builder()
                .url(url).post(formBody)
                .addHeader("ver", AppSec.ver)
                .addHeader("token",token)
                .build();

        try {
            Response response = okHClient.newCall(request).execute();
            if (response.isSuccessful()) {
                data = AppSec.desDecrypt(response.body().bytes());
            }
            response.close();
        } catch (Exception e) {
            return "";
        }

        if (data.equals("")) {
            return "";
        }

        // Cache arrays for "et" are created here only for items listed in guwenCateInfo; any other
        // item returns "" even though the download succeeded.
        byte[] ready = poemApp.lrc_ready.get(itemNo+"-et");
        if (ready == null) {
            if (PoemConst.guwenCateInfo.containsKey(itemNo)) {
                GuwenCate gwtCate = PoemConst.guwenCateInfo.get(itemNo);
                ready = poemApp.initCateLrcData(gwtCate.tag,"et",gwtCate.chaptNum);
            }
            if (ready == null) {
                return "";
            }
        }
        String sents = "";
        String[] lrc = poemApp.lrc_data.get(itemNo+"-et");
        // If the string array is still missing, nothing is cached and the method returns "".
        if (ready != null && lrc != null) {
            ready[chapNo-1] = 1;
            lrc[chapNo-1] = data;
            lrcList.clear();
            str2lrclist(data);
            for (int i=0; i<lrcList.size(); i++) {
                if (i == 0) {
                    sents = lrcList.get(i).getLrcStr();
                } else {
                    sents = sents +"\n"+ lrcList.get(i).getLrcStr();
                }
            }
        }

        return sents;
    }

    /**
     * Returns the time of the chapter's first parsed line, or -1 when no cached, asset or saved
     * copy exists or reading fails. Unlike readLrc, it never contacts the server.
     */
    public int readLocalLrcPos0(PoemApplication poemApp, String itemNo, int chapNo, String lrcType) {
        int cTime = -1;

        byte[] ready = poemApp.lrc_ready.get(itemNo+"-"+lrcType);
        if (ready == null) {
            // The category name decides how many chapters the new flag array gets: the title-array
            // length for the three fixed collections, or chaptNum for guwen items.
            if (itemNo.equals("shijing")) {
                ready = poemApp.initCateLrcData(itemNo,lrcType,PoemConst.shijing_title.length);
            } else if (itemNo.equals("sanbai")) {
                ready = poemApp.initCateLrcData(itemNo,lrcType,PoemConst.sanbai_title.length);
            } else if (itemNo.equals("tsci")) {
                ready = poemApp.initCateLrcData(itemNo,lrcType,MingCiConst.tsci_title.length);
            } else if (PoemConst.guwenCateInfo.containsKey(itemNo)) {
                GuwenCate gwtCate = PoemConst.guwenCateInfo.get(itemNo);
                ready = poemApp.initCateLrcData(gwtCate.tag,lrcType,gwtCate.chaptNum);
            }
            if (ready == null) {
                return cTime;
            }
        }
        String[] lrc = poemApp.lrc_data.get(itemNo + "-" + lrcType);
        if (ready != null && lrc != null) {
            if (ready[chapNo-1] > 0) {
                String data = lrc[chapNo-1];
                str2lrclist(data);
                if (lrcList.size() > 0) {
                    cTime = lrcList.get(0).getLrcTime();
                }
                return cTime;
            }
        }

        int[] ldReady = poemApp.lrc_file_ready.get(itemNo+"-"+lrcType);
        // For example, itemNo "shijing", chapNo 3 and type "et" give "shijing3-et.lrcbin", opened
        // from the "poems/" asset folder when assetsPoems contains "shijing-3".
        String lrcFile = itemNo+chapNo+"-"+lrcType+".lrcbin";
        boolean found = false;
        if (poemApp.assetsPoems.contains(itemNo+"-"+chapNo)) {
            found = true;
        } else if (ldReady != null && ldReady[chapNo-1] > 0) {
            found = true;
        }
        if (found) {
            byte[] lrcBytes;
            int len;
            boolean result = false;
            try {
                FileInputStream fis;
                if (poemApp.assetsPoems.contains(itemNo+"-"+chapNo)) {
                    AssetFileDescriptor afd = poemApp.getResources().getAssets().openFd("poems/"+lrcFile);
                    fis = afd.createInputStream();
                    // The buffer is sized from available(), and the loop below copies each
                    // 10240-byte read into it at the running offset iRemain.
                    lrcBytes = new byte[fis.available()];
                } else {
                    fis = poemApp.openFileInput(lrcFile);
                    lrcBytes = new byte[fis.available()];
                }

                int iRemain = 0;
                byte[] byBuffer = new byte[10240];
                while((len = fis.read(byBuffer)) != -1) {
                    System.arraycopy(byBuffer, 0,lrcBytes,iRemain,len);
                    iRemain += len;
                }
                fis.close();
                result = true;
            } catch (IOException ex) {
                // On a read error, result stays false and the method falls through to return -1.
                lrcBytes = null;
            }
            if (result) {
                String lrcData = AppSec.desDecrypt(lrcBytes);
                ready[chapNo - 1] = 1;
                lrc[chapNo - 1] = lrcData;

                str2lrclist(lrcData);
                if (lrcList.size() > 0) {
                    cTime = lrcList.get(0).getLrcTime();
                }
                return cTime;
            }
        }

        return cTime;
    }

	/**
	 * Fills lrcList for one chapter or, on failure, leaves it as it was and sets mLrcView.errMsg.
	 * Decrypted data is cached in memory from a file or the server. A server download is also
	 * saved to disk and recorded in the file-ready flags.
	 */
	public void readLrc(PoemApplication poemApp, Context context, String itemNo, int chapNo, String lrcType, OkHttpClient okHClient, LrcView mLrcView) {
        byte[] ready = poemApp.lrc_ready.get(itemNo+"-"+lrcType);
        if (ready == null) {
            if (itemNo.equals("shijing")) {
                ready = poemApp.initCateLrcData(itemNo,lrcType,PoemConst.shijing_title.length);
            } else if (itemNo.equals("sanbai")) {
                ready = poemApp.initCateLrcData(itemNo,lrcType,PoemConst.sanbai_title.length);
            } else if (itemNo.equals("tsci")) {
                ready = poemApp.initCateLrcData(itemNo,lrcType,MingCiConst.tsci_title.length);
            } else if (PoemConst.guwenCateInfo.containsKey(itemNo)) {
                GuwenCate gwtCate = PoemConst.guwenCateInfo.get(itemNo);
                ready = poemApp.initCateLrcData(gwtCate.tag,lrcType,gwtCate.chaptNum);
            }
            if (ready == null) {
                // No flag array could be created for this item, so nothing can be cached and the
                // error is reported through the view.
                mLrcView.errMsg = "应用错误，请稍后重试或升级版本";
                return;
            }
        }
        String[] lrc = poemApp.lrc_data.get(itemNo + "-" + lrcType);
        if (ready != null && lrc != null) {
            if (ready[chapNo-1] > 0) {
                String data = lrc[chapNo-1];
                str2lrclist(data);
                return;
            }
        }

        // Per-chapter flags marking which chapters were saved to app storage by an earlier
        // download.
        int[] ldReady = poemApp.lrc_file_ready.get(itemNo+"-"+lrcType);
        String lrcFile = itemNo+chapNo+"-"+lrcType+".lrcbin";
        boolean found = false;
        if (poemApp.assetsPoems.contains(itemNo+"-"+chapNo)) {
            found = true;
        } else if (ldReady != null && ldReady[chapNo-1] > 0) {
            found = true;
        }
        int len;
        byte[] lrcBytes = null;
        if (found) {
            boolean result = false;
            try {
                FileInputStream fis;
                if (poemApp.assetsPoems.contains(itemNo+"-"+chapNo)) {
                    AssetFileDescriptor afd = poemApp.getResources().getAssets().openFd("poems/"+lrcFile);
                    fis = afd.createInputStream();
                    lrcBytes = new byte[fis.available()];
                } else {
                    fis = poemApp.openFileInput(lrcFile);
                    lrcBytes = new byte[fis.available()];
                }

                int iRemain = 0;
                byte[] byBuffer = new byte[10240];
                while((len = fis.read(byBuffer)) != -1) {
                    System.arraycopy(byBuffer, 0,lrcBytes,iRemain,len);
                    iRemain += len;
                }
                fis.close();
                result = true;
            } catch (IOException ex) {
            }
            if (result) {
                String data = AppSec.desDecrypt(lrcBytes);
                ready[chapNo - 1] = 1;
                lrc[chapNo - 1] = data;

                str2lrclist(data);
                return;
            }
        }

        // No local copy: download from the server and cache the result
        String url = "http://lrc-server.example:5396/applrc/"+itemNo+"-"+chapNo+"-"+lrcType;
        String data = "";
        // Without a token the request is not sent.
        String token = AppSec.getToken();
        if (token.equals("")) {
            mLrcView.errMsg = "系统调用出错，请稍后重试或升级版本";
            return;
        }
        FormBody formBody = new FormBody.Builder().build();
        Request request = new Request.Builder()
                .url(url).post(formBody)
                .addHeader("ver", AppSec.ver)
                .addHeader("token",token)
                .build();

        try {
            Response response = okHClient.newCall(request).execute();
            if (response.isSuccessful()) {
                // The raw encrypted bytes are kept so the file saved below matches what the asset
                // and file paths expect to decrypt.
                lrcBytes = response.body().bytes();
                data = AppSec.desDecrypt(lrcBytes);
            }
            response.close();
        } catch (Exception e) {
            mLrcView.errMsg = "古诗词读取异常";
            return;
        }

        // A non-success status also leaves data as "", so it lands here.
        if (data.equals("")) {
            mLrcView.errMsg = "古诗词读取异常";
            return;
        }

        // This write assumes the string array exists.
        ready[chapNo-1] = 1;
        lrc[chapNo-1] = data;

        str2lrclist(data);

        // The flags are updated and persisted only after the bytes were written successfully.
        boolean blnResult = poemApp.outputVoiceFile(lrcFile,lrcBytes);
        if (blnResult && ldReady != null) {
            ldReady[chapNo-1] = 1;
            poemApp.outputVoiceReadyFile(lrcType,false);
        }
    }

    // Each non-empty line has the form "<time>@<text>"
    private void str2lrclist(String data) {
        lrcList.clear();    // the list holds one chapter's lines
        // For example, "0@First\n1500@Second" yields two entries with times 0 and 1500. Lines
        // without "@" are skipped, and text after a second "@" is dropped.
        String[] lrc = data.split("\\n");
        for (int i=0; i<lrc.length; i++) {
            if (lrc[i].equals("")) {
                continue;
            }
            String[] lrcTime = lrc[i].split("@");
            if (lrcTime.length > 1) {
                mLrcContent = new LrcContent();
                mLrcContent.setLrcStr(lrcTime[1]);
                // A non-numeric time throws NumberFormatException out of this method and its
                // callers.
                int currTime = Integer.parseInt(lrcTime[0]);
                mLrcContent.setLrcTime(currTime);
                lrcList.add(mLrcContent);
            }
        }
    }
	
	/**
	 * Converts "mm:ss.xx" to milliseconds by turning both separators into "@" and splitting. For
	 * example, "01:02.30" becomes "01@02@30", giving 60000 + 2000 + 30 = 62030. The third part is
	 * added as-is, and fewer than three parts throws.
	 */
	public int strToTime(String timer){
		timer = timer.replace(":", ".");		
		timer = timer.replace(".", "@");
				
		String[] times = timer.split("@");
	
		return Integer.parseInt(times[0])*60*1000+Integer.parseInt(times[1])*1000
				+ Integer.parseInt(times[2]);
	}

	/**
	 * Returns the live list, not a copy, so the next load changes what callers hold.
	 */
	public List<LrcContent> getLrcList() {
		return lrcList;
	}
}
