/*
 * Extends AsyncLogger to write formatted entries as bytes into a text file managed by a
 * BackupFile. Constructors record the directory, name and backup count and call init, which opens
 * a 2048-byte buffered stream that appends when the file already has content. print writes the
 * formatter header once per fresh file, then each message, and keeps a running size. When the size
 * reaches maxFileSize, print writes the footer, calls backup to close the stream and rotate the
 * file, and calls init to reopen an empty one. After each rotation or limit change,
 * backupFilesCount is set from the BackupFile's count.
 */
package com.zalnoren.util.log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * This class is a logger, which writes data to a plain text
 * log file. If the data should be written locale dependent a <code>Formatter
 * </code> implementation should be used.
 * The logger can use backup log files, when the current log reached
 * specified size. It is possible to turn backup files to off by setting 0 as
 * value of <code>maxBackups</code> variable. When the <code>Logger</code> is
 * not needed anymore it should be closed.
 *
 *
 * @see BackupFile
 */
public class FileLogger extends AsyncLogger {

    /**
     * Used by the constructors that take no file name.
     */
    private static final String DEFAULT_LOG_NAME = "log.txt";

    // The default maximum file size.
    protected long maxFileSize = 32768;

    // The current size of the log file.
    protected long currentFileSize;

    // The BackupFile instance associated with the log file.   
    protected BackupFile logFile;

    // The dir to store logs in: null, ".", or "dirpath"   
    protected File logDir;

    // The number of the backup files.   
    protected int backupFilesCount = -1;

    // The encoding used in the log files or its backups.
    private final String encoding;

    // The name of the log file
    private final String logName;

    // The output stream. Is a BufferedOutputStream.
    private OutputStream logOut;

    // whether write errors are printed
    private static boolean errorlevel = !"false".equalsIgnoreCase(System.getProperty("mbs.log.errorLevel"));

    // flag that the file header had been printed
    private boolean headerWritten;

    // The default utf-8 encoding
    private static final String PLATFORM_UTF_ENCODING;

    static {
        // Probes for a UTF-8 charset name by encoding an empty string, first "UTF-8" and then
        // "UTF8". The first name accepted is kept, or null if neither is, in which case getBytes
        // falls back to the platform default charset.
        String UTF_8_ENCODING = "UTF-8";

        String UTF8_ENCODING = "UTF8";

        String encoding;
        try {
            encoding = UTF_8_ENCODING;
            "".getBytes(UTF_8_ENCODING);
        } catch (UnsupportedEncodingException ex1) {
            try {
                encoding = UTF8_ENCODING;
                "".getBytes(UTF8_ENCODING);
            } catch (UnsupportedEncodingException ex2) {
                encoding = null;
            }
        }
        PLATFORM_UTF_ENCODING = encoding;
    }

    /**
	 * Creates a new instance of <code>FileLogger</code> in a current
	 * directory to use the default file name and default number of backups.
	 *
	 * @exception IOException if an I/O error occurs.
	 */
    public FileLogger() throws IOException {
        // A null directory makes createLogFile use the path-only BackupFile constructor, so the
        // name resolves against the working directory.
        this(null, DEFAULT_LOG_NAME, -1, null);
    }

    /**
	 * Creates a new instance of <code>FileLogger</code> in a specified
	 * directory to use the default file name and default number of backups.
	 *
	 * @param baseDir current dir if <code>null</code>, my be "." or a real
	 *                directory.
	 * @exception IOException if an I/O error occurs.
	 */
    public FileLogger(File baseDir) throws IOException {
        // proc. null, "." or some directory.
        this(baseDir, DEFAULT_LOG_NAME, -1, null);
    }

    /**
	 * Creates a new instance of <code>FileLogger</code> in a specified file to
	 * use the default number of backups.
	 *
	 * @param baseDir current dir if <code>null</code>, my be "." or a real
	 *                directory.
	 * @param fileName the name of the log file.
	 * @exception IOException if an I/O error occurs.
	 */
    public FileLogger(File baseDir, String fileName) throws IOException {
        this(baseDir, fileName, -1, null);
    }

    /**
	 * Creates a new instance of <code>FileLogger</code> in a specified
	 * directory. The backups count is the number of the backups which will be
	 * used separately and can be outside of the current maximum backups.
	 *
	 * @param baseDir current dir if <code>null</code>, my be "." or a real
	 *                directory.
	 * @param backupFilesCount backup files count.
	 * @exception IOException if an I/O error occurs.
	 */
    public FileLogger(File baseDir, int backupFilesCount) throws IOException {
        this(baseDir, DEFAULT_LOG_NAME, backupFilesCount, null);
    }

    /**
	 * Creates a new instance of <code>FileLogger</code> in a specified
	 * directory. The backups count is the number of the backups which will be
	 * used separately and can be outside of the current maximum backups.
	 *
	 * @param baseDir current dir if <code>null</code>, my be "." or a real
	 *                directory.
	 * @param fileName the name of the log file.
	 * @param backupFilesCount backup files count.
	 * @exception IOException if an I/O error occurs.
	 */
    public FileLogger(File baseDir, String fileName, int backupFilesCount) throws IOException {
        this(baseDir, fileName, backupFilesCount, null);
    }

