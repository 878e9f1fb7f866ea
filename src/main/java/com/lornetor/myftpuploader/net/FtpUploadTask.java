package com.lornetor.myftpuploader.net;

import com.lornetor.myftpuploader.UploadFile;
import com.lornetor.myftpuploader.listeners.UploadActionListener;
import com.lornetor.myftpuploader.utils.AsciiFileChecker;
import com.lornetor.myftpuploader.utils.BackgroundTask;
import com.lornetor.myftpuploader.utils.ImageResizer;
import com.lornetor.myftpuploader.utils.Log;
import com.lornetor.myftpuploader.utils.MessageBundle;
import com.lornetor.myftpuploader.utils.Preferences;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Class for uploading file to the server. Work is done here...
 */
public final class FtpUploadTask {

    // the files to be uploaded
    private UploadFile[] files = null;

    // used for ftp transfer
    private FTPClient ftpClient = null;

    // when upload started
    private long startTime = 0;

    // the total number of bytes uploaded
    private long bytesUploaded = 0;

    // the total number of bytes that will be uploaded
    private long totalSize = 0;

    // the status message for current action
    private String statusMessage = "";

    // flag to indicate when the work is finished
    private volatile boolean finished = false;

    // the thread used for running the upload
    private BackgroundTask task = null;

    // the upload transfer type (0 = ascii, 1 = binary, 2 = auto-detect)
    private int transferType = 0;

    // the current transfer mode used (-1 = not set, 0 = ascii, 1 = binary)
    private int currentTransferMode = -1;

    // holds the connection parameters
    private String[] connectionParams = null;

    // where files are read
    private BufferedInputStream input = null;

    // where files are written
    private OutputStream output = null;

    // the ftp client reply code
    private int replyCode = 0;

    // uploading directory
    private String remoteDirectory = "";

    // used for tracking the created directory to upload files into
    private HashMap createdDirectories = new HashMap();

    // the names the files were stored under, which makeunique may have changed
    private String[] storedNames = null;

    // upload file being processed now
    private UploadFile currentFile = null;

    // index of upload file being processed now ( for counting purpose )
    private int fileIndex = 0;

    // listener to notify to some action taken when working upload
    private UploadActionListener listener = null;

    // used for getting messages
    private MessageBundle messages = null;

    // used for checking if a file is ascii or binary
    private AsciiFileChecker asciiChecker = null;

    // the web page used for applet
   private URL baseUrl = null;

    // used when zip file checked
    private File zipFile = null;

    // true once the connection phase has been reached
    private boolean connected = false;

    // used for image resize when feature enabled
    private ImageResizer imageResizer = null;

    // set when the upload is cancelled
    private volatile boolean cancelled = false;

    // when cancelled, it is possible to remove previously uploaded files preventing to have a half directory
    // uploaded and in that case to indicate that is true.
    private boolean removeOnCancel = false;

    // the upload result
    private int resultCode = 0;

    /**
     * Constructor for FTPUploadTask.
     * @param files
     * @param transferType
     * @param removeOnCancel
     * @param echo
     * @param baseUrl
     */
    public FtpUploadTask(final UploadFile[] files, final int transferType,
                         final boolean removeOnCancel, final boolean echo, final URL baseUrl) {
        // create new instance of FTP client
        ftpClient = new FTPClient();
        // Echo is passed straight to the client; nothing else in this class reads it.
        ftpClient.setEcho(echo);
        // Own copy: resizeImages replaces entries, and a retried login starts again from the caller's array.
        this.files = files.clone();
        this.transferType = transferType;
        this.removeOnCancel = removeOnCancel;
        this.baseUrl = baseUrl;

        asciiChecker = new AsciiFileChecker();

        messages = MessageBundle.getInstance();

        // count total number of bytes that will be uploaded
        for (int i = 0; i < files.length; i++) {
            // Initial total from the files as given. resetCounters recomputes it after resize or
            // zip has replaced entries.
            totalSize += files[i].length();
        }
    }

