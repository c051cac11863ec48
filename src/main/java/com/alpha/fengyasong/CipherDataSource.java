/*
 * Media data source that copies an input stream into a byte array sized to the declared length,
 * XOR-ing each byte with the key byte at the same position as it is read. The first two
 * constructors read the whole stream before returning, and the second also publishes the full
 * buffer into a caller-owned slot. The third fills the buffer on a background thread, so readAt
 * may block until enough bytes arrive. It then flags the slot ready and asks the application to
 * cache the bytes to a file. The filler and the reader share the byte count, the buffer and the
 * closed flag, and coordinate on the buffer's monitor.
 */
package com.alpha.fengyasong;

import android.media.MediaDataSource;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class CipherDataSource extends MediaDataSource {
    private volatile byte[] enc_array;
    private byte[] k_array;
    private InputStream curStream;
    private long dataLen;
    /**
     * A 100 KB chunk buffer for stream reads, used only by the filling code.
     */
    private byte[] buIn = new byte[100*1024];
    /**
     * Count of bytes copied into enc_array so far. readAt compares it with the end of its request.
     */
    private volatile int curLen;
    /**
     * Set to 1 when filling stops, whether the stream ended or failed, or close was called. It
     * lets readAt stop waiting.
     */
    private volatile byte isClose;

    public CipherDataSource(InputStream is, long streamLen, byte[] kArray) {
        this.curStream = is;
        this.dataLen = streamLen;
        this.k_array = kArray;
        // streamLen must fit in an int, and the stream must not yield more bytes than that, or the
        // copy below throws.
        enc_array=new byte[(int)streamLen];
        curLen=0;
        isClose=0;
        int inLen=0;
        int tmpLen=curLen;
        try{
            while ((inLen = curStream.read(buIn)) != -1) {
                synchronized (enc_array) {
                    System.arraycopy(buIn, 0, enc_array, tmpLen, inLen);
                    tmpLen += inLen;
                    curLen=tmpLen;
                    enc_array.notify();
                }
            }
            curStream.close();
            isClose=1;
        }catch (IOException e){
            synchronized (enc_array){
                // Stop readers from waiting for data that will never come
                isClose=1;
                enc_array.notify();
            }
            try { curStream.close(); } catch (IOException ignored) {}
            Log.e("CipherDataSource","error in read stream");
        }
    }
    /**
     * resUid is 1-based. Slot resUid-1 of dataBuffer gets enc_array only when at least streamLen
     * bytes arrived, so a short stream leaves the slot untouched.
     */
    public CipherDataSource(InputStream is, long streamLen, byte[] kArray, byte[][] dataBuffer, int resUid) {
        this.curStream = is;
        this.dataLen = streamLen;
        this.k_array = kArray;
        enc_array=new byte[(int)streamLen];
        curLen=0;
        isClose=0;
        int inLen=0;
        int tmpLen=curLen;
        try{
            while ((inLen = curStream.read(buIn)) != -1) {
                synchronized (enc_array) {
                    System.arraycopy(buIn, 0, enc_array, tmpLen, inLen);
                    tmpLen += inLen;
                    curLen=tmpLen;
                    enc_array.notify();
                }
            }
            if(curLen>=streamLen){
                dataBuffer[resUid-1]=enc_array;
            }
            curStream.close();
            isClose=1;
        }catch (IOException e){
            synchronized (enc_array){
                // Stop readers from waiting for data that will never come
                isClose=1;
                enc_array.notify();
            }
            try { curStream.close(); } catch (IOException ignored) {}
            Log.e("CipherDataSource","error in read stream");
        }
    }
    /**
     * Returns at once while the buffer fills on a new thread. The caller's sideReady and
     * dataBuffer arrays must have at least resUid entries.
     */
    public CipherDataSource(InputStream is, final long streamLen, final byte[] kArray, final byte[][] dataBuffer, final byte[] sideReady, final int resUid, final PoemApplication sysApp, final String resCate, final String resLang) {
        this.curStream = is;
        this.dataLen = streamLen;
        this.k_array = kArray;
        enc_array=new byte[(int)streamLen];
        curLen=0;
        isClose=0;
        // Fill the buffer in the background while readAt waits for the data it needs
        Runnable runnable = new Runnable(){
            public void run(){
                int inLen=0;
                int tmpLen=curLen;
                try{
                    while ((inLen = curStream.read(buIn)) != -1) {
                        synchronized (enc_array) {
                            System.arraycopy(buIn, 0, enc_array, tmpLen, inLen);
                            tmpLen += inLen;
                            curLen=tmpLen;
                            enc_array.notify();
                        }
                        // Checked after every chunk. Once the buffer is full, the slot is flagged
                        // in sideReady and given the same array that readAt reads.
                        if(curLen>=streamLen){
                            sideReady[resUid-1]=1;
                            dataBuffer[resUid-1]=enc_array;
                        }
                    }
                    curStream.close();
                    synchronized (enc_array) {
                        // a stream that ended short wakes the reader waiting past its end
                        isClose=1;
                        enc_array.notify();
                    }
                    // Cache the downloaded voice file
                    if(sysApp!=null){
                        // Example: category c, uid 3 and language en give the file name c3-en.m3en
                        // and the ready-map key c-en.
                        String tmpStoreName = resCate + resUid + "-" + resLang + ".m3en";
                        boolean resSaved = sysApp.outputVoiceFile(tmpStoreName, dataBuffer[resUid - 1]);
                        String cateLangKey = resCate + '-' + resLang;
                        int[] tmpResReady = sysApp.poem_file_ready.get(cateLangKey);
                        // The ready flag and ready file are written only when outputVoiceFile
                        // reports success and the map has an entry for this key.
                        if (resSaved && tmpResReady != null) {
                            tmpResReady[resUid - 1] = 1;
                            sysApp.outputVoiceReadyFile(resLang, true);
                        }
                    }
                }catch (IOException e){
                    synchronized (enc_array){
                        // Stop readers from waiting for data that will never come
                        isClose=1;
                        enc_array.notify();
                    }
                    try { curStream.close(); } catch (IOException ignored) {}
                    Log.e("CipherDataSource","error in read stream");
                }
            }};
        new Thread(runnable).start();
    }

    @Override
    public int readAt(final long pos, final byte[] buffer, final int offset, int size) {
        // Requests are clamped to the declared length, not to the bytes received. With dataLen
        // 1000, pos 950 and size 100, size becomes 50, and the call then waits until all 1000
        // bytes are in.
        if(pos>=dataLen){
            return -1; // -1 indicates EOF
        }else if(pos+size>dataLen){
            size-=(pos+size)-dataLen;
        }
        try{
            synchronized (enc_array){
                // A loop because each chunk notifies once. The reader rechecks after every wake
                // and stops waiting once filling has ended.
                while((pos+size>curLen) && (isClose<=0)){
                    enc_array.wait();
                }
            }
            // Data exceeds
            if(pos+size>curLen){
                return -1; // -1 indicates EOF
            }
            System.arraycopy(enc_array, (int) pos, buffer, offset, size);
            // Restore original data
            for(int i=0;i<size;i++){
                buffer[offset+i]=(byte)((buffer[offset+i])^(k_array[(int)(pos+i)]));
            }
            return size;
        }catch (InterruptedException e){
            Log.e("CipherDataSource","error in read stream");
            return -1; // -1 indicates EOF
        }
    }

    @Override
    public long getSize() {
        return dataLen;
    }

    @Override
    public void close() {
        // Only sets the flag; the filling thread and its stream are left running.
        isClose=1;
    }

}
