package net.lorletix.control.update;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a manifest and opens release jars.
 */
public interface Repository {

    /**
     * Fetches the current manifest.
     *
     * @throws Exception when the manifest cannot be fetched or read
     */
    Manifest fetch() throws Exception;

    /**
     * Opens the jar of a release. The caller must close the returned source.
     */
    Source open(Release release) throws Exception;

    /** A short description of this repository. */
    String describe();

    /**
     * A release stream with its length.
     *
     * @param length the byte length reported for the stream
     */
    record Source(InputStream stream, long length) implements Closeable {
        @Override
        public void close() throws IOException {
            // Closing the source closes its stream, so try-with-resources around the Source is
            // enough.
            stream.close();
        }
    }
}