    /**
     * Getter for bytesUploaded.
     * @return long
     */
    public long getBytesUploaded() {
        return bytesUploaded;
    }

    /**
     * Getter for fileCount.
     * @return int
     */
    public int getFileCount() {
        return files.length;
    }

    /**
     * Getter for fileIndex.
     * @return int
     */
    public int getFileIndex() {
        return fileIndex;
    }

    /**
     * Gets the number of milliseconds since the process started
     * @return int the elapsed milliseconds
     */
    private int elapsedMillis() {
        // The cast to int wraps once more than Integer.MAX_VALUE milliseconds have passed since
        // startTime.
        return (int) (System.currentTimeMillis() - startTime);
    }

    /**
     * Gets a number of milliseconds remaining to the process end, depending on elapsed time and rate
     * @return int the remaining milliseconds
     */
    public int estimateRemainingTime() {
        // Remaining = bytes left / bytes sent * elapsed. With 1000 total, 250 sent and 5000 ms
        // elapsed: 750 / 250 * 5000 = 15000 ms. Before any byte is counted the double division is
        // infinite and the int cast yields Integer.MAX_VALUE.
        return (int) ((double) (totalSize - getBytesUploaded()) / getBytesUploaded() * elapsedMillis());
    }

    /**
     * Return the percentage of work that has been done.
     * @return int - from 0 to 100.
     */
    public int getProgressPercent() {
        // With 250 of 1000 bytes the result is 25. When totalSize is 0 the division is NaN and the
        // int cast yields 0.
        return (int) (((double) getBytesUploaded() / totalSize) * 100);
    }

    /**
     * Returns the name of the file being processed now.
     */
    public String getCurrentFileName() {
        // currentFile stays null until the first resize, zip or upload step sets it, so this
        // throws if called earlier.
        return currentFile.getName();
    }

    /**
     * Starts the uploading process
     */
    public final void start() {
        // The whole upload runs off the caller's thread. Callers poll isFinished, getStatusMessage
        // and the progress getters instead of blocking.
        task = new BackgroundTask() {
            public Object construct() {
                upload();
                return null;
            }
        };

        // create a background thread on which to run the task
        task.start();
    }

    /**
     * Cancels the upload work.
     */
    public void cancel() {
        // Only sets the flag read by the copy loops; the current read/write finishes first.
        // upload() sets code 1 again if it reaches the end after the cancel.
        cancelled = true;
        // cancelled
        resultCode = 1;
    }

    /**
     * Returns true if this has finished or not.
     * @return boolean
     */
    public boolean isFinished() {
        return finished;
    }

    /**
     * Getter for statusMessage.
     * @return String
     */
    public String getStatusMessage() {
        return statusMessage;
    }

    /**
     * Setter for connectionParams.
     * @param connectionParams The connectionParams to set
     */
    public final void setConnectionParams(final String[] connectionParams) {
        this.connectionParams = connectionParams;
    }

    /**
     * Setter for listener.
     * @param listener The listener to set
     */
    public final void setListener(final UploadActionListener listener) {
        this.listener = listener;
    }

