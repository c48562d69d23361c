package com.lanvevan.create.services;

import org.apache.commons.io.IOUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * Reads a file of 16-bit big-endian PCM samples and writes it as an OGG Vorbis file through native
 * code.
 */
public class OGGAudioConverterService {

    static {
        // All three native libraries are loaded at class load, in this order.
        System.loadLibrary("ogg");
        System.loadLibrary("vorbis");
        System.loadLibrary("vorbis-stream");
    }

    // size of each chunk read from the source file
    private static final int MAX_BUFFER_SIZE = 4 * 1024 * 1024; // 4 MB
    private static final int VORBIS_BLOCK_SIZE = 1024;

    /**
     * This handle comes from the native create call and is passed to every write and to close.
     */
    private int oggStreamIdx;
    private VorbisInfo info;
    private short[] data; // data to be converted to OGG audio
    private boolean failed;

    private String sourcePath;
    private String destPath;

    /**
     * This class uses Java Native Interfaces to convert the Raw audio to the OGG audio format
     *
     * @param sourcePath Path of the raw audio file
     * @param destPath   Destination path of the OGG audio file
     */
    public OGGAudioConverterService(String sourcePath, String destPath) {
        this.sourcePath = sourcePath;
        this.destPath = destPath;
    }

    /**
     * Closes the current stream.
     *
     * @throws IOException
     */
    private void close() throws IOException {
        closeStreamIdx(oggStreamIdx);
    }

    /**
     * Creates a new ogg-vorbis file.
     *
     * @param fname
     */
    private void create(String fname) {
        try {
            // If create throws, oggStreamIdx keeps its previous value (0 for a new instance).
            oggStreamIdx = create(fname, new VorbisInfo());
        } catch (IOException e) {
            e.printStackTrace();
            failed = true;
        }
    }

    /**
     * Writes the passed audio-data to the current stream.
     *
     * @param buffer the audio-data to write.
     * @param offset the start index in the array, from where to write.
     * @param length the amount of data from the 'offset' to write to
     *               the stream.
     * @throws IOException
     */
    private void write(short buffer[], int offset, int length) throws IOException {
        writeStreamIdx(oggStreamIdx, buffer, offset, length);
    }

    /**
     * Reads the raw audio samples from the source file and converts to OGG audio using the previously defined methods. The short array 'data' is first filled with the samples read from the source file and writes then. Using the previous array, the OGG file can be written.
     *
     * @return true if the OGG file was written, false otherwise
     */
    public boolean convertToOGG() {
        failed = false;
        create(destPath);
        if (failed) {
            return false;
        }

        // The whole source is held in memory as shorts before anything is written.
        convertToShortArray(sourcePath);

        try {

            // All samples are written in a single call.
            try {
                if (!failed) {
                    write(data, 0, data.length);
                }
            } finally {
                this.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return !failed;
    }

    /**
     * Fills the short array with samples read from the source file specified by its path 'filePathIn'.
     *
     * @param filePathIn Path of the source file that is to be converted
     */
    private void convertToShortArray(String filePathIn) {
        File f = new File(filePathIn);
        // Rounds up, so a 5-byte file gives 3 shorts.
        data = new short[((int) f.length() + 1) / 2];
        DataInputStream is = null;
        int i = 1;
        byte[] input = null;
        int javaRemainingBytes = 0;
        boolean doneReading = false;
        try {
            is = new DataInputStream(new FileInputStream(f));
            while (true) {
                int bufferSize = MAX_BUFFER_SIZE;
                // These are the bytes left after i chunks of 4 MiB. For a 5,242,880-byte file, i=1
                // leaves 1,048,576 and a full chunk is read. At i=2 the value is −3,145,728, so
                // the last chunk is 1,048,576 bytes.
                javaRemainingBytes = (int) (f.length() - (i) * MAX_BUFFER_SIZE);
                if (javaRemainingBytes < 0) {
                    // MAX_BUFFER_SIZE minus the overshoot equals the bytes still unread. A file
                    // that is an exact multiple ends with a 0-byte chunk.
                    bufferSize = (int) (MAX_BUFFER_SIZE - Math.abs(javaRemainingBytes));
                    doneReading = true;
                }
                input = new byte[bufferSize];
                is.read(input);
                ShortBuffer sb = ByteBuffer.wrap(input).order(ByteOrder.BIG_ENDIAN).asShortBuffer();
                // Chunk i fills shorts starting at (i−1)·2,097,152. An odd trailing byte is not
                // copied.
                sb.get(data, (i - 1) * MAX_BUFFER_SIZE / 2, bufferSize / 2);
                if (doneReading == true) {
                    is.close();
                    break;
                }
                i++;
            }
        } catch (IOException e) {
            e.printStackTrace();
            failed = true;
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    private native int create(String fname, VorbisInfo info) throws IOException;

    private native int writeStreamIdx(int streamIdx, short buffer[], int offset, int length) throws IOException;

    private native void closeStreamIdx(int streamIdx) throws IOException;
}
