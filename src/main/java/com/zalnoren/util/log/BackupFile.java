/*
 * Extends File so that a main file can be rotated into numbered backups beside it, where index 0
 * is the newest. backup shifts the existing backups up one index, copies the main file into backup
 * 0 (gzip-compressed unless mbs.log.backup.GZIP is "false") and then leaves an empty main file.
 * Every constructor calls init, which either takes a given backup count or counts the backups
 * already on disk. setMaxBackups and delete remove surplus backups starting from the highest
 * index. backup and copyTo share one per-instance buffer and lock it while copying.
 */
package com.zalnoren.util.log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * This class allows the creation of backup files that can contain older data
 * while the rest of the funtionality is same as for the ordinary <code>
 * java.io.File</code>. When backup files are no more required the main file
 * should be deleted by calling the <code>delete()</code> method.
 * A backup file count maximum can be determined for each <code>BackupFile
 * </code> instance. While new backups are produced, over the maximum, older
 * backups with a higher index are overwritten.
 *
 *
 * @see java.io.File
 */
public class BackupFile extends File {

    // This is the maximum number of backup files that can exist.
    private int maxBackups = 0;

    // This is the current number of backup files.
    private int backupCount = 0;

    // This is the base name without the extension. For ex. "log-days"
    private String baseName;

    // This is the extension. For ex. ".log.gz"
    private String extension;

    // buffer
    private final byte[] buf = new byte[1024];

    // gzip states
    static final int GZ_CHECK = 0;

    /**
     * GZ_CHECK, GZ_YES and GZ_NO are the three states of the static usegzip flag: undecided,
     * compress, or write plain.
     */
    static final int GZ_YES = 1;

    static final int GZ_NO = 2;

    /**
	 * Creates a new instance of <code>BackupFile</code>.
	 *
	 * @param dir the directory.
	 * @param name the file name.
	 *
	 * @see java.io.File#File(java.io.File, java.lang.String)
	 */
    public BackupFile(File dir, String name) {
        // Passing -1 makes init count the backups already on disk.
        super(dir, name);
        init(-1);
    }

    /**
	 * Creates a new instance of <code>BackupFile</code>.
	 *
	 * @param dirPath the directory path.
	 * @param name the file name.
	 *
	 * @see java.io.File#File(java.lang.String, java.lang.String)
	 */
    public BackupFile(String dirPath, String name) {
        super(dirPath, name);
        init(-1);
    }

    /**
	 * Creates a new instance of <code>BackupFile</code>.
	 *
	 * @param path the path.
	 *
	 * @see java.io.File#File(java.lang.String)
	 */
    public BackupFile(String path) {
        super(path);
        init(-1);
    }

    /**
	 * Creates a new instance of <code>BackupFile</code>.
	 *
	 * @param dir the directory.
	 * @param name the file name.
	 * @param backupFilesCount the count of backup files.
	 *
	 * @see java.io.File#File(java.io.File, java.lang.String)
	 */
    public BackupFile(File dir, String name, int backupFilesCount) {
        // A positive count sets only backupCount and leaves maxBackups at 0, so backup does
        // nothing until setMaxBackups is called.
        super(dir, name);
        init(backupFilesCount);
    }

    /**
	 * Creates a new instance of <code>BackupFile</code>.
	 *
	 * @param dirPath the directory path.
	 * @param name the file name.
	 * @param backupFilesCount the count of backup files.
	 *
	 * @see java.io.File#File(java.lang.String, java.lang.String)
	 */
    public BackupFile(String dirPath, String name, int backupFilesCount) {
        super(dirPath, name);
        init(backupFilesCount);
    }

    /**
	 * Creates a new instance of <code>BackupFile</code>.
	 *
	 * @param path the path.
	 * @param backupFilesCount the count of backup files.
	 *
	 * @see java.io.File#File(java.lang.String)
	 */
    public BackupFile(String path, int backupFilesCount) {
        super(path);
        init(backupFilesCount);
    }

    /**
	 * Gets the maximum number of backup files.
	 *
	 * @return the maximum number of backup files.
	 */
    public final int getMaxBackups() {
        return maxBackups;
    }