    /**
     * Performs the upload.
     */
    private void upload() {
        // Result codes set below: 0 success, 1 cancelled, 2 login denied, 3 unknown host, 4
        // connect failed, 5 FTPS upgrade failed, 9 any other error.
        startTime = System.currentTimeMillis();
        try {
            int maxImgSize;
            int maxImgWidth;
            int maxImgHeight;

            // maxImageSize, when set, overrides both maxImageWidth and maxImageHeight; -1 means
            // not set.
            if ((maxImgSize = Preferences.getInt("maxImageSize", -1)) != -1) {
                maxImgWidth = maxImgSize;
                maxImgHeight = maxImgWidth;
            } else {
                maxImgWidth = Preferences.getInt("maxImageWidth", -1);
                maxImgHeight = Preferences.getInt("maxImageHeight", -1);
            }

            // Resizing runs before zipping, so a zip holds the resized images rather than the
            // originals.
            if (maxImgWidth != -1 || maxImgHeight != -1) {
                imageResizer = new ImageResizer(this);
                if (!resizeImages(maxImgWidth, maxImgHeight)) {
                    return;
                }
            }
            // create zip file when this feature was enabled
            String zipFileName = null;
            // On success the zip phase replaces the file list with the single archive.
            if ((zipFileName = Preferences.getString("zipFile", null)) != null) {
                if (!createZipFile(zipFileName)) {
                    return;
                }
            }

            // The resize and zip phases reused the progress counters and may have replaced files,
            // so the totals are recomputed for the upload phase.
            resetCounters();

            // Set before connect() runs, so isConnected reports that this phase was reached, not
            // that the connection succeeded.
            connected = true;
            // "connecting"
            if (connect()) {
                // check if keep alive is enabled
                // "keep_alive"
                if (Preferences.getString("keepAliveFTPCommand", null) != null) {
                    ftpClient.startKeepAlive();
                }

                // check if FTPS is used
                if (Preferences.getString("serverType", "FTP").trim().equalsIgnoreCase("FTPS")) {
                    // "making_ftps"
                    if (!secureConnection()) {
                        // secure connection failed
                        resultCode = 5;
                        logout();
                        return;
                    }
                }

                // "login"
                if (login()) {
                    // Order matters: the fixed transfer mode is set first. changeToUploadDirectory
                    // fills remoteDirectory, which createDirectories builds its absolute paths
                    // from, and the directories must exist before uploadFiles stores into them.
                    setTransferType();
                    changeToUploadDirectory();
                    createDirectories();
                    uploadFiles();

                    // A cancel during uploadFiles still goes through logout and notification. Only
                    // the files this upload stored are removed, under the names they were stored as.
                    if (cancelled) {
                        if (removeOnCancel) {
                            removeUploadedFiles();
                        }
                        // cancelled
                        resultCode = 1;
                    } else {
                        // success
                        resultCode = 0;
                    }

                    // check if keep alive is enabled
                    if (Preferences.getString("keepAliveFTPCommand", null) != null) {
                        ftpClient.disableKeepAlive();
                    }

                    // "logout"
                    logout();

                    // these are not so important if fails
                    notifyWebServer();
                } else {
                    // login denied
                    resultCode = 2;
                    logout();
                }
            } else {
                // failed to connect
                resultCode = 4;
            }
        } catch (UnknownHostException e) {
            // unknown host
            resultCode = 3;
            // Caught before Throwable so an unresolvable host gets its own code 3. Returning here
            // still runs the finally block.
            return;
        } catch (Throwable th) {
            Log.log("FTPUploadTask", "upload()", th.toString());
            // "logout"
            logout();
            // general error
            resultCode = 9;
            return;
        } finally {
            if (imageResizer != null) {
                imageResizer.cleanUp();
            }
            // check if keep alive is enabled
            if (Preferences.getString("keepAliveFTPCommand", null) != null) {
                // interrupt keep alive thread
                ftpClient.interruptKeepAlive();
            }

            // Set last, after cleanup, so a poller that sees finished also sees the final
            // resultCode.
            finished = true;
        }
    }

    /**
     * Tries to delete the files that were already uploaded when the upload was cancelled.
     */
    private void removeUploadedFiles() {
        // "cancel_in_progress"
        statusMessage = messages.getString("cancel_in_progress") + " ...";

        // Only files this task stored, confirmed with reply 226 or 250, have a stored name. A failed
        // delete is ignored so the remaining files are still tried.
        for (int i = 0; i < files.length; i++) {
            if (storedNames[i] != null) {
                try {
                    ftpClient.deleteFile(storedNames[i]);
                } catch (IOException e) {
                    // ignored, try the next file
                }
            }
        }
    }

