package com.lornetor.myftpuploader.net;

import com.lornetor.myftpuploader.UploadFile;
import com.lornetor.myftpuploader.listeners.ProgressListener;
import com.lornetor.myftpuploader.utils.BackgroundTask;
import com.lornetor.myftpuploader.utils.FileTypeChecker;
import com.lornetor.myftpuploader.utils.ImageResizer;
import com.lornetor.myftpuploader.utils.Logger;
import com.lornetor.myftpuploader.utils.Messages;
import com.lornetor.myftpuploader.utils.Settings;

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
 * Task that coordinates the upload.
 */
public final class FtpUploadTask
{
  /** Files to be uploaded in this task */
  private UploadFile[]   files             = null;

  /** Underlying FtpClient */
  private FtpClient      client            = null;

  /** Time of upload start */
  private long           startTime         = 0L;

  /** Number of uploaded bytes */
  private long           bytesUploaded     = 0L;

  /** Total number of bytes to be uploaded */
  private long           totalBytes        = 0L;

  /** Message describing current status of the upload */
  private String         statusMessage     = "";

  /** Flag indicating whether operation is finished or not */
  private volatile boolean finished        = false;

  /** BackgroundTask object used to process this task */
  private BackgroundTask worker            = null;

  /** Transfer type: 0 = ASCII, 1 = BINARY, 2 = chosen per file */
  private int            transferType      = 0;

  /** Type of transfer (i.e. ASCII or BINARY) currently in progress */
  private int            currentTransferType = -1;

  /** FTP connection parameters */
  private String[]       connectionParams  = null;

  /** Current input */
  private BufferedInputStream currentInput = null;

  /** Current output */
  private OutputStream   currentOutput     = null;

  /** Code returned by server */
  private int            replyCode         = 0;

  /** Current directory */
  private String         currentDirectory  = "";

  /** A list of directories that were created on the server */
  private HashMap        createdDirs       = new HashMap();

  /** Names the files were stored under, which makeunique may have changed */
  private String[]       storedNames       = null;

  /** Current file being uploaded */
  private UploadFile     currentFile       = null;

  /** Number of files uploaded so far */
  private int            filesDone         = 0;

  /** Listener */
  private ProgressListener listener        = null;

  /** i18n messages */
  private Messages       messages          = null;

  /** File type checker */
  private FileTypeChecker fileTypeChecker    = null;

  /** Base URL */
  private URL            baseUrl           = null;

  /** Zip file (if one is created) */
  private File           zipFile           = null;

  /** Indicates whether connection is active or not */
  private boolean        connected         = false;

  /** Image resizer */
  private ImageResizer   imageResizer      = null;

  /** Indicates whether task has been cancelled or not */
  private volatile boolean cancelled       = false;

  /** Indicates whether uploaded files should be deleted when cancelled */
  private boolean        deleteOnCancel    = false;

  /** Result of execution */
  private int            resultCode        = 0;

  /**
   * Constructor.
   *
   * @param files the files to be uploaded
   * @param transferType transfer type
   * @param deleteOnCancel indicates whether to delete uploaded files when cancelled
   * @param passive indicates whether to use passive mode
   * @param baseUrl base application URL
   */
  public FtpUploadTask ( UploadFile[] files, int transferType, boolean deleteOnCancel, boolean passive, URL baseUrl )
  {
    // Passive mode is fixed here, before any connection is made.
    client = new FtpClient ();
    client.setPassiveMode ( passive );

    this.files = files;
    this.transferType = transferType;
    this.deleteOnCancel = deleteOnCancel;
    this.baseUrl = baseUrl;
    fileTypeChecker = new FileTypeChecker ();
    messages = Messages.getInstance ();

    // Update the total byte count
    for ( int i = 0; i < files.length; i++ )
    {
      // This total is recomputed by resetCounters once resizing or zipping may have replaced the
      // files.
      totalBytes += files [ i ].length ();
    }

  }

  // ==========================================================================

  /**
   * Returns byte transferred, for logging/display purposes.
   *
   * @return the number of bytes uploaded
   */
  public final long getBytesUploaded ()
  {
    return bytesUploaded;
  }