    /**
	 * Creates a new instance of <code>FileLogger</code> in a specified
	 * directory. The backups count is the number of the backups which will be
	 * used separately and can be outside of the current maximum backups.
	 *
	 * @param baseDir current dir if <code>null</code>, my be "." or a real
	 *				  directory.
	 * @param fileName the name of the log file.
	 * @param backupFilesCount backup files count.
	 * @param encoding with which a string will be converted to bytes and
	 *	written in the log buffer. Could be <code>null</code> in which case
	 *	the platform default encoding will be used.
	 * @exception IOException if an I/O error occurs.
	 */
    public FileLogger(File baseDir, String fileName, int backupFilesCount, String encoding) throws IOException {
        super(512, "[Logger] File " + fileName);
        this.logDir = baseDir;
        this.logName = fileName;
        this.backupFilesCount = backupFilesCount;
        // init opens the file before the encoding is known, which works because it writes no
        // bytes. An IOException from it fails the constructor.
        init();
        // 10s between flushes
        setTimeThreshold(10000);
        // 100 arrived events requested
        setEntriesThreshold(100);
        // if UTF8, then substitute one, otherwise, use the passed
        if (encoding != null && (encoding.equalsIgnoreCase("UTF8") || encoding.equalsIgnoreCase("UTF-8"))) {
            // Any spelling of UTF-8 is replaced by the name the platform accepted in the static
            // block, which may be null and so select the default charset.
            encoding = PLATFORM_UTF_ENCODING;
        }
        // check validity of encoding (could be null)
        if (null != encoding) {
            try {
                "".getBytes(encoding);
            } catch (UnsupportedEncodingException e) {
                // the logger and the file init opened are closed before the constructor fails
                close();
                throw e;
            }
        }
        // The check just before this line throws UnsupportedEncodingException, an IOException, for
        // an unknown name, so only a name that passed the check is stored.
        this.encoding = encoding;
    }

    /**
	 * Closes this logger. It can not be reopened.
	 */
    public void close() {
        // The superclass is closed first, and then the file stream is closed through the
        // null-tolerant helper.
        super.close();
        close(logOut);
    }

    /**
	 * Returns the maximum file size.
	 *
	 * @return the maximum file size.
	 */
    public long getMaxFileSize() {
        return maxFileSize;
    }

    /**
	 * Returns the count of the backup files.
	 *
	 * @return the count of the backup files.
	 */
    public int getBackupFilesCount() {
        return backupFilesCount;
    }

    /**
	 * Sets the maximum file size.
	 *
	 * @param maxFileSize the maximum file size.
	 */
    public void setMaxFileSize(long maxFileSize) {
        // Takes effect at the next print. A value of 0 or less turns size-based rotation off.
        this.maxFileSize = maxFileSize;
    }

    /**
	 * Returns the maximum number of backups.
	 *
	 * @return the maximum number of backups.
	 */
    public synchronized int getMaxBackups() {
        // Synchronized like print, so it does not interleave with a rotation.
        return logFile.getMaxBackups();
    }

    /**
	 * Sets the maximum count of backup files for this logger. If there are too
	 * many backup files - they are deleted and if there are less backup
	 * files - they are kept.
	 *
	 * @param backupCount the maximum count of backup files for this logger.
	 */
    public synchronized void setMaxBackups(int backupCount) {
        // When the new limit is lower, BackupFile deletes the extra backups, so the count is read
        // back from it.
        logFile.setMaxBackups(backupCount);
        // If the current number of the backups is above the one specified, then some older backups are deleted
        backupFilesCount = logFile.getBackupCount();
    }

    /**
	 * Returns the array of all loggers files.
	 *
	 * @return the array of all loggers files.
	 */
    public File[] getFiles() {
        // backups over the maximum are not reported
        int backupCount = logFile.getBackupCount();
        // The main file comes first and backup i-1 is at position i. For example, a count of 2
        // gives {log.txt, log0.txt.gz, log1.txt.gz}.
        int maxBackup = logFile.getMaxBackups();
        if (backupCount > maxBackup) {
            backupCount = maxBackup;
        }
        File[] ret = new File[1 + backupCount];
        ret[0] = logFile;
        for (int i = 1; i <= backupCount; i++) {
            ret[i] = logFile.createBackupFile(i - 1);
        }
        return ret;
    }

    /**
	 * Deletes the logger files from the file system.
	 *
	 * @return whether the log file has been deleted or not.
	 */
    public boolean delete() {
        // The stream is closed before BackupFile removes the backups and then the main file.
        close();
        return logFile.delete();
    }

    /**
	 * Copies the logger file and its backups to the target folder.
	 *
	 * @param target the folder where this log files should be copied.
	 */
    public void copyTo(File target) throws IOException {
        logFile.copyTo(target);
    }