    /**
	 * Sets the maximum number of backup files. If an old backup file found is
	 * at a higher index than the new maximum, then it is deleted.
	 *
	 * @param maxBackups the maximum number of backup files.
	 *
	 * @return <code>true</code> if the operation is completed successfully or
	 *     <code>false</code> if that's not.
	 */
    public final boolean setMaxBackups(int maxBackups) {
        // Deletes backups from the highest index down. For example, a count of 5 with a new
        // maximum of 2 deletes indices 4, 3 and 2 and leaves the count at 2. A failed delete makes
        // the result false but does not stop the loop.
        this.maxBackups = maxBackups;
        boolean result = true;
        if (backupCount > maxBackups && backupCount >= 0) {
            while (backupCount > maxBackups) {
                result &= createBackupFile(--backupCount).delete();
            }
            backupCount = maxBackups;
        }
        return result;
    }

    /**
	 * Gets the current number of backup files.
	 *
	 * @return the current number of backup files.
	 */
    public final int getBackupCount() {
        return backupCount;
    }

    /**
     * Static, so the gzip choice is made once, on the first backup of any instance, and then
     * applies to every instance.
     */
    static int usegzip = GZ_CHECK;

    /**
	 * Creates a new backup of the log file. If the backup file with the
	 * highest order had already been created, then it will be deleted and
	 * overwritten by a backup file with lower order.
	 *
	 * @exception IOException if an I/O error occurs.
	 */
    public final void backup() throws IOException {
        // With no backups allowed, the main file is neither copied nor emptied.
        if (maxBackups <= 0) {
            return;
        }
        if (backupCount > 0) {
            // shift existing backup files from i-1 to i
            for (int i = Math.min(maxBackups - 1, backupCount); i > 0; i--) {
                // start at maxBackups-1 at most, so the oldest backup over the maximum is overwritten
                File source = createBackupFile(i - 1);
                // renameTo onto an existing file behaves differently across platforms, so the
                // target is deleted first. For example, with a maximum of 3 and a count of 3, the
                // loop moves 1 to 2 and then 0 to 1, which replaces the old backup 2.
                File target = createBackupFile(i);
                target.delete();
                source.renameTo(target);
            }
        }
        // now that all backup files have been moved from 0-n to 1-n    	
        File log0 = createBackupFile(0);
        // log0 could exist if it's left over from a previous system shutdown
        OutputStream out = getOutputStream(log0, false);
        // if first time and special system property, then no gzip!		 
        if (usegzip == GZ_CHECK) {
            // Only the exact string "false" turns compression off; an unset property or any other
            // value keeps gzip.
            usegzip = "false".equals(System.getProperty("mbs.log.backup.GZIP")) ? GZ_NO : GZ_YES;
        }
        if (usegzip == GZ_YES) {
            // for gzip, need to use a new GZIP stream on the actual OUT
            out = new GZIPOutputStream(out);
        }
        // ...copy the log file into the first backup... 
        synchronized (buf) {
            // save memory with 1 buffer; backup 0 is closed when the main file cannot be opened
            InputStream in;
            try {
                in = getInputStream(this);
            } catch (IOException e) {
                out.close();
                throw e;
            }
            copy(in, out, buf);
        }
        // Calls File.delete directly, because the overridden delete would also wipe every backup.
        super.delete();
        // recreate an empty log file to start logging anew
        try {
            // Opening without append creates an empty main file again. Failures here are ignored,
            // since the data is already in backup 0.
            out = getOutputStream(this, false);
            out.close();
        } catch (Throwable t) {
        }
        // The count grows by one per backup until it reaches the maximum.
        if (backupCount < maxBackups) {
            backupCount++;
        }
    }
    
    /**
	 * Deletes the main file and all backups.
	 *
	 * @return <code>true</code> if and only if the file or directory is
	 *     successfully deleted; <code>false</code> otherwise
	 */
    public final boolean delete() {
        // Setting the maximum to 0 removes every backup before the main file is deleted. The
        // result is true only if both steps succeed.
        boolean backupsDeleted = setMaxBackups(0);
        boolean mainDeleted = super.delete();
        return (mainDeleted && backupsDeleted);
    }