  /**
   * Returns number of files to be processed in this upload session.
   *
   * @return number of files to be processed in this upload session
   */
  public final int getFileCount ()
  {
    return files.length;
  }

  /**
   * Returns number of files that have been processed in total in this upload session.
   *
   * @return number of files that have been processed in total in this upload session
   */
  public final int getFilesDone ()
  {
    return filesDone;
  }

  /**
   * Returns number of milliseconds elapsed since the upload started.
   *
   * @return number of milliseconds elapsed since the upload started
   */
  private int elapsedMillis ()
  {
    // The millisecond difference is narrowed to int, which stays exact for about 24.8 days (2^31
    // ms).
    return ( int )( System.currentTimeMillis () - startTime );
  }

  /**
   * Returns estimated remaining time in milliseconds.
   *
   * @return estimated remaining time in milliseconds
   */
  public final int getRemainingTime ()
  {
    // Estimated remaining time = ( left bytes / uploaded bytes ) * elapsed time
    double remaining = ( double )( totalBytes - getBytesUploaded () ) / getBytesUploaded ();
    // Example: 1,000 of 4,000 bytes sent after 2,000 ms gives (3,000 / 1,000) * 2,000 = 6,000 ms.
    // With nothing sent yet the double division gives Infinity (NaN when totalBytes is also 0),
    // which the cast turns into Integer.MAX_VALUE (or 0).
    remaining *= elapsedMillis ();
    return ( int ) remaining;
  }

  /**
   * Returns progress as a percentage of 100.
   *
   * @return progress as a percentage of 100
   */
  public final int getPercent ()
  {
    // Example: 512 of 2,048 bytes gives 0.25, reported as 25. resetCounters restarts the count at
    // the resize, zip and upload phases, and a zero total gives NaN, cast to 0.
    double percent = ( double ) getBytesUploaded () / totalBytes;
    return ( int )( percent * 100 );
  }

  /**
   * Returns current file name.
   *
   * @return current file name
   */
  public final String getCurrentFileName ()
  {
    // currentFile stays null until a resize, zip or upload loop sets it, so this must not be
    // called before progress has started.
    return currentFile.getName ();
  }

  /**
   * Starts the upload.
   */
  public final void start ()
  {
    // Create a background worker and fire the upload
    worker = new BackgroundTask ()
    {

      // Runs the whole upload and returns null, so the outcome is read through isFinished and
      // getResultCode.
      public final Object construct ()
      {
        doUpload ();
        return null;
      }

    };

    // Start the background task
    worker.start ();
  }

  /**
   * Cancels the upload.
   */
  public final void cancel ()
  {
    // Set the cancelled flag
    cancelled = true;

    // Set result as cancelled
    resultCode = 1;
  }

  /**
   * Returns the finished flag.
   *
   * @return the finished flag
   */
  public final boolean isFinished ()
  {
    return finished;
  }

  /**
   * Returns current status message.
   *
   * @return current status message
   */
  public final String getStatusMessage ()
  {
    return statusMessage;
  }

  /**
   * Sets connnection parameters.
   *
   * @param connectionParams connection parameters
   */
  public final void setConnectionParams ( String[] connectionParams )
  {
    // Index 0 is the host (used by connect), 1 the user name and 2 the password (used by login).
    // This must be set before start, with at least three entries.
    this.connectionParams = connectionParams;
  }

  /**
   * Sets listener.
   *
   * @param listener listener
   */
  public final void setListener ( ProgressListener listener )
  {
    this.listener = listener;
  }

