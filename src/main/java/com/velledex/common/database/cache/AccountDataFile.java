/*
 * Stores one blob of account data as a file under the account's pending_write cache directory, or
 * holds it only in memory. Each instance gets a random uid at construction, and that uid is hashed
 * with the owner and account uids into the file name. As a result, every method that touches the
 * file rebuilds the same path through getAccountDataFileName. The byte-array and stream
 * constructors write the file at once, getBytes and loadLocalData read it back, and cleanup
 * deletes it. Equality, hashing and clones all follow the random uid.
 */
package com.velledex.common.database.cache;

import com.velledex.utilities.logging.MoboLogger;

import app.account.LogWriter;
import app.account.LogWriterFactory;
import app.cache.CacheDirectories;
import app.cache.files.ReaderOpener;
import app.core.lang.builder.HashCodeBuilder;
import app.cache.common.io.StreamUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.UUID;

import org.slf4j.Logger;

public class AccountDataFile implements Serializable, Cloneable {

    private static final String EXTENSION = ".AccountData";

    /**
     * Appended directly to the account directory string with no separator added here, so the
     * directory path is the account directory followed by this text.
     */
    public static final String DIRECTORY_EXTENSION = "pending_write";

    private static final long serialVersionUID = 1503355413998195242L;

    private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(AccountDataFile.class.getName());
    private static final LogWriter diagnosticLogger = LogWriterFactory.getLogger(AccountDataFile.class);

    private final int _uid;
    private int _ownerUid;
    private int _acctUid;
    /**
     * In-memory data that getLocalData hands out once and then clears.
     */
    private byte localData[];

    public AccountDataFile(int ownerUid, int acctUid, byte data[]) throws IOException {
        this(ownerUid, acctUid);
        // A null array writes no file, leaving an instance whose getBytes returns null.
        saveAccountData(data);
    }

    public AccountDataFile(int ownerUid, int acctUid, byte[] data, boolean onlyLocal) {
        this(ownerUid, acctUid);
        // Keeps the array in memory without writing a file; the same array reference is stored,
        // not a copy.
        localData = data;
    }

    public AccountDataFile(int ownerUid, int acctUid, InputStream is) throws IOException {
        this(ownerUid, acctUid);
        // A null stream writes no file.
        saveAccountData(is);
    }

    public AccountDataFile(int ownerUid, int acctUid) {
        // Random per-instance id behind equals, hashCode and the file name, so two instances with
        // the same owner and account normally get different file names.
        _uid = UUID.randomUUID().hashCode();
        _ownerUid = ownerUid;
        _acctUid = acctUid;
    }

    public static String getAccountDataFileDirectory(int acctUid) {
        StringBuilder tmp = new StringBuilder();

        tmp.append(CacheDirectories.getAccountDirectory(acctUid));
        tmp.append(DIRECTORY_EXTENSION);

        return tmp.toString();
    }

    public static int purgeCacheDir(int acctUid, boolean holdLocalWrites, ReaderOpener readerOpener) throws IllegalAccessException {
        // Purges the whole pending_write directory of the account by delegating to
        // CacheDirectories; the returned value and the effect of holdLocalWrites are decided
        // there.
        return CacheDirectories.purgeDirectory(new File(getAccountDataFileDirectory(acctUid)), acctUid, holdLocalWrites, readerOpener);
    }