    /**
     * Verifies if directory needs to be created on the ftp server.
     * @throws IOException
     */
    private void createDirectories() throws IOException {
        // "creating_directories"
        statusMessage = messages.getString("creating_directories") + " ...";
        for (int i = 0; i < files.length; i++) {
            String directory = files[i].getDirectory();
            if (createdDirectories.containsKey(directory)) {
                continue;
            }
            // StringTokenizer drops empty segments. For remoteDirectory "/home/u" and directory
            // "img/2x" this makes "/home/u/img", then "/home/u/img/2x".
            StringTokenizer st = new StringTokenizer(directory, "/");
            String folderName = remoteDirectory;
            String folder = "";

            // create all folders in the path and then add them
            // to created folder table
            while (st.hasMoreTokens()) {

                // get directory name from name dir structure
                folder = st.nextToken();
                folderName += "/" + folder;
                if (createdDirectories.containsKey(folderName)) {
                    continue;
                }

                // makeDirectory failure does not throw here; the reply code decides whether the
                // path is recorded.
                ftpClient.makeDirectory(folderName);

                // in case of error jump to next directory to create
                if (ftpClient.getReplyCode() != 257) {
                    // Only reply 257 (created) is recorded. A path that already existed is not, so
                    // a later file with the same path asks the server again.
                    continue;
                }

                // add folder name to created folder table
                createdDirectories.put(folderName, null);
            }
        }
    }

    /**
     * Change working directory to upload location.
     * @throws IOException
     */
    private void changeToUploadDirectory() throws IOException {
        // "change_directory"
        statusMessage = messages.getString("change_directory") + " ...";
        // An empty or blank setting skips the directory change, but remoteDirectory is still read
        // from the server below.
        String uploadDirectory = Preferences.getString("uploadDirectory", "").trim();
        if (!uploadDirectory.equals("")) {
            ftpClient.changeDirectory(uploadDirectory);
            if (ftpClient.getReplyCode() != 250) {

                // break upload directory in directories
                StringTokenizer st = new StringTokenizer(uploadDirectory, "/");
                ArrayList directoryNames = new ArrayList();
                while (st.hasMoreTokens()) {
                    directoryNames.add(st.nextToken());
                }

                // On error go up one level and try to change again; on success
                // break the loop and create the missing directories from there.

                // An absolute path keeps its leading "/", so the search and the creation start at the root.
                String base = uploadDirectory.startsWith("/") ? "/" : "";
                String directory = "";
                int existingLevels = 0;
                // Walks back from the full path to find the deepest existing parent. For "a/b/c"
                // it tries "a/b/c/", then "a/b/", then "a/". If "a/" works, existingLevels = 1 and
                // only "b" and "c" are created. If none works, existingLevels stays 0 and every
                // segment is created from the current directory, or from the root for an absolute
                // path.
                for (int i = directoryNames.size(); i > 0; i--) {
                    directory = base;
                    for (int j = 0; j < i; j++) {
                        directory += directoryNames.get(j);
                        directory += "/";
                    }
                    ftpClient.changeDirectory(directory);
                    if (ftpClient.getReplyCode() == 250) {
                        existingLevels = i;
                        break;  // existing parent found
                    }
                }
                if (existingLevels == 0 && !base.equals("")) {
                    ftpClient.changeDirectory(base);
                }
                // Each missing segment is created and then entered, so the next one is made
                // relative to it. A failed create aborts with an IOException, which upload()
                // reports as code 9.
                for (int i = 0; i < directoryNames.size() - existingLevels; i++) {
                    if (!ftpClient.makeDirectory((String) directoryNames.get(i + existingLevels))) {
                        Log.log("FTPUploadTask", "changeWorkingDirectory()", "uploadDirectory cannot be created.");
                        throw new IOException();
                    } else {
                        ftpClient.changeDirectory((String) directoryNames.get(i + existingLevels));
                    }
                }
            }
        }
        // Absolute working directory used as the prefix for every path built in createDirectories.
        remoteDirectory = ftpClient.printWorkingDirectory();
    }

    /**
     * Set the transfer mode.
     * @throws IOException
     */
    private void setTransferType() throws IOException {
        // "setting_transfer_type"
        statusMessage = messages.getString("setting_transfer_type") + " ...";
        // For auto-detect (2) nothing is sent here; updateTransferType picks the mode per file.
        if (transferType == 0) {
            ftpClient.setAsciiMode();
        } else if (transferType == 1) {
            ftpClient.setBinaryMode();
        }
    }