  /**
   * Performs the actual upload.
   */
  private void doUpload ()
  {
    // Set start time
    startTime = System.currentTimeMillis ();

    // Result codes set below: 0 done, 1 cancelled, 2 login refused, 3 unknown host, 4 connect
    // failed, 5 secure upgrade failed, 9 any other error. Early returns keep the code already set,
    // which for a cancelled resize or zip is the 1 from cancel().
    try
    {
      // First check maximum image size if one is defined
      int maxFileSize = Settings.getInt ( "maxImageSize", -1 );

      // Image can be resized, so let's assume that they are ok :)
      if ( ( maxFileSize != -1 ) )
      {
        // Create an image resizer
        imageResizer = new ImageResizer ( this );

        // Try to resize the images
        if ( !resizeImages ( maxFileSize ) )
        {
          // resizeImages returns false only when cancelled.
          return;
        }
      }

      // Check if a zip file will be created instead of uploading files individually
      String zipFileName = Settings.getString ( "zipFile", null );
      // This runs after resizing, so the archive holds the resized images. On success files
      // becomes the single archive, and the counters are then reset so progress covers only that
      // final list.
      if ( zipFileName != null )
      {
        // Ok, zip file should be created instead. 
        if ( !createZipFile ( zipFileName ) )
        {
          return;
        }
      }

      // Reset counters
      resetCounters ();

      // Indicate that connection is active
      connected = true;

      // Start the upload session
      if ( !connect () )
      {
        // Set result code
        resultCode = 4;
        return;
      }

      // Make the connection secure if required
      if ( Settings.getString ( "serverType", "FTP" ).trim ().equalsIgnoreCase ( "FTPS" ) )
      {
        // The upgrade comes before login, so the login exchange runs on the upgraded connection.
        if ( !secureConnection () )
        {
          // Set result code
          resultCode = 5;
          return;
        }
      }

      if ( !login () )
      {
        // Set result code
        resultCode = 2;
        return;
      }

      // Set transfer type
      setTransferType ();

      // Change working directory
      changeDirectory ();

      // Create directories if necessary
      createDirectories ();

      // Upload the files
      uploadFiles ();

      // Check status
      if ( cancelled )
      {
        // Delete existing files if upload has been cancelled
        if ( deleteOnCancel )
          deleteUploadedFiles ();

        // Set result as cancelled
        resultCode = 1;
      }
      else
      {
        // Set the result as OK
        resultCode = 0;
      }

      // Logout from the server
      logout ();

      // Notify the Web server if indicated
      notifyWebServer ();
    }
    catch ( UnknownHostException uhex )
    {
      // Set result as server not found
      resultCode = 3;
    }
    catch ( Throwable error )
    {
      // UnknownHostException is caught above without a logout. Every other failure still tries to
      // log out, and logout swallows its own errors.
      Logger.log ( "FTPUploadTask", "upload()", error.toString () );
      logout ();

      // Set result as unknown error
      resultCode = 9;
    }
    finally
    {
      // This runs on every path, including early returns. finished turns true only after
      // notifyWebServer, which can block for up to the notification timeout of about 20 seconds.
      if ( imageResizer != null )
        imageResizer.cleanup ();

      // The session has ended, or was never made
      connected = false;

      // Indicate that processing is finished
      finished = true;
    }
  }

  /**
   * Deletes uploaded files.
   */
  private void deleteUploadedFiles ()
  {
    // Indicate progress
    statusMessage = messages.getString ( "cancel_in_progress" ) + " ...";

    // Process each file in this upload session
    for ( int i = 0; i < files.length; i++ )
    {
      // Try deleting only if this upload stored it
      if ( storedNames [ i ] != null )
      {
        // uploadFiles keeps a stored name only on reply 226. A failed delete is ignored so the
        // remaining files are still tried; after zipping, files holds only the archive.
        try
        {
          client.deleteFile ( storedNames [ i ] );
        }
        catch ( IOException ioex )
        {}
      }
    }
  }

  /**
   * Creates remote directories.
   */
  private void createDirectories ()
    throws IOException
  {
    // Indicate progress
    statusMessage = messages.getString ( "creating_directories" ) + " ...";

    // Process each file in the list
    for ( int i = 0; i < files.length; i++ )
    {
      // Get the remote file path
      String filePath = files [ i ].getRelativePath ();

      // Try to create the sub directory if it has not already been created
      if ( !createdDirs.containsKey ( filePath ) )
      {
        // Create a StringTokenizer to split remote directory name
        StringTokenizer st = new StringTokenizer ( filePath, "/" );
        // currentDirectory is the PWD reply from changeDirectory, so that must run first. Example:
        // with "/up" and relative path "a/b", "/up/a" then "/up/a/b" are made. An empty relative
        // path, as the zip entry has, creates nothing.
        String subDir = currentDirectory;

        // Walk through each path component
        while ( st.hasMoreTokens () )
        {
          String dir = st.nextToken ();
          subDir = subDir + "/" + dir;

          // Try to create the sub directory if it has not already been created
          if ( !createdDirs.containsKey ( subDir ) )
          {
            // Try to create the sub directory
            client.makeDirectory ( subDir );

            // Check reply code
            if ( client.getReplyCode () == 257 )
            {
              // Only reply 257 records the directory; on any other reply it is requested again for
              // later files under it.
              createdDirs.put ( subDir, null );
            }
          }
        }
      }
    }
  }

