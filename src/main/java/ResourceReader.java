/*
 * Reads numbered data blocks from one packed resource stream. open parses an offset table at the
 * head of the stream. Each getter then fetches a block by index and turns it into an Image, a
 * String, or rows of shorts or bytes. The stream only moves forward, so blocks are read in
 * ascending index order, with lastIndex marking the last block consumed; going back needs another
 * open. Reopening the same name skips the header by its cached size instead of parsing it again.
 * Image blocks are rebuilt into full PNG data, and numeric blocks are run-length decoded.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceReader
{
    /**
     * This is the index of the last block read, and it is -1 right after open; readBlock skips
     * forward from the start of block lastIndex + 1.
     */
    private int lastIndex;
    private int position;
    /**
     * Holds the number of readable blocks, which is one less than the number of offsets, because
     * block i spans offsets[i] to offsets[i+1].
     */
    private int count;
    private InputStream stream;
    private String resourceName;
    /**
     * Non-zero when the header began with an extra marker entry, whose three bytes open must skip
     * when it reuses the cached table.
     */
    private int extended;
    private int[] offsets;
    /**
     * Entry 0 is placed before every rebuilt image and entry 5 after it. A positive chunk ordinal
     * selects the entry whose first four bytes become that chunk's type.
     */
    private static byte[][] pngChunkTemplates;
    
    static {
        ResourceReader.pngChunkTemplates = new byte[][] { { -119, 80, 78, 71, 13, 10, 26, 10 }, { 73, 72, 68, 82 }, { 80, 76, 84, 69 }, { 116, 82, 78, 83 }, { 73, 68, 65, 84 }, { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 } };
    }
    
    public ResourceReader() {
        this.lastIndex = -1;
        this.stream = null;
        this.resourceName = "";
        this.offsets = null;
    }
    
    /**
     * Returns false for a null name or when the header cannot be read. For a new name, a missing
     * resource surfaces as an exception inside readHeader, which is caught, so open returns false.
     */
    public final boolean open(final String resourceName) {
        if (this.stream != null) {
            this.close();
        }
        if (resourceName == null) {
            return false;
        }
        this.stream = resourceName.getClass().getResourceAsStream(resourceName);
        // When the name matches the cached table, the header is skipped instead of parsed. count
        // was stored one below the entry total, so (count+2)*3 covers the three-byte count entry
        // plus every three-byte offset. For example, 11 offsets leave count 10, and 36 bytes are
        // skipped. The offsets from the earlier parse are kept.
        if (resourceName.equals(this.resourceName)) {
            try {
                if (this.extended > 0) {
                    this.position += (int)this.stream.skip(3L);
                }
                this.position += (int)this.stream.skip((this.count + 2) * 3);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                return false;
            }
        }
        else {
            try {
                this.readHeader(3);
            }
            catch (Exception ex2) {
                ex2.printStackTrace();
                return false;
            }
            this.resourceName = resourceName;
        }
        // Resetting to -1 makes the first readBlock skip forward from the start of block 0.
        this.lastIndex = -1;
        return true;
    }
    
    public final void close() {
        if (this.stream != null) {
            try {
                this.stream.close();
            }
            catch (Exception ex) {}
            this.stream = null;
        }
        this.lastIndex = -1;
    }
    
    /**
     * Reads the count entry, preceded by a marker entry when the second byte is 0xFF, and then
     * count offsets of entrySize bytes each.
     */
    private void readHeader(final int entrySize) throws Exception {
        if (this.offsets != null) {
            this.offsets = null;
        }
        final byte[] header = new byte[entrySize];
        this.position += readFully(this.stream, header);
        if (header[1] == -1) {
            this.extended = ((header[0] << 8 & 0xFF00) | (header[2] & 0xFF));
            this.position += readFully(this.stream, header);
        }
        else {
            this.extended = 0;
        }
        this.count = readUnsigned(header, 0, entrySize);
        final byte[] table = new byte[this.count * entrySize];
        this.offsets = new int[this.count];
        this.position += readFully(this.stream, table);
        for (int i = 0; i < this.count; ++i) {
            this.offsets[i] = readUnsigned(table, i * entrySize, entrySize);
        }
        // n offsets bound n - 1 blocks, and readBlock needs offsets[index+1] to exist.
        --this.count;
    }
    
    // One read may return fewer bytes than asked for: reads until the array is full or the stream ends.
    private static int readFully(final InputStream in, final byte[] array) throws IOException {
        int done = 0;
        int n;
        while (done < array.length && (n = in.read(array, done, array.length - done)) > 0) {
            done += n;
        }
        return done;
    }
    
    // Little-endian value; the most significant byte is masked with 0xFFFF, so it keeps its sign.
    private static int readUnsigned(final byte[] array, final int offset, final int length) {
        // Bytes are taken from the highest index down; for example, {0x10, 0x02, 0x00} gives
        // 0x000210 = 528.
        int value = 0;
        int n = length;
        while (--n >= 0) {
            value = (value << 8 | (array[n + offset] & ((n == length - 1) ? 65535 : 255)));
        }
        return value;
    }
    
    // Rebuilds a PNG: the stored block lacks the signature and IEND chunk, and common chunk types are
    // stored as an index into the templates.
    public final Image getImage(final int index) {
        byte[] array;
        if ((array = this.readBlock(index)) == null) {
            return null;
        }
        // A block holding a single zero byte is the empty marker; getImage, decodeRuns and
        // getString all return null for it.
        if (array.length == 1 && array[0] == 0) {
            return null;
        }
        int n = 0;
        final byte chunkCount = array[n++];
        final byte[][] chunks = new byte[chunkCount + 2][];
        chunks[0] = ResourceReader.pngChunkTemplates[0];
        chunks[chunkCount + 1] = ResourceReader.pngChunkTemplates[5];
        // Each stored chunk holds a two-byte big-endian data length and a type ordinal. Four
        // literal type bytes follow only when the ordinal is not positive, then the data and four
        // trailing bytes. Together with the 4-byte length and the type, these make a PNG chunk of
        // dataLength + 12 bytes.
        for (int chunkIndex = 1; chunkIndex <= chunkCount; ++chunkIndex) {
            final int dataLength = (array[n++] & 0xFF) << 8 | (array[n++] & 0xFF);
            final byte ordinal = array[n++];
            final byte[] chunk = chunks[chunkIndex] = new byte[dataLength + 12];
            // The PNG length field is four bytes big-endian, but only its low two bytes are
            // filled, so stored lengths stay below 65536.
            chunk[2] |= dataLength >>> 8;
            chunk[3] |= dataLength & 0xFF;
            if (ordinal > 0) {
                System.arraycopy(ResourceReader.pngChunkTemplates[ordinal], 0, chunks[chunkIndex], 4, 4);
            }
            else {
                System.arraycopy(array, n, chunks[chunkIndex], 4, 4);
                n += 4;
            }
            System.arraycopy(array, n, chunks[chunkIndex], 8, dataLength + 4);
            n += dataLength + 4;
        }
        int length;
        // The signature, the rebuilt chunks and the closing entry are joined in order into one
        // buffer.
        for (length = 0, n = 0; n < chunks.length; ++n) {
            length += chunks[n].length;
        }
        final byte[] immutableImage = new byte[length];
        int target = 0;
        for (n = 0; n < chunks.length; ++n) {
            System.arraycopy(chunks[n], 0, immutableImage, target, chunks[n].length);
            target += chunks[n].length;
        }
        try {
            // A decoding failure yields null, just as a missing or empty block does.
            return Image.createImage(immutableImage, 0, length);
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    /**
     * Blocks must be requested in ascending order, because the stream only skips forward; a
     * request at or below lastIndex reads from wherever the stream stands. For example, offsets
     * {0, 10, 25} give count 2, and readBlock(1) right after open skips 10 bytes, drops one and
     * returns 14. A closed stream or an index outside 0..count-1 gives null.
     */
    private byte[] readBlock(final int index) {
        if (this.stream != null && index >= 0 && index < this.count) {
            if (this.resourceName == null) {
                return null;
            }
            int size = this.offsets[index + 1] - this.offsets[index];
            if (index > this.lastIndex + 1) {
                final int skipBytes = this.offsets[index] - this.offsets[this.lastIndex + 1];
                try {
                    this.position += (int)this.stream.skip(skipBytes);
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                    return null;
                }
            }
            this.lastIndex = index;
            try {
                // The first byte of each block is read and dropped, so a block of size 1 yields
                // null.
                this.stream.read();
            }
            catch (IOException ex2) {
                ex2.printStackTrace();
                return null;
            }
            ++this.position;
            if (--size == 0) {
                return null;
            }
            final byte[] block = new byte[size];
            try {
                this.position += readFully(this.stream, block);
            }
            catch (IOException ex3) {
                ex3.printStackTrace();
                return null;
            }
            return block;
        }
        return null;
    }
    
    /**
     * Returns the first row only, or null if the block is missing, empty or has no rows.
     */
    public final short[] getShorts(final int index) {
        short[][] array;
        if ((array = this.getShortArrays(index)) != null && array.length > 0) {
            return array[0];
        }
        return null;
    }
    
    // Splits the decoded data into rows, filling them from the end backwards.
    public final byte[][] getBytes(final int index) {
        // Relies on the out-values that decodeRuns writes into array: [1] is the row count, [2]
        // the row length, [3] the decoded total and [4] is 1 for per-row lengths.
        byte[][] result = null;
        short[] decodeRuns = null;
        final int[] array = new int[5];
        array[0] = index;
        if ((decodeRuns = this.decodeRuns(array)) != null) {
            int rows = array[1];
            final int rowLength = array[2];
            if (rowLength == 0) {
                return new byte[rows][0];
            }
            int remaining = array[3];
            final boolean b = array[4] == 1;
            // With per-row lengths, the first rows values are the lengths themselves, so copying
            // stops at that index and leaves them out of the result.
            final int end = b ? rows : 0;
            int left = 0;
            result = new byte[rows][];
            // Fixed rows 2 of length 3 over d0..d5 fill result[1] with d3..d5 and then result[0]
            // with d0..d2. Per-row data {1, 2, a, b, c} gives result[1] = {b, c} and result[0] =
            // {a}.
            while (remaining > end) {
                if (left == 0) {
                    --rows;
                    left = b ? decodeRuns[rows] : rowLength;
                    result[rows] = new byte[left];
                }
                // A zero row length leaves a zero-length row here, and the next pass moves on to
                // the row before it.
                if (left > 0) {
                    final byte[] row = result[rows];
                    --left;
                    --remaining;
                    // The cast keeps only the low 8 bits of each decoded value.
                    row[left] = (byte)decodeRuns[remaining];
                }
            }
            // Rows not reached when the data ran out become empty arrays instead of staying null.
            while (rows > 0) {
                result[--rows] = new byte[0];
            }
        }
        return result;
    }
    
    // Splits the decoded data into rows, filling them from the end backwards.
    public final short[][] getShortArrays(final int index) {
        // Uses the same row layout as getBytes but keeps the full 16-bit values.
        short[][] result = null;
        short[] decodeRuns = null;
        final int[] array = new int[5];
        array[0] = index;
        if ((decodeRuns = this.decodeRuns(array)) != null) {
            int rows = array[1];
            final int rowLength = array[2];
            if (rowLength == 0) {
                return new short[rows][0];
            }
            int remaining = array[3];
            final boolean b = array[4] == 1;
            final int end = b ? rows : 0;
            int left = 0;
            result = new short[rows][];
            while (remaining > end) {
                if (left == 0) {
                    --rows;
                    left = b ? decodeRuns[rows] : rowLength;
                    result[rows] = new short[left];
                }
                if (left > 0) {
                    final short[] row = result[rows];
                    --left;
                    --remaining;
                    row[left] = decodeRuns[remaining];
                }
            }
            while (rows > 0) {
                result[--rows] = new short[0];
            }
        }
        return result;
    }
    
    // Header: row count in the high 16 bits, row length in the low 15 bits; bit 15 set means the
    // row lengths are stored per row in front of the data. The value -128 starts a run whose
    // control word holds the kind in the top 4 bits and the repeat count in the low 12 bits.
    private final short[] decodeRuns(final int[] array) {
        // array[0] carries the block index in; on success, array[1] to array[4] receive the rows,
        // the row length, the total and the per-row flag.
        byte[] array2;
        if ((array2 = this.readBlock(array[0])) == null) {
            return null;
        }
        if (array2.length == 1 && array2[0] == 0) {
            return null;
        }
        int header = 0;
        int pos = 0;
        // The four header bytes are read big-endian.
        while (pos < 4) {
            header = (header << 8 | (array2[pos++] & 0xFF));
        }
        final int rows = header >>> 16;
        final int rowLength = header & 0x7FFF;
        // A zero row length gives an empty result, and every out-value except rows is cleared.
        if (rowLength == 0) {
            array[1] = rows;
            array[2] = 0;
            array[3] = 0;
            array[4] = 0;
            return new short[0];
        }
        final boolean variable = (header & 0x8000) > 0;
        // With per-row lengths, the low 15 bits give the total number of data values, and rows
        // more slots hold the lengths; for example, rows 3 and length 10 give 13.
        final int total = variable ? (rowLength + rows) : (rows * rowLength);
        final short[] result = new short[total];
        int i = 0;
        while (i < total) {
            final byte b = array2[pos++];
            if (b != -128) {
                // Plain bytes are stored sign-extended, so the value -128 can only appear through
                // a run.
                result[i++] = b;
                continue;
            }
            // The high control byte keeps its sign, so control >> 12 is negative when that byte is
            // 0x80 or more, and such a run falls to the default kind.
            final int control = array2[pos++] << 8 | (array2[pos++] & 0xFF);
            final int runLength = control & 0xFFF;
            short value;
            switch (control >> 12) {
                // Kind 1 copies runLength big-endian 16-bit literals.
                case 1: {
                    int k = 0;
                    while (k++ < runLength) {
                        result[i] = (short)(array2[pos++] << 8);
                        result[i++] |= array2[pos++] & 0xFF;
                    }
                    continue;
                }
                case 2: {
                    // Kind 2 repeats one signed byte, and the other kinds repeat one 16-bit value.
                    // For example, the bytes -128, 0x20, 0x05, 7 give control 0x2005, kind 2, run
                    // length 5 and five 7s.
                    value = array2[pos++];
                    break;
                }
                default: {
                    value = (short)((short)(array2[pos++] << 8) | (array2[pos++] & 0xFF));
                    break;
                }
            }
            int k = 0;
            while (k++ < runLength) {
                result[i++] = value;
            }
        }
        array[1] = rows;
        array[2] = rowLength;
        array[3] = total;
        array[4] = variable ? 1 : 0;
        return result;
    }
    
    // Characters are stored as 16-bit values XOR 0xAAAA after a two-byte prefix.
    public final String getString(final int index) {
        byte[] array;
        if ((array = this.readBlock(index)) == null) {
            return null;
        }
        if (array.length == 1 && array[0] == 0) {
            return null;
        }
        // The prefix takes one char slot, hence length/2 - 1, and an odd trailing byte is ignored.
        // The cast to char keeps the low 16 bits, dropping the sign that readUnsigned carries from
        // the high byte.
        final char[] value = new char[array.length / 2 - 1];
        for (int i = 1; i < array.length / 2; ++i) {
            value[i - 1] = (char)(readUnsigned(array, i << 1, 2) ^ 0xAAAA);
        }
        return new String(value);
    }
}
