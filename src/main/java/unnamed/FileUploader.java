/*
 * Uploads a queue of files to an upload server in fixed-size chunks over HTTP POST, then loads a
 * follow-up page. addFile queues {sessionId, path} pairs, and the constructor takes the server
 * address and serial number from the page's pageInfo. startUpload stores the follow-up request and
 * starts a thread whose run takes the queued files in order. For each file, uploadFile loops
 * through readChunk, buildChunkUrl and sendChunk, and reports progress to the page. Per-file state
 * such as the stream, the byte counts, the boundary and the current chunk lives in instance fields
 * that uploadFile resets, so files go through one at a time.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

import multime.MultiME;

public final class FileUploader
implements Runnable {
    private String currentFile;
    /**
     * Header size for the current file. Zero means no header has been sent yet, so readChunk puts
     * the boundary and the header in front of the first chunk only.
     */
    private int headerLength = 0;
    private String sessionId;
    /**
     * totalSize comes from FileView.openStream. sentSize counts file bytes read, not the boundary
     * or header prefix. Both drive progress and the detection of the last chunk.
     */
    private int totalSize;
    private int sentSize;
    /**
     * Result of the most recently uploaded file only; run reads it after the loop to decide
     * whether to load the follow-up page.
     */
    public boolean succeeded = false;
    public InputStream fileStream = null;
    /**
     * Largest POST body in bytes, copied from Utils.uploadChunkSize at class initialization.
     */
    private static int blockSize;
    private byte[] boundaryBytes;
    private byte[] chunkData;
    /**
     * Each element is a String[2] of {sessionId, path}, uploaded in the order added.
     */
    public Vector fileList = new Vector();
    private BrowserPage page;
    private String postData;
    private Hashtable extra;
    private String url;
    private String method;
    private String referer;
    private Param[] params;
    private String uploadHost;
    private String endpoint;
    private String serialNumber;
    private String uploadPath;
    /**
     * Third element returned by FileView.openStream; it is released through FileView.closeQuietly
     * when a file ends.
     */
    private Object streamHandle = null;

    static {
        MultiME.classLoaded("fn");
        blockSize = Utils.uploadChunkSize;
    }

    public final void addFile(String path) {
        // The session id is the current time in milliseconds with the queue size appended. For
        // example, time 5000 with two files already queued gives "50002", so files added in the
        // same millisecond still differ. getUploadKey also reads this field.
        this.sessionId = new StringBuffer().append(this.currentTimestamp()).append(this.fileList.size()).toString();
        String[] entry = new String[2];
        entry[0] = this.sessionId;
        entry[1] = path;
        this.fileList.addElement(entry);
    }

    public FileUploader(BrowserPage browserPage) {
        this.page = browserPage;
        // pageInfo needs at least three "|" fields, and field 2 needs three "," parts, or an array
        // index exception is thrown. For example, "x|S1|h,80,/u" gives serial "S1", uploadHost
        // "h:80" and endpoint "/u".
        String[] fields = Utils.split(browserPage.pageInfo, "|");
        this.serialNumber = fields[1];
        String server = fields[2];
        String[] parts = Utils.split(server, ",");
        String host = parts[0];
        String port = parts[1];
        this.endpoint = parts[2];
        this.uploadHost = new StringBuffer().append(host).append(":").append(port).toString();
    }

    public final synchronized void startUpload(String url, String method, String referer, Param[] params, String postData, Hashtable extra) {
        this.url = url;
        this.method = method;
        this.referer = referer;
        this.params = params;
        this.postData = postData;
        this.extra = extra;
        // Clears any earlier cancel so that it does not stop this run at its first check. Each
        // call starts its own thread.
        this.page.cancelled = false;
        new Thread(this).start();
    }

    public final boolean sendChunk() {
        boolean sent = false;
        HttpConnection httpConnection = null;
        OutputStream outputStream = null;
        try {
            // Returns false when Utils.open gives no connection; the finally block still runs with
            // nothing to close.
            httpConnection = Utils.open(new StringBuffer("http://").append(this.uploadHost).append(this.uploadPath).toString());
            if (httpConnection == null) {
                return false;
            }
            httpConnection.setRequestMethod("POST");
            httpConnection.setRequestProperty("Content-Type", "text/xml");
            httpConnection.setRequestProperty("Connection", "close");
            outputStream = httpConnection.openOutputStream();
            outputStream.write(this.chunkData);
            outputStream.close();
            String result = httpConnection.getHeaderField("upload_rst");
            // an upload_rst header other than "0" counts as success
            if (result == null || "0".equals(result)) {
                sent = false;
            } else {
                sent = true;
            }
        }
        catch (IOException ioException) {
            sent = false;
        }
        finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                }
                catch (IOException ioException) {}
            }
            if (httpConnection != null) {
                try {
                    httpConnection.close();
                }
                catch (IOException ioException) {}
            }
        }
        return sent;
    }

    /**
     * Example: endpoint "/u", serial "S1", session "X", seq 0 and last gives
     * "/u?sn=S1&session=X&boundary=-----Ajzlizbchdz&seq=0&end=1". The server uses seq and end to
     * put the chunks in order and to find the last one.
     */
    private String buildChunkUrl(int seq, boolean last) {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(this.endpoint).append("?");
        stringBuffer.append("sn=").append(this.serialNumber).append("&");
        stringBuffer.append("session=").append(this.sessionId).append("&");
        stringBuffer.append("boundary=").append("-----Ajzlizbchdz").append("&");
        stringBuffer.append("seq=").append(seq).append("&");
        if (last) {
            stringBuffer.append("end=1");
        } else {
            stringBuffer.append("end=0");
        }
        return stringBuffer.toString();
    }

    /**
     * Header layout: a big-endian short equal to the part length plus 2, so the count includes the
     * short itself, followed by the part.
     */
    private byte[] encodeHeader(String path) throws IOException {
        byte[] part = this.encodeFilenamePart(path);
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);
        dataStream.writeShort(part.length + 2);
        dataStream.write(part);
        byte[] header = byteStream.toByteArray();
        dataStream.close();
        byteStream.close();
        return header;
    }

    /**
     * The name is everything after the last '/', or the whole path when there is none. The part is
     * the byte 1, then the writeUTF form (2-byte length plus bytes) of "filename" and of the name.
     * For "a.txt" that is 1 + 10 + 7 = 18 bytes.
     */
    private byte[] encodeFilenamePart(String path) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1, path.length());
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);
        dataStream.writeByte(1);
        dataStream.writeUTF("filename");
        dataStream.writeUTF(name);
        byte[] part = byteStream.toByteArray();
        dataStream.close();
        byteStream.close();
        return part;
    }

    /**
     * Builds CR LF, the 16-byte marker and CR LF, which is 20 bytes. The same sequence opens the
     * first chunk and closes the last one.
     */
    private void initBoundary() {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(13);
        byteArrayOutputStream.write(10);
        try {
            byteArrayOutputStream.write("-----Ajzlizbchdz".getBytes());
        }
        catch (IOException ioException) {}
        byteArrayOutputStream.write(13);
        byteArrayOutputStream.write(10);
        this.boundaryBytes = byteArrayOutputStream.toByteArray();
        try {
            byteArrayOutputStream.close();
        }
        catch (IOException ioException) {}
    }

    /**
     * number is the 1-based file number and count the file count, both shown in the progress
     * text. Returns whether every chunk of this file was sent.
     */
    private boolean uploadFile(int number, int count) {
        this.reportProgress(fx.dialogMessages[27], 0);
        this.succeeded = false;
        this.page.beginUpload(blockSize);
        int state = 0;
        int seq = 0;
        // These resets make readChunk treat the file as new: a header is sent again and progress
        // starts at zero.
        this.headerLength = 0;
        this.sentSize = 0;
        this.totalSize = 0;
        this.initBoundary();
        // The loop ends after the chunk read with state 1 has been sent, or at a break for a
        // cancel, a read failure or a failed send.
        while (state == 0) {
            if (this.page.cancelled) {
                this.succeeded = false;
                this.chunkData = null;
                break;
            }
            try {
                state = this.readChunk();
            }
            catch (IOException ioException) {
                state = -1;
            }
            if (state == -1) {
                Utils.showAlert(BrowserController.display, fx.dialogMessages[28], this.page);
                this.succeeded = false;
                break;
            }
            // end=1 is sent only with the chunk that readChunk marked as last.
            this.uploadPath = this.buildChunkUrl(seq, state == 1);
            // try each chunk up to three times
            if (!this.sendChunk() && !this.sendChunk() && !this.sendChunk()) {
                this.succeeded = false;
                break;
            }
            ++seq;
            this.chunkData = null;
            // Percent of file bytes read so far; for example, 3000 of 12000 gives 25 (an empty file 100).
            this.reportProgress(new StringBuffer().append(fx.dialogMessages[29]).append("(").append(number).append("/").append(count).append(")").toString(), this.totalSize == 0 ? 100 : (int) (100L * this.sentSize / this.totalSize));
            // Set after each sent chunk, so a later break puts it back to false and a file counts
            // as done only when every chunk went through.
            this.succeeded = true;
        }
        this.chunkData = null;
        this.boundaryBytes = null;
        if (this.fileStream != null) {
            try {
                this.fileStream.close();
            }
            catch (IOException ioException) {}
        }
        this.fileStream = null;
        // Releases the handle from openStream after the stream itself has been closed.
        FileView.closeQuietly(this.streamHandle);
        return this.succeeded;
    }

    /**
     * Returns 0 when more file bytes remain, 1 for the last chunk and -1 when there is no stream
     * or no data. room keeps space for the trailing boundary, and for the first chunk also for the
     * leading boundary and the header. Example: a 1024-byte block and "a.txt" (20-byte header)
     * give 1024 - 20 - 20 - 20 = 964 bytes of file data.
     */
    private int readChunk() throws IOException {
        int result = -1;
        int room = blockSize - this.boundaryBytes.length;
        byte[] prefix = null;
        if (this.fileStream == null) {
            // The stream is opened lazily on the first chunk of each file, because run and
            // uploadFile leave fileStream null between files.
            if (this.currentFile != null && this.currentFile.length() > 0 && this.fileStream == null) {
                Object[] stream = FileView.openStream(this.currentFile);
                this.fileStream = (InputStream)stream[0];
                this.totalSize = (Integer)stream[1];
                this.streamHandle = stream[2];
            }
            if (this.headerLength == 0) {
                byte[] header = this.encodeHeader(this.currentFile);
                room -= header.length;
                room -= this.boundaryBytes.length;
                this.headerLength = header.length;
                prefix = this.concat(this.boundaryBytes, header);
            }
        }
        if (this.fileStream != null) {
            try {
                this.chunkData = Utils.readBytes(prefix, this.fileStream, room);
            }
            catch (IOException ioException) {}
            if (this.chunkData != null) {
                // The prefix length is subtracted so that sentSize counts file bytes only.
                this.sentSize += this.chunkData.length - (prefix == null ? 0 : prefix.length);
                if (this.sentSize < this.totalSize) {
                    result = 0;
                } else {
                    result = 1;
                    // When sentSize reaches totalSize the closing boundary is appended, which is
                    // why room reserved space for it.
                    this.chunkData = this.concat(this.chunkData, this.boundaryBytes);
                }
            }
        }
        return result;
    }

    public final String getUploadKey() {
        int n = 0;
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("file|upload://");
        stringBuffer.append(this.serialNumber).append(":");
        stringBuffer.append(this.sessionId).append(":");
        stringBuffer.append(n);
        return stringBuffer.toString();
    }

    /**
     * The output buffer is sized to the combined length, so it does not grow while writing.
     */
    private byte[] concat(byte[] first, byte[] second) throws IOException {
        int length = first.length + second.length;
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream(length);
        byteStream.write(first);
        byteStream.write(second);
        byte[] joined = byteStream.toByteArray();
        byteStream.close();
        return joined;
    }

    private String currentTimestamp() {
        return Long.toString(System.currentTimeMillis());
    }

    private void reportProgress(String text, int percent) {
        this.page.statusMessage = text;
        this.page.progressValue = percent;
        this.page.updateProgress();
    }

    /**
     * Marks the upload state 0 and shows busy, uploads each queued file, and on success hands over
     * to loadPage with the stored request.
     */
    public void run() {
        boolean clearBusy = false;
        this.page.setUploadState(0);
        this.page.showBusy();
        // clearBusy means the busy state must be cleared in finally.
        clearBusy = true;
        try {
            for (int i = 0; i < this.fileList.size(); ++i) {
                this.sessionId = ((String[])this.fileList.elementAt(i))[0];
                this.currentFile = ((String[])this.fileList.elementAt(i))[1];
                // A stream left open by an earlier file is closed before the next file starts, so
                // readChunk opens a fresh one.
                if (this.fileStream != null) {
                    try {
                        this.fileStream.close();
                    }
                    catch (Exception exception) {}
                }
                this.fileStream = null;
                this.uploadFile(i + 1, this.fileList.size());
            }
            // Only the last file's result is checked here.
            if (this.succeeded) {
                this.page.prepareLoad();
                // Once the page load has started, the finally block skips hiding busy and setting
                // upload state 1.
                clearBusy = false;
                this.page.loadPage(this.url, this.method, this.referer, this.params, this.postData, false, true, true, false, false, this.extra, false);
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        finally {
            if (clearBusy) {
                this.page.hideBusy();
                this.page.refreshDisplay();
                this.page.setUploadState(1);
            }
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("fn");
        blockSize = Utils.uploadChunkSize;
    }

    public static void staticSuperCleaningRoutine() {
    }
}