  /**
   * Changes remote directory.
   */
  private void changeDirectory ()
    throws IOException
  {
    // Indicate progress
    statusMessage = messages.getString ( "change_directory" ) + " ...";

    // Change the working directory
    String uploadDirectory = Settings.getString ( "uploadDirectory", "" ).trim ();
    if ( !uploadDirectory.equals ( "" ) )
    {
      // Reply 250 means the directory exists and is now the working directory; the fallback below
      // runs for any other reply.
      client.changeWorkingDirectory ( uploadDirectory );

      // Check status
      if ( client.getReplyCode () != 250 )
      {
        // Target directory does not exist; let's create it
        StringTokenizer st = new StringTokenizer ( uploadDirectory, "/" );
        ArrayList folderList = new ArrayList ();
        int foldersExisting = 0;
        String existingFolders = null;
        // An absolute path keeps its leading "/", so the probes and the new levels start at the root
        String root = uploadDirectory.startsWith ( "/" ) ? "/" : "";

        // Get list of target folders
        while ( st.hasMoreTokens () )
        {
          // StringTokenizer drops empty parts; root keeps a leading "/" for the probes below.
          folderList.add ( st.nextToken () );
        }

        // Find out how many of the target directories exist
        for ( int i = folderList.size (); i > 0; i-- )
        {
          // The longest prefix is tried first: for "a/b/c" the probes are "a/b/c/", "a/b/", "a/".
          // Breaking on 250 leaves foldersExisting equal to the number of existing levels, with
          // the working directory inside them.
          existingFolders = root;
          for ( foldersExisting = 0; foldersExisting < i; foldersExisting++ )
          {
            existingFolders += folderList.get ( foldersExisting );
            existingFolders += "/";
          }

          // Change directory to the target directory
          client.changeWorkingDirectory ( existingFolders );

          // Check results
          if ( client.getReplyCode () == 250 )
            break;
          // The inner loop leaves foldersExisting at i. Resetting it means a search with no hit
          // ends at 0, so every level is created from the current directory, or from the root.
          foldersExisting = 0;
        }

        if ( ( foldersExisting == 0 ) && !root.equals ( "" ) )
          client.changeWorkingDirectory ( root );

        // We know the first 'n' directories (which is stored in foldersExisting variable)
        // of the upload directory exist. Let's create the rest.
        int dirsToBeCreated = folderList.size () - foldersExisting;
        // Each level is made by its bare name and then entered, so the next name is relative to
        // the one just made. Example: if only "a/b" exists, only "c" is created.
        for ( int i = 0; i < dirsToBeCreated; i++ )
        {
          // Create the directory
          boolean created = client.makeDirectory ( ( String ) folderList.get ( i + foldersExisting ) );
          if ( !created )
          {
            Logger.log ( "FTPUploadTask", "changeWorkingDirectory()", "uploadDirectory cannot be created." );
            // This reaches the catch-all in doUpload, giving result 9.
            throw new IOException ();
          }

          // Change directory
          client.changeWorkingDirectory ( ( String ) folderList.get ( i + foldersExisting ) );
        }
      }
    }

    // Get the new directory, i.e. one that we just changed into.
    this.currentDirectory = client.printWorkingDirectory ();
  }

  /**
   * Sets the transfer type.
   */
  private void setTransferType ()
    throws IOException
  {
    // Indicate progress
    statusMessage = messages.getString ( "setting_transfer_type" ) + " ...";

    // Check if transfer type is specified as ASCII
    if ( transferType == 0 )
    {
      // transferType 2 sends nothing here; applyTransferType picks the mode per file.
      client.setAsciiMode ();
      return;
    }

    // Check if transfer type is specified as BINARY
    if ( transferType == 1 )
    {
      client.setBinaryMode ();
      return;
    }
  }