    private void saveAccountData(byte data[]) throws IOException {
        if (data != null) {
            final String accountDataFileName = getAccountDataFileName();
            final File accountDataFile = new File(accountDataFileName);
            OutputStream outStream = null;
            // The stream is opened before the try, so a failed open throws straight out with
            // nothing to close; once the stream is open, the finally closes it even if the write
            // fails.
            outStream = new BufferedOutputStream(new FileOutputStream(accountDataFile));
            try {
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("Creating account data file: " + accountDataFileName);
                }
                outStream.write(data);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Wrote " + data.length + " bytes to " + accountDataFileName);
                }
            } finally {
                outStream.close();
            }
        }
    }

    private void saveAccountData(InputStream is) throws IOException {

        if (is != null) {
            final String accountDataFileName = getAccountDataFileName();
            final File accountDataFile = new File(accountDataFileName);
            OutputStream outStream = null;
            outStream = new BufferedOutputStream(new FileOutputStream(accountDataFile));
            try {
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("Creating account data file: " + accountDataFileName);
                }
                // The byte count that copy reports is used only for the debug log.
                int numBytes = StreamUtils.copy(is, outStream);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Wrote " + numBytes + " bytes to " + accountDataFileName);
                }
            } finally {
                outStream.close();
            }
        }
    }

    public void cleanup() {
        try {
            // Building the name can create the directory and can throw IOException. That exception
            // is caught below and only logged, so cleanup does not propagate it.
            final String accountDataFileName = getAccountDataFileName();
            final File accountDataFile = new File(accountDataFileName);
            if (accountDataFile.exists()) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Deleting account data file: " + accountDataFileName);
                }
                // A failed delete only logs a warning and leaves the file on disk.
                if (!accountDataFile.delete()) {
                    LOGGER.warn("Unable to delete file: " + accountDataFileName);
                }
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Deleted account data file: " + accountDataFileName);
                }
            }
        } catch (IOException e) {
            LOGGER.warn("AccountDataFile.cleanup", e);
        }
    }

    @Override
    public Object clone() {
        try {
            // Object.clone makes a shallow copy, so the clone keeps the same uid, equals the
            // original, maps to the same file and shares the localData array.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError();
        }
    }

    @Override
    public boolean equals(Object obj) {
        if ((obj instanceof AccountDataFile) && (((AccountDataFile) obj)._uid == _uid)) {
            return true;
        }
        // Otherwise falls back to identity, so equality rests on the uid, matching hashCode.
        return super.equals(obj);
    }

    public String getAccountDataFileName() throws IOException {

        StringBuilder tmp = new StringBuilder();

        HashCodeBuilder hashCodeBuilder = new HashCodeBuilder(17, 37);

        hashCodeBuilder.append(_uid);
        hashCodeBuilder.append(_ownerUid);
        hashCodeBuilder.append(_acctUid);
        // The combined hash of the three ids becomes the file name, so the name stays the same for
        // one instance across calls.
        int hashCode = hashCodeBuilder.total;

        tmp.append(getAccountDataFileDirectory(_acctUid));

        final File cacheDir = new File(tmp.toString());

        // mkdirs returns false when the directory already exists, so only a directory that is
        // still missing afterwards counts as an error.
        if (!cacheDir.mkdirs() && !cacheDir.exists()) {
            String error = new StringBuilder("getAccountDataFileName: unable to create directory ").append(tmp.toString()).toString();
            LOGGER.error(error);
            diagnosticLogger.logError(error, null);
            throw new IOException(new StringBuilder("Unable to create cache dir: ").append(cacheDir.getAbsolutePath()).toString());
        }

        // The platform's File.separator is used as the separator here.
        tmp.append(File.separatorChar);
        // Example: a hash of -123 gives the directory path, a separator, then -123.AccountData; a
        // negative hash keeps its minus sign.
        tmp.append(new StringBuilder().append(hashCode).append(EXTENSION).toString());

        return tmp.toString();
    }

    public byte[] getBytes() throws IOException {
        final String accountDataFileName = getAccountDataFileName();
        final File accountDataFile = new File(accountDataFileName);
        if (accountDataFile.exists()) {
            final InputStream inStream = new BufferedInputStream(new FileInputStream(accountDataFile));
            try {
                final long fileLen = accountDataFile.length();
                // A byte array is indexed by int, so a file longer than Integer.MAX_VALUE bytes
                // cannot be buffered.
                if (fileLen > Integer.MAX_VALUE) {
                    throw new IOException("File too large to read (length=" + fileLen + ")");
                }
                final byte[] buf = new byte[(int) fileLen];
                int totalRead = 0;
                int maxRead = buf.length;
                int bytesRead = 0;
                // read may return fewer bytes than requested, so it loops until the buffer is
                // full. Example: a 10-byte file read as 6 then 4 bytes ends with totalRead at 10.
                // A -1 from read ends the loop early.
                while (totalRead < maxRead && (bytesRead = inStream.read(buf, totalRead, maxRead - totalRead)) >= 0) {
                    totalRead += bytesRead;
                }
                // End of stream came before the length the file reported, so the partial buffer is
                // rejected rather than returned.
                if (totalRead < maxRead) {
                    throw new IOException("Could not completely read file " + accountDataFile.getName());
                }
                return buf;
            } finally {
                try {
                    inStream.close();
                } catch (IOException iox) {
                    // A close failure is logged, not thrown, so it cannot replace the result or an
                    // earlier exception.
                    LOGGER.warn("Error closing stream", iox);
                }
            }
        } else {
            // A missing file yields null, not an empty array.
            return null;
        }
    }

    public byte[] getLocalData() {
        // Hands the buffer over once: the field is cleared, so a second call returns null until
        // loadLocalData runs again.
        byte ret[] = localData;
        localData = null;
        return ret;
    }

    @Override
    public int hashCode() {
        return _uid;
    }

    public void loadLocalData() throws IOException {
        // Replaces any in-memory data with the file contents, or with null when the file does not
        // exist.
        localData = getBytes();
    }
}