    /**
     * Sets the transfer mode in case of autodetect.
     * @param file
     * @throws IOException
     */
    private void updateTransferType(final File file) throws IOException {
        // "setting_transfer_type"
        statusMessage = messages.getString("setting_transfer_type") + " ...";

        // auto-detect
        if (transferType == 2) {
            // A TYPE command is sent only when the detected kind differs from currentTransferMode,
            // saving a round trip for runs of the same kind.
            if (currentTransferMode == -1) {
                if (asciiChecker.isAscii(file)) {
                    ftpClient.setAsciiMode();
                    currentTransferMode = 0;
                } else {
                    ftpClient.setBinaryMode();
                    currentTransferMode = 1;
                }
            } else if (currentTransferMode == 1) {
                if (asciiChecker.isAscii(file)) {
                    ftpClient.setAsciiMode();
                    currentTransferMode = 0;
                }
            } else if (currentTransferMode == 0) {
                if (!asciiChecker.isAscii(file)) {
                    ftpClient.setBinaryMode();
                    currentTransferMode = 1;
                }
            }
        }
    }

    /**
     * Performs the log in
     * @return boolean - true if success, otherwise false.
     * @throws IOException
     */
    private boolean login() throws IOException {
        // "login"
        statusMessage = messages.getString("login") + " ...";
        // Requires setConnectionParams with at least three entries before start. Indexes 1 and 2
        // go to login; index 0 goes to connect.
        return ftpClient.login(connectionParams[1], connectionParams[2]);
    }

    /**
     * Connects to the FTP server
     * @return boolean
     * @throws UnknownHostException
     * @throws IOException
     */
    private boolean connect() throws UnknownHostException, IOException {
        // "connecting"
        statusMessage = messages.getString("connecting") + " ...";
        int serverPort = Preferences.getInt("port", 21);
        return ftpClient.connect(connectionParams[0], serverPort);
    }

    /**
     * Performs the secure connection
     * @return boolean
     * @throws KeyManagementException
     * @throws IOException
     * @throws NoSuchAlgorithmException
     */
    private boolean secureConnection() throws KeyManagementException, NoSuchAlgorithmException, IOException {
        // "making_secure"
        statusMessage = messages.getString("making_secure") + " ...";
        return ftpClient.upgradeToTls();
    }

    /**
     * Logs out from ftp server closing the connection.
     */
    private void logout() {
        // "logout"
        statusMessage = messages.getString("logout") + " ...";
        try {
            // Failures are only logged, so this can also run from the error path without masking
            // the original result code.
            ftpClient.quit();
        } catch (Throwable th) {
            Log.log("FTPUploadTask", "logout()", th.toString());
        }
    }