  /**
   * Sets the transfer type based on file.
   */
  private void applyTransferType ( File file )
    throws IOException
  {
    // Indicate progress
    statusMessage = messages.getString ( "setting_transfer_type" ) + " ...";

    // Check if should apply transfer type based on file
    if ( transferType == 2 )
    {
      // Check current transfer type and switch if necessary
      if ( currentTransferType == -1 )
      {
        // -1 means no TYPE has been sent yet. After that a command is sent only when the next
        // file's kind differs from the mode in effect.
        if ( fileTypeChecker.isAsciiFile ( file ) ) // File is ASCII
        {
          client.setAsciiMode ();
          currentTransferType = 0;
          return;
        }

        // Else it's binary, so change to that
        client.setBinaryMode ();

        // Indicate type of transfer currently in progress
        currentTransferType = 1;
      }
      else if ( ( currentTransferType == 1 ) && ( fileTypeChecker.isAsciiFile ( file ) ) )
      {
        client.setAsciiMode ();
        currentTransferType = 0;
        return;
      }
      else if ( ( currentTransferType == 0 ) && ( !fileTypeChecker.isAsciiFile ( file ) ) )
      {
        client.setBinaryMode ();
        currentTransferType = 1;
      }
    }
  }

  /**
   * Performs login to FTP server.
   *
   * @return TRUE if login was successful, false otherwise.
   */
  private boolean login ()
    throws IOException
  {
    // Indicate progress
    statusMessage = messages.getString ( "login" ) + " ...";

    return client.login ( connectionParams [ 1 ], connectionParams [ 2 ] );
  }

  /**
   * Initiates a connection. Does not perform any login operations.
   *
   * @return TRUE If connection was successful, false otherwise
   *
   * @exception UnknownHostException if the connection cannot be established
   */
  private boolean connect ()
    throws UnknownHostException, IOException
  {
    // Indicate progress
    statusMessage = messages.getString ( "connecting" ) + " ...";

    // Get port
    int port = Settings.getInt ( "port", 21 );

    return client.connect ( connectionParams [ 0 ], port );
  }

  /**
   * Upgrades the connection to a secure connection.
   *
   * @return TRUE if switch to a secure connection was successful, false otherwise
   */
  private boolean secureConnection ()
    throws KeyManagementException, NoSuchAlgorithmException, IOException
  {
    // Indicate progress
    statusMessage = messages.getString ( "making_secure" ) + " ...";

    return client.makeSecure ();
  }

  /**
   * Logs out from FTP server.
   */
  private void logout ()
  {
    // Indicate progress
    statusMessage = messages.getString ( "logout" ) + " ...";
    try
    {
      // Logout from the server
      client.logout ();
    }
    catch ( Throwable error )
    {
      Logger.log ( "FTPUploadTask", "logout()", error.toString () );
    }
  }

