package com.meituan.android.walle;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads one id-value pair of the APK Signing Block, which sits just before the ZIP central
 * directory: [size][pairs: length, id, value ...][size]["APK Sig Block 42"].
 */
final class ApkBytesReader {

    private static final int EOCD_SIZE = 22;
    private static final int EOCD_SIGNATURE = 0x06054b50;
    private static final long MAGIC_LO = 0x20676953204b5041L; // "APK Sig "
    private static final long MAGIC_HI = 0x3234206b636f6c42L; // "Block 42"

    /**
     * The value stored under id, or null when the file is unreadable, has no signing block, or the
     * block holds no such id.
     */
    static byte[] readBytes(File apk, int id) {
        try (RandomAccessFile file = new RandomAccessFile(apk, "r")) {
            long cdOffset = centralDirectoryOffset(file);
            // The smallest block is an 8-byte size plus the 24-byte footer, so a central directory
            // starting before offset 32 cannot have one; a failed EOCD search (-1) also ends here.
            if (cdOffset < 32) {
                return null;
            }
            // The footer is the block size (8 bytes) followed by the two 8-byte halves of the
            // magic.
            ByteBuffer footer = read(file, cdOffset - 24, 24);
            long blockSize = footer.getLong();
            // The size counts all bytes after the leading size field, so it must cover at least
            // the footer and leave room for the leading 8 bytes.
            if (footer.getLong() != MAGIC_LO || footer.getLong() != MAGIC_HI
                    || blockSize < 24 || blockSize > cdOffset - 8) {
                return null;
            }
            // Pairs run from cdOffset - blockSize up to the footer: for cdOffset 1000 and
            // blockSize 100, bytes 900 to 975, that is 76 bytes.
            ByteBuffer pairs = read(file, cdOffset - blockSize, (int) blockSize - 24);
            // A pair needs at least its 8-byte length and 4-byte id.
            while (pairs.remaining() >= 12) {
                long length = pairs.getLong();
                // The length covers id and value, so under 4 there is no id, and past remaining it
                // would leave the block.
                if (length < 4 || length > pairs.remaining()) {
                    return null;
                }
                int pairId = pairs.getInt();
                byte[] value = new byte[(int) length - 4];
                pairs.get(value);
                if (pairId == id) {
                    return value;
                }
            }
        } catch (IOException e) {
            // unreadable or not a ZIP
        }
        return null;
    }

    /** Finds the End of Central Directory record, which may be followed by a comment. */
    private static long centralDirectoryOffset(RandomAccessFile file) throws IOException {
        long length = file.length();
        if (length < EOCD_SIZE) {
            return -1;
        }
        // The EOCD comment length is 16 bits, so the record starts within the last 22 + 65535
        // bytes.
        int searched = (int) Math.min(length, EOCD_SIZE + 0xffff);
        ByteBuffer tail = read(file, length - searched, searched);
        for (int i = searched - EOCD_SIZE; i >= 0; i--) {
            // A match counts only if its comment length runs exactly to the end of the file.
            if (tail.getInt(i) == EOCD_SIGNATURE && (tail.getShort(i + 20) & 0xffff) == searched - EOCD_SIZE - i) {
                // The offset is an unsigned 32-bit field, so it is masked into a long.
                return tail.getInt(i + 16) & 0xffffffffL;
            }
        }
        return -1;
    }

    private static ByteBuffer read(RandomAccessFile file, long offset, int size) throws IOException {
        byte[] bytes = new byte[size];
        file.seek(offset);
        file.readFully(bytes);
        // ZIP and signing block fields are little-endian.
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }
}