    /**
     * Uploads the files to the server.
     * @throws IOException
     * @throws KeyManagementException
     * @throws NoSuchAlgorithmException
     */
    private void uploadFiles() throws IOException, KeyManagementException, NoSuchAlgorithmException {
        storedNames = new String[files.length];
        for (int i = 0; i < files.length && !cancelled; i++) {
            currentFile = files[i];
            // A retried file (i-- below) takes its count and its bytes back first.
            fileIndex = fileIndex + 1;
            long bytesBefore = bytesUploaded;
            input = new BufferedInputStream(new FileInputStream(files[i]));
            String remoteFileName = files[i].getRemoteName();

            updateTransferType(files[i]);

            // "uploading"
            statusMessage = messages.getString("uploading") + " ...";

            String nameConflict;
            if ((nameConflict = Preferences.getString("nameConflict", null)) != null) {
                if (nameConflict.equalsIgnoreCase("makeunique")) {
                    // A true fileSize result is taken as "name exists". "a.txt" with "a.txt.1"
                    // taken becomes "a.txt.2". The search stops after suffix 9999 and uses the
                    // last candidate.
                    if (ftpClient.fileSize(remoteFileName)) {
                        // append .1, .2, ... until the name is not taken
                        String uniqueName = null;
                        boolean exists = true;
                        int index = 1;
                        while (index < 10000 && exists) {
                            uniqueName = remoteFileName + "." + index;
                            exists = ftpClient.fileSize(uniqueName);
                            index++;
                        }
                        remoteFileName = uniqueName;
                    }
                }
            }

            // check if FTPS is used
            if (Preferences.getString("serverType", "FTP").trim().equalsIgnoreCase("FTPS")) {
                // The second argument is true only for FTPS servers.
                output = ftpClient.openStoreStream(remoteFileName, true);
            } else {
                output = ftpClient.openStoreStream(remoteFileName, false);
            }

            // A null stream means the store could not be opened. The listener chooses: 100 repeats
            // this file, 101 stops as a cancel, any other code moves on and leaves the file not
            // uploaded. The listener must be set before start.
            if (output == null) {
                input.close();
                int code = listener.checkFile(files[i]);
                // 100 = retry, 101 = stop
                if (code == 100) {
                    // Offsets the loop's i++ so the same index is processed again.
                    i--;
                    fileIndex--;
                } else if (code == 101) {
                    cancelled = true;
                    return;
                }
            } else {
                // buffer size - 4KB
                byte[] bytes = new byte[4096];
                // Cancellation is checked after each 4 KB read, so at most one more buffer is
                // written. The partial file is still closed and its reply read.
                int count = 0;

                // transfers bytes from the input to the output
                try {
                    while (((count = input.read(bytes)) != -1) && !cancelled) {
                        output.write(bytes, 0, count);
                        bytesUploaded += count;
                    }
                    output.flush();
                    output.close();
                } finally {
                    // close streams
                    input.close();
                }
                // The server sends the final transfer reply only after the data connection is
                // closed, so both closes must come before readReply.
                ftpClient.closeDataSocket();

                replyCode = ftpClient.readReply();

                // check if file was uploaded succesfully by analyzing the return numeric code.
                // 226 or 250 means success
                if (replyCode == 226 || replyCode == 250) {
                    // This flag drives the uploaded/rejected lists in the notification; the stored
                    // name drives removeUploadedFiles.
                    files[i].setUploaded(true);
                    storedNames[i] = remoteFileName;
                } else {
                    int code = listener.checkFile(files[i]);
                    // 100 = retry, 101 = stop
                    if (code == 100) {
                        i--;
                        fileIndex--;
                        bytesUploaded = bytesBefore;
                    } else if (code == 101) {
                        cancelled = true;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Sends a notification to the given server url parsing given parameters.
     * This can be used for parse files uploaded and save some info in database
     * and all personalized tasks one want to perform after uploading files.<br>
     * The notification url is read from the "notificationURL" setting.
     */
    private void notifyWebServer() {
        // "notify"
        statusMessage = messages.getString("notify") + " ...";
        try {
            String url = null;
            if ((url = Preferences.getString("notificationURL", null)) == null) {
                return;
            }
            URL servletUrl = null;
            // Names not starting with "http" (which also covers "https") are resolved relative to
            // baseUrl. Any failure here is only logged and never changes resultCode.
            if (!url.startsWith("http")) {
                servletUrl = new URL(baseUrl, url);
            } else {
                servletUrl = new URL(url);
            }
            NotificationManager notificationManager = new NotificationManager();
            notificationManager.sendNotification(servletUrl, files, baseUrl);
        } catch (Throwable th) {
            Log.log("FTPUploadTask", "notifyWebServer()", th.toString());
        }
    }

    /**
     * Getter for resultCode.
     * @return int
     */
    public int getResultCodeValue() {
        return resultCode;
    }

    /**
     * Creates a zip file with uploaded files and zip name specified.
     * The zip name is read from the "zipFile" setting.
     * @param zipFileName - the zip file name to create.
     * @return boolean - true for success operation otherwise false.
     * @throws IOException
     */
    private boolean createZipFile(final String zipFileName) throws IOException {
        // "creatingZip"
        // this task will create a zip file with uploaded files.
        statusMessage = messages.getString("creatingZip") + "....";
        resetCounters();

        // the zip is created in the java.io.tmpdir directory
        byte[] buffer = new byte[1024];
        FileInputStream input = null;
        ZipOutputStream zipOutput = null;
        try {
            // The archive is written to java.io.tmpdir under the configured name. Each entry is
            // named after the file's remote name.
            zipFile = new File(System.getProperty("java.io.tmpdir") + File.separator + zipFileName);
            zipOutput = new ZipOutputStream(new FileOutputStream(zipFile));

            // Runs before the upload, so the counters here report zipping progress.
            for (int i = 0; i < files.length && !cancelled; i++) {
                input = new FileInputStream(files[i]);
                fileIndex = fileIndex + 1;
                currentFile = files[i];
                zipOutput.putNextEntry(new ZipEntry(files[i].getRemoteName()));
                int count = 0;
                while ((count = input.read(buffer)) > 0 && !cancelled) {
                    zipOutput.write(buffer, 0, count);
                    bytesUploaded += count;
                }
                zipOutput.closeEntry();
                input.close();
            }
            zipOutput.close();
            if (!cancelled) {
                // The single archive gets an empty directory, so createDirectories has no segments
                // to create and it is stored directly into remoteDirectory.
                files = new UploadFile[1];
                files[0] = new UploadFile("", zipFile.getAbsolutePath());
            }
            if (cancelled) {
                return false;
            }
        } catch (IOException e) {
            Log.log("FTPUploadTask", "createZipFile()", e.toString());
            if (input != null) {
                input.close();
            }
            if (zipOutput != null) {
                zipOutput.close();
            }
            throw e;
        }
        return true;
    }

    /**
     * Returns true once the connection phase has been reached.
     * @return boolean
     */
    public synchronized boolean isConnected() {
        return connected;
    }

    /**
     * Resets the progress counters before each phase (resize, zip, upload)
     * so the user gets feedback for every phase.
     */
    private void resetCounters() {
        // Recomputed from the current files array, which resize and zip may have replaced.
        bytesUploaded = 0;
        totalSize = 0;
        for (int i = 0; i < files.length; i++) {
            totalSize += files[i].length();
        }

        // also reset index
        fileIndex = 0;
    }

    /**
     * Resizes images proportionally.
     * @param maxWidth
     * @param maxHeight
     * @return boolean
     * @throws Exception
     */
    private boolean resizeImages(final int maxWidth, final int maxHeight) throws Exception {
        // "resize"
        statusMessage = messages.getString("resize") + "....";

        int quality;
        // Values outside 0..100 fall back to 75. The resizer receives a fraction, e.g. 75 becomes
        // 0.75.
        if ((quality = Preferences.getInt("compressionQuality", 75)) < 0 || quality > 100) {
            quality = 75;
        }

        int interpolation = Preferences.getInt("imageInterpolation", 1);

        resetCounters();
        for (int i = 0; i < files.length && !cancelled; i++) {
            fileIndex = fileIndex + 1;
            currentFile = files[i];

            // resize just when image format known
            if (files[i].toString().toLowerCase().endsWith("jpg")
                    || files[i].toString().toLowerCase().endsWith("jpeg")
                    || files[i].toString().toLowerCase().endsWith("png")) {
                File file = imageResizer.resize(files[i],
                        files[i].getDirectory(), maxWidth, maxHeight, (float) quality / 100, interpolation);
                // The resized file replaces the entry but keeps its directory, so it uploads to
                // the same remote path.
                files[i] = new UploadFile(files[i].getDirectory(), file.getAbsolutePath());
            }
        }
        if (cancelled) {
            return false;
        }
        return true;
    }

    /**
     * Adds the given value to bytesUploaded total counter.
     * @param bytes
     */
    public final void addBytesUploaded(final int bytes) {
        // Adds to the same counter the progress getters read; the uploaded counter is not reset
        // here.
        bytesUploaded = bytesUploaded + bytes;
    }
}