  /**
   * Uploads the files.
   */
  private void uploadFiles ()
    throws IOException
  {
    storedNames = new String [ files.length ];

    // Upload each file one by one, until cancelled
    for ( int i = 0; i < files.length && !cancelled; i++ )
    {
      // Remember current file
      currentFile = files [ i ];

      // Increment number of files done; a retry takes the count and the bytes back
      filesDone++;
      long bytesBefore = bytesUploaded;

      // Create an upload stream
      currentInput = new BufferedInputStream ( new FileInputStream ( files [ i ] ) );

      // Get the remote filename
      String remoteFileName = files [ i ].getRemoteName ();

      // Switch transfer type if necessary (will work only if AUTO has been selected)
      applyTransferType ( files [ i ] );

      // Indicate progress
      statusMessage = messages.getString ( "uploading" ) + " ...";

      // Check file name conflict strategy
      String nameConflict = Settings.getString ( "nameConflict", null );
      // Only "makeunique" (any case) is acted on; any other value, or none, stores under the
      // original name.
      if ( nameConflict != null )
      {
        // Check the strategy
        if ( nameConflict.equalsIgnoreCase ( "makeunique" ) )
        {
          // Check if the file name exists on the server. If yes, give it a new
          // name
          boolean exists = client.fileExists ( remoteFileName );
          if ( exists )
          {
            String uniqueName = null;

            // Try 9999 names; the last one tried is used
            for ( int j = 1; j < 10000 && exists; j++ )
            {
              // Example: if "a.txt" and "a.txt.1" exist, "a.txt.2" is used.
              uniqueName = remoteFileName + "." + j;

              // Check if this file exists
              exists = client.fileExists ( uniqueName );
            }
            remoteFileName = uniqueName;
          }
        }
      }

      // Open an upload stream
      currentOutput = client.storeFileStream ( remoteFileName );

      // Check the returned parameters
      if ( currentOutput == null )
      {
        currentInput.close ();

        // The listener decides: 100 retries the same file, since i is decremented before the
        // loop's increment; 101 cancels; anything else moves on with the file left unmarked.
        // Retries have no limit.
        int choice = listener.onUploadFailed ( files [ i ] );
        if ( choice == 100 )
        {
          i = i - 1;
          filesDone--;
          continue;
        }
        else if ( choice == 101 )
        {
          cancelled = true;
          return;
        }
      }
      else
      {
        byte[] buf = new byte [ 4096 ];
        int read = 0;
        // Cancel is checked after each 4,096-byte block. A partial file is still closed and its
        // reply read below.
        try
        {
          while ( ( ( read = currentInput.read ( buf ) ) != -1 ) && !cancelled )
          {
            // Write the data
            currentOutput.write ( buf, 0, read );

            // Update number of bytes uploaded
            bytesUploaded += read;
          }

          // Unpipe the streams
          currentOutput.flush ();
          // Closing the data stream ends the transfer, so it must come before completeTransfer and
          // readReplyCode; the server sends its final reply only after the data connection ends.
          currentOutput.close ();
        }
        finally
        {
          currentInput.close ();
        }

        // Get response code from the server after upload
        client.completeTransfer ();
        replyCode = client.readReplyCode ();

        if ( replyCode == 226 )
        {
          // This flag drives the uploaded and rejected lists sent by the notification; the stored
          // name drives deleteUploadedFiles.
          files [ i ].setUploaded ( true );
          storedNames [ i ] = remoteFileName;
        }
        else
        {
          // Let listener know that upload failed.

          // Get the listener response
          int choice = listener.onUploadFailed ( files [ i ] );

          // Process the response if it's a Retry or Cancel response
          if ( choice == 100 )
          {
            // Decrease the counter to retry the upload again
            i = i - 1;
            filesDone--;
            bytesUploaded = bytesBefore;
            continue;
          }
          else if ( choice == 101 )
          {
            cancelled = true;
            return;
          }
        }
      }
    }
  }

  /**
   * Notifies the Web server.
   */
  private void notifyWebServer ()
  {
    // Indicate progress
    statusMessage = messages.getString ( "notify" ) + " ...";

    // Notify the application
    try
    {
      // Get notification URL
      String url = Settings.getString ( "notificationURL", null );
      URL dest = null;

      if ( url != null )
      {
        // Any value not starting with "http" is resolved against baseUrl by java.net.URL's
        // relative rules. "https" also counts as absolute.
        if ( !url.startsWith ( "http" ) )
        {
          dest = new URL ( baseUrl, url );
        }
        else
        {
          dest = new URL ( url );
        }

        // Send the message
        new NotificationManager ().sendNotification ( dest, files, baseUrl );
      }
    }
    catch ( Throwable error )
    {
      // Notification failures are only logged and never change resultCode.
      Logger.log ( "FTPUploadTask", "notifyWebServer()", error.toString () );
    }
  }

  /**
   * Returns an integer describing result of execution.
   *
   * @return an integer describing result of execution
   */
  public final int getResultCode ()
  {
    // See doUpload for the codes. cancel() also sets 1 at once, before the worker finishes.
    return resultCode;
  }