    /**
	 * Returns the file input stream for a particular logger file.
	 *
	 * @param file the logger file whose input stream to be returned.
	 * @return the file input stream of the specified logger file.
	 */
    public InputStream getInputStream(File file) throws IOException {
        return logFile.getInputStream(file);
    }

    /**
	 * Returns the encoding that is used to convert string to bytes
	 * when the messages are logged.
	 *
	 * @return the encoding that is used to convert string to bytes.
	 */
    public final String getEncoding() {
        return this.encoding;
    }

    /**
	 * Outputs a data according to the file logger implementation. Writes
	 * synchronously.
	 *
	 * @param entry the log entry.
	 */
    protected synchronized void print(LogEntry entry) {
        // The message is formatted outside the try, so a formatter failure propagates. The header
        // goes out only while headerWritten is false, that is on a file that was empty when init
        // opened it, and the running size restarts at the header's byte length.
        String message = getFormatter().format(entry);
        byte[] header;
        byte[] bytes = getBytes(message);
        try {
            if (!headerWritten) {
                header = getBytes(getFormatter().getHeader());
                logOut.write(header);
                currentFileSize = header.length;
                headerWritten = true;
            }
            logOut.write(bytes);
        } catch (IOException ioe) {
            if (errorlevel) ioe.printStackTrace();
        }
        // Adds the encoded byte count, even if the write failed. For example, 10 Cyrillic
        // characters take 20 bytes in UTF-8 and count as 20.
        currentFileSize += bytes.length;
        // With the default of 32768, the first message that brings the total to 32768 or more
        // triggers rotation. The footer goes into the old file before it is closed.
        if (maxFileSize > 0 && currentFileSize >= maxFileSize) {
            // Roll over via backup
            try {
                logOut.write(getBytes(this.getFormatter().getFooter()));
                // close log file
                backup();
                // start fresh
                init();
            } catch (IOException e) {
                if (errorlevel) e.printStackTrace();
            }
        }
    }

    /**
	 * Creates backup for the current file and starts using another
	 * physical file.
	 *
	 * @exception IOException if an I/O error occurs during the backup
	 * operation.
	 */
    protected void backup() throws IOException {
        // Close and backup stream
        logOut.close();
        // The stream was closed first so that its buffered bytes reach the file before BackupFile
        // copies it into backup 0.
        logFile.backup();
        // Count backups
        backupFilesCount = logFile.getBackupCount();
    }

    /**
	 * Initializes the log writing operations.
	 *
	 * @exception IOException if an I/O error occurs.
	 */
    protected void init() throws IOException {
        // the log file is created only once
        if (null == logFile) {
            // The BackupFile is created once and reused by later init calls after rotation. With a
            // count of -1 it has already counted the backups on disk, which is why the count is
            // read back here.
            logFile = createLogFile();
            backupFilesCount = logFile.getBackupCount();
        }
        // After a rotation the main file exists but is empty, so append is false and print writes
        // the header again.
        boolean append = (logFile.exists()) && (logFile.length() != 0);
        OutputStream fos = null;
        try {
            fos = logFile.getOutputStream(logFile, append);
            logOut = new BufferedOutputStream(fos, 2048);
        } catch (IOException e) {
            // Both streams are closed before the exception is rethrown; logOut may still refer to
            // the previous, already closed stream.
            close(fos);
            close(logOut);
            throw e;
        }
        if (append) {
            // When appending, the size starts from the real file length and the header is taken as
            // already present.
            currentFileSize = logFile.length();
            headerWritten = true;
        } else {
            headerWritten = false;
        }
    }

    /**
	 * Creates new <code>BackupFile</code> for the logger.
	 *
	 * @return new <code>BackupFile</code> for the logger.
	 */
    protected BackupFile createLogFile() {
        // Passes the recorded backup count; a value of -1 makes BackupFile count the backups
        // already on disk.
        return (logDir != null) ? (new BackupFile(logDir, logName, backupFilesCount)) : (new BackupFile(logName, backupFilesCount));
    }

    /**
	 * Flushes the streams used by this logger.
	 */
    protected void flushStreams() {
        // Write errors during a flush are ignored.
        try {
            if (logOut != null) {
                logOut.flush();
            }
        } catch (IOException ignore) {
        }
    }

    /**
	 * Returns the message in bytes based on its encoding. If it wasn't set
	 * the platform encoding is used.
	 *
	 * @param str the log message as a String.
	 * @return the message in a byte array.
	 */
    protected final byte[] getBytes(String str) {
        try {
            // A null encoding uses the platform default charset. The catch falls back to the same
            // default.
            return (null != encoding) ? str.getBytes(encoding) : str.getBytes();
        } catch (UnsupportedEncodingException e) {
            return str.getBytes();
        }
    }

    /**
	 * Closes the specified output stream.
	 *
	 * @param os the output stream.
	 */
    static final void close(OutputStream os) {
        // Accepts null and ignores close errors, so it can be used on partly opened or already
        // closed streams.
        try {
            if (os != null) {
                os.close();
            }
        } catch (IOException ignore) {
        }
    }
}
