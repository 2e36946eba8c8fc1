package ch.ubique.libs.net;

import ch.ubique.libs.net.exception.CancelledException;
import ch.ubique.libs.net.util.ResourceAccessSynchronization;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.locks.Lock;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * Loads the result of the HTTP request to a file. This is much the same as CachedLoader without support of HTTP timing
 * headers, Last-Modified or ETag headers and such.
 */
public class FileLoader<T> extends HttpLoader<T> {
    /**
     * Prevent more than one thread to get the same output file.
     */
    private static final ResourceAccessSynchronization fileAccessLock = new ResourceAccessSynchronization();

    /**
     * Where the result should be put into.
     * */
    private File destinationFile;

    public FileLoader(HttpUriRequest request, File destinationFile) {
        super(request);
        this.destinationFile = destinationFile;
    }

    /**
     * Change the file the loaded content is written to.
     * 
     * @param destinationFile
     *            file where loaded content should be written to
     */
    protected void setDestinationFile(File destinationFile) {
        this.destinationFile = destinationFile;
    }

    /**
     * 
     * @return file where the loaded content is saved to
     */
    public File getDestinationFile() {
        return destinationFile;
    }

    @Override
    public T load() throws IOException, CancelledException {
        /*
         * Create the caching directory if it doesn't exist
         */
        this.destinationFile.getParentFile().mkdirs();

        /*
         * Prevent thread B from loading the resource while thread A just loads it for the destination file.
         */
        File destinationPartial = new File(destinationFile.getAbsolutePath() + ".part");
        // The lock is keyed by the absolute path of the partial file, so loaders writing the same
        // destination are serialized.
        Lock _lock = fileAccessLock.getLock(destinationPartial.getAbsolutePath());
        _lock.lock();

        FileOutputStream fileReloaded = null;
        try {
            /*
             * Download the resource, if multiple instances are running, they are serialized.
             */
            try {
                fileReloaded = new FileOutputStream(destinationPartial);
                // Writing into the ".part" file first means a failed or cancelled download never
                // touches an existing destination file. CachedFileLoader relies on this to fall
                // back to its previous copy.
                loadToOutputStream(fileReloaded);
                // The stream is closed before the rename so every byte is in the partial file. The
                // second close in the finally block is then a no-op.
                fileReloaded.close();

                /*
                 * Replace existing file by reloaded file. renameTo() may fail if the target exists, so it is deleted
                 * first.
                 */
                destinationFile.delete();

                boolean renamed = destinationPartial.renameTo(destinationFile);

                if (!renamed)
                    throw new IOException("Could not rename " + destinationPartial.getAbsolutePath() + " to "
                            + destinationFile.getAbsolutePath());
            } catch (IOException e) {
                /*
                 * Delete the partial file. It will never be finished because it is invalid.
                 */
                destinationPartial.delete();
                throw e;
            } catch (CancelledException e) {
                // A cancellation also discards the partial file, and the destination file is left
                // as it was.
                destinationPartial.delete();
                throw e;
            }
        } finally {
            try {
                // This closes the stream when loadToOutputStream threw before the first close. The
                // nested finally unlocks even if this close fails.
                if (fileReloaded != null)
                    fileReloaded.close();
            } finally {
                _lock.unlock();
            }
        }

        return null;
    }
}