  /**
   * Creates a zip file from all files in this upload session
   */
  private boolean createZipFile ( String zipFileName )
    throws IOException
  {
    // Indicate progress
    statusMessage = messages.getString ( "creatingZip" ) + "....";

    // Reset counters
    resetCounters ();
    byte[] b = new byte [ 1024 ];
    ZipOutputStream os = null;
    FileInputStream is = null;
    try
    {
      // Create zip file in temp folder
      zipFile = new File ( System.getProperty ( "java.io.tmpdir" ) + File.separator + zipFileName );
      // The archive is created in java.io.tmpdir under the configured name, replacing any file of
      // that name, and it is not removed here.
      os = new ZipOutputStream ( new FileOutputStream ( zipFile ) );

      // Create links to files
      // Cancel is checked per file and per 1,024-byte block. Entries are named by remote name, so
      // two files sharing one make putNextEntry throw a ZipException.
      for ( int i = 0; i < files.length && !cancelled; i++ )
      {
        // Create an input stream
        is = new FileInputStream ( files [ i ] );

        // Increment number of files done
        filesDone++;

        // Remember current file
        currentFile = files [ i ];

        // Put an entry to zip file
        os.putNextEntry ( new ZipEntry ( files [ i ].getRemoteName () ) );

        // Pipe the streams
        int rd = 0;
        while ( ( rd = is.read ( b ) ) > 0 && !cancelled )
        {
          os.write ( b, 0, rd );
          // Bytes read into the archive count as progress against the total of the original files.
          bytesUploaded += rd;
        }
        os.closeEntry ();
        is.close ();
      }

      // Close the stream
      os.close ();

      // Set resulting file only if it's process has not been cancelled
      if ( !cancelled )
      {
        // Set the zip file as the only file to upload
        files = new UploadFile [ 1 ];

        // Clear the short name
        files [ 0 ] = new UploadFile ( "", zipFile.getAbsolutePath () );
      }
    }
    catch ( IOException e )
    {
      Logger.log("FTPUploadTask", "createZipFile()", e.toString());
      // The streams are closed and the exception is rethrown, so doUpload ends with result 9.
      if ( is != null )
        is.close ();
      if ( os != null )
        os.close ();
      throw e;
    }

    // On cancel the archive is left closed in the temp folder and files keeps the originals.
    if ( cancelled )
      return false;

    return true;
  }

  /**
   * Indicates whether there is an active connection or not
   *
   * @return TRUE if there is an active connection, false otherwise
   */
  public final synchronized boolean isConnected ()
  {
    return connected;
  }

  /**
   * Resets statistic counters.
   */
  private void resetCounters ()
  {
    // Reset counters
    bytesUploaded = 0;
    // This sums the current files array, which resizing and zipping may have replaced, so the
    // total matches what the next phase handles.
    totalBytes = 0;
    for ( int i = 0; i < files.length; i++ )
    {
      totalBytes += files [ i ].length ();
    }

    filesDone = 0;
  }

  /**
   * Resize images.
   */
  private boolean resizeImages ( int maxFileSize )
    throws Exception
  {
    // Indicate progress
    statusMessage = messages.getString ( "resize" ) + "....";

    // Get compression quality, falling back to the default
    int jpegQuality = Settings.getInt ( "compressionQuality", 75 );
    // Out-of-range values fall back to 75. The setting is passed on as a fraction, so 75 becomes
    // 0.75f.
    if ( ( jpegQuality < 0 ) || ( jpegQuality > 100 ) )
    {
      jpegQuality = 75;
    }

    // Reset counters
    resetCounters ();

    // Create links to files
    for ( int i = 0; i < this.files.length && !cancelled; i++ )
    {
      // Increment number of files done
      filesDone++;

      // Remember current file
      currentFile = files [ i ];

      // Image resizing is applicable only for jpgs
      if ( files [ i ].toString ().toLowerCase ().endsWith ( "jpg" ) ||
          files [ i ].toString ().toLowerCase ().endsWith ( "jpeg" ) )
      {
        // Resize the file if necessary
        File resizedFile = imageResizer.resize ( files [ i ], files [ i ].getRelativePath (), maxFileSize, ( jpegQuality / 100.0f ) );
        // The entry is replaced by the resized file with the same relative path, so zipping and
        // uploading use it. Only names ending in "jpg" or "jpeg", in any case, get here.
        files [ i ] = new UploadFile ( files [ i ].getRelativePath (), resizedFile.getAbsolutePath () );
      }
    }

    // Return the status
    if ( cancelled )
    {
      return false;
    }
    
    return true;
  }

  /**
   * Increase the byte count.
   */
  public final void addBytes ( int bytes )
  {
    // Increase the total count
    bytesUploaded += bytes;
  }

}