    /**
	 * Creates a new <code>File</code> for the backup with the specified index.
	 * Index of 0 is for the newest backup, 1 for the next older one e.t.c.
	 *
	 * @param i the position of the backup file in the ordered series of
	 *        backup files.
	 * @return the new <code>File</code> based on the specified index.
	 */
    public File createBackupFile(int i) {
        // The base name and extension are split once and cached. "log.txt" gives "log" and
        // ".txt.gz", so backup 2 is "log2.txt.gz". The idx > 0 test treats a leading-dot name such
        // as ".profile" as having no extension, which gives ".profile0.gz". The ".gz" suffix is
        // added even when gzip is off.
        String name = getName();
        if (baseName == null) {
            // initialize the base name and extension
            int idx = name.lastIndexOf('.');
            if (idx > 0) {
                baseName = name.substring(0, idx);
                extension = name.substring(idx) + ".gz";
            } else {
                // no extension in the name
                baseName = name;
                extension = ".gz";
            }
        }
        // Resolving the absolute path first means a relative main file still gets a parent
        // directory, so backups land next to it.
        String parent = new File(getAbsolutePath()).getParent();
        return new File(new File(parent), baseName + i + extension);
    }

    /**
	 * Copies the contents of the current file to the target folder. All
	 * backup files are also copied.
	 *
	 * @param dir the target folder.
	 * @exception IOException if an I/O error occurs.
	 */
    public final void copyTo(File dir) throws IOException {
        // Copies the main file and then backups 0 to backupCount-1 under the same names,
        // overwriting any existing files in dir. copy closes both streams of each pair.
        if (!dir.exists()) {
            throw new IOException("Target folder doesn't exist");
        }
        if (!dir.isDirectory()) {
            throw new IOException("The specified target file is not a folder");
        }
        // copy current file
        File source = this;
        File target = new File(dir, source.getName());
        // copy each file
        synchronized (buf) {
            copy(getInputStream(source), getOutputStream(target, false), buf);
            // copy backups
            for (int i = 0; i < backupCount; i++) {
                source = createBackupFile(i);
                target = new File(dir, source.getName());
                copy(getInputStream(source), getOutputStream(target, false), buf);
            }
        }
    }

    /**
	 * Gets the input stream form the specified file. This the way how we get
	 * the input stream from a file.
	 *
	 * @param file the file from where we want to get an input stream.
	 * @return the input stream from the specified file.
	 * @exception IOException if an I/O error occurs.
	 */
    protected InputStream getInputStream(File file) throws IOException {
        // Protected so that subclasses can change how files are read; FileLogger also reads
        // through this method.
        return new FileInputStream(file);
    }

    /**
	 * Gets an output stream to the file specified by the passed file. The
	 * stream is initialized with the passed append flag. This the way how we
	 * get the output stream from a file.
	 *
	 * @param file the file from where we want to get an output stream.
	 * @param append the flag indicating whether the output stream should be
	 *        initialized in append mode.
	 * @return an output stream to the file specified by the passed file.
	 * @exception IOException if an I/O error occurs.
	 */
    protected OutputStream getOutputStream(File file, boolean append) throws IOException {
        // FileLogger opens its log stream through this method, so an override here affects both
        // logging and backup.
        return new FileOutputStream(file.getPath(), append);
    }

    /**
	 * Initializes the current number of backup files, if the passed value is
	 * above 0, or discovers the existing backup files and sets both the
	 * maximum and the current number of backups to their count.
	 *
	 * @param backupFilesCount defines the initial number of backup files or,
	 *        if it is not above 0, the backups are determined automatically
	 *        by detecting existing backup files.
	 */
    protected final void init(int backupFilesCount) {
        // Without a positive count, the loop probes indices from 0 upward until one is missing.
        // For example, if backups 0 and 1 exist but 2 does not, both the maximum and the count
        // become 2. A gap stops the probe, so backups after it are not counted.
        if (backupFilesCount > 0) {
            // reuse the value
            backupCount = backupFilesCount;
        } else {
            // Find the first index not used before
            int i = 0;
            for (File f = createBackupFile(i); f != null && f.exists(); f = createBackupFile(i)) {
                i++;
                maxBackups = i;
                backupCount = i;
            }
        }
    }

    /**
	 * Copies the input stream to the output stream. At the end the two streams
	 * are closed.
	 *
	 * @param in the input stream.
	 * @param out the output stream.
	 * @param buf the buffer to use for coping.
	 * @exception IOException if an I/O error occurs.
	 */
    private static final void copy(InputStream in, OutputStream out, byte[] buf) throws IOException {
        // Reads until end of stream and flushes the output; both streams are closed even when a
        // read or write fails. Closing a GZIPOutputStream writes the gzip trailer.
        int len = 0;
        try {
            while (len != -1) {
                len = in.read(buf, 0, buf.length);
                if (len != -1) {
                    out.write(buf, 0, len);
                }
            }
            out.flush();
        } finally {
            try {
                in.close();
            } finally {
                out.close();
            }
        }
    }
}
