/*
 * Represents a byte string as a view over the data arrays of a Buffer's segments, without copying
 * the bytes. The constructor records each segment's array and a directory of cumulative end
 * offsets and start positions. segment() binary-searches that directory to map a logical index to
 * a segment, which getByte and rangeEquals use to walk bytes in place; hashCode and toByteArray
 * walk the segments in order. The text, digest and case methods instead flatten everything into a
 * contiguous ByteString and delegate to it.
 */
package app.bytes;

import app.collections.Preconditions;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public final class SegmentedByteString extends ByteString {
    /**
     * Holds references to the buffer's segment arrays, not copies; only the slices named by
     * directory belong to this string.
     */
    private final transient byte[][] segments;
    // First half: cumulative end offset of each segment; second half: start position within each segment's data.
    private final transient int[] directory;

    public SegmentedByteString(Buffer buffer, int byteCount) {
        // The superclass gets an empty array, and the overrides below read segments and directory
        // instead of it.
        super(ByteString.EMPTY.emptyArray());
        Preconditions.checkNotNull(buffer, "buffer");
        BufferUtil.checkOffsetAndCount(buffer.size(), 0, byteCount);
        int pos = 0;
        int offset = 0;
        int segmentCount = 0;
        // The first pass only counts segments, walking from head until the summed lengths reach
        // byteCount, so the last one may extend past byteCount. An empty segment raises
        // AssertionError, and a null link throws NPE.
        for (Segment s = buffer.head; offset < byteCount; s = s.next) {
            if (s != null) {
                if (s.limit == s.pos) {
                    throw new AssertionError("s.limit == s.pos");
                }
                offset += s.limit - s.pos;
                ++segmentCount;
                continue;
            }
            Preconditions.throwNpe();
        }
        byte[][] segs = new byte[segmentCount][];
        directory = new int[segmentCount * 2];
        pos = 0;
        offset = 0;
        // The second pass fills both halves of directory: directory[i] is the segment's cumulative
        // end, clamped so the last entry equals byteCount, and directory[i + segmentCount] is its
        // read position in data. Example: segments of 4 and 6 bytes starting at positions 2 and 0,
        // with byteCount 8, give [4, 8, 2, 0].
        for (Segment s = buffer.head; pos < byteCount; s = s.next) {
            if (s != null) {
                segs[offset] = s.data;
                pos += s.limit - s.pos;
                if (pos > byteCount) {
                    pos = byteCount;
                }

                directory[offset] = pos;
                directory[offset + segmentCount] = s.pos;
                // Flags the segment as shared, because this string now also references its array.
                s.shared = true;
                ++offset;
                continue;
            }
            Preconditions.throwNpe();
        }
        this.segments = segs;
    }

    private final int segment(int pos) {
        // Finds the first segment whose end offset exceeds pos, searching for pos + 1 because ends
        // are exclusive. binarySearch returns the index on a hit and -(insertion)-1 on a miss; the
        // complement plus the sign test yields the index either way. Example with ends [4, 8]: pos
        // 3 finds 4 at index 0, giving segment 0; pos 4 searches 5, insertion point 1, giving
        // segment 1.
        int i = ~Arrays.binarySearch(this.directory, 0, this.segments.length, pos + 1);
        int result;
        if (i >= 0) {
            result = i;
        } else {
            result = ~i;
        }
        return result;
    }

    private final ByteString asByteString() {
        // Flattens the segments into one contiguous ByteString, so each delegating method below
        // pays a full copy per call.
        return new ByteString(this.toByteArray());
    }

    @Override
    public byte[] toByteArray() {
        // The last directory end is the total length. Each pass copies end minus the previous end
        // bytes, starting at that segment's recorded position.
        byte[] result = new byte[this.directory[this.segments.length - 1]];
        int i = 0;
        int pos = 0;

        for (int segmentCount = this.segments.length; i < segmentCount; ++i) {
            int segmentOffset = this.directory[segmentCount + i];
            int nextSegmentOffset = this.directory[i];
            byte[] segment = this.segments[i];
            int size = nextSegmentOffset - pos;
            PlatformUtil.arraycopy(segment, segmentOffset, result, pos, size);
            pos = nextSegmentOffset;
        }

        return result;
    }

    @Override
    public String base64() {
        return this.asByteString().base64();
    }

    @Override
    public void copyTo(Buffer buffer) {
        Preconditions.checkNotNull(buffer, "buffer");
        int i = 0;

        int pos;
        int limit;
        for(pos = 0; i < this.segments.length; ++i) {
            int segmentOffset = this.directory[this.segments.length + i];
            limit = this.directory[i];
            // Wraps the same array in a new segment covering only this slice, so no bytes are
            // copied. limit is start plus the segment's length, its end minus the previous end.
            Segment segment = new Segment(this.segments[i], segmentOffset, segmentOffset + limit - pos, true, false);
            // An empty buffer gets a one-element circular list; otherwise the segment is pushed
            // after the tail, head.prev.
            if (buffer.head == null) {
                segment.prev = segment;
                segment.next = segment;
                buffer.head = segment;
            } else {
                Segment head = buffer.head;
                if (head == null) {
                    Preconditions.throwNpe();
                }

                Segment tail = head.prev;
                if (tail == null) {
                    Preconditions.throwNpe();
                }

                tail.push(segment);
            }

            pos = limit;
        }

        // After the loop pos equals the total length, which is added to the buffer's size once.
        buffer.setSize(buffer.size() + (long)pos);
    }

    @Override
    public String hex() {
        return this.asByteString().hex();
    }

    @Override
    public boolean equals(Object o) {
        boolean result;
        // Equal to any ByteString with the same size and bytes, however either one is split into
        // segments.
        if (o != this) {
            if (o instanceof ByteString) {
                ByteString other = (ByteString)o;
                if (other.size() == this.size() && this.rangeEquals(0, other, 0, this.size())) {
                    result = true;
                    return result;
                }
            }

            result = false;
        } else {
            result = true;
        }

        return result;
    }

    @Override
    public int hashCode() {
        int result = this.getHash();
        // A stored hash of 0 means not yet computed, so bytes that hash to 0 are rehashed on every
        // call. Otherwise it folds each byte into result * 31, segment by segment, and caches the
        // result.
        if (result != 0) {
            return result;
        } else {
            result = 1;
            int i = 0;
            int pos = 0;

            for(int segmentCount = this.segments.length; i < segmentCount; ++i) {
                byte[] segment = this.segments[i];
                int segmentOffset = this.directory[segmentCount + i];
                int nextSegmentOffset = this.directory[i];
                int jEnd = nextSegmentOffset - pos + segmentOffset;

                for(int j = segmentOffset; j < jEnd; ++j) {
                    result = result * 31 + segment[j];
                }

                pos = nextSegmentOffset;
            }

            this.setHash(result);
            return result;
        }
    }

    @Override
    public int getSize() {
        return this.directory[this.segments.length - 1];
    }

    @Override
    public String utf8() {
        return this.asByteString().utf8();
    }

    @Override
    public byte getByte(int pos) {
        // Rejects pos outside 0..size-1, then maps pos into the owning segment's array. Example
        // with directory [4, 8, 2, 0]: pos 6 falls in segment 1, which starts at logical 4 and
        // array position 0, giving index 2.
        BufferUtil.checkOffsetAndCount((long)this.directory[this.segments.length - 1], (long)pos, 1L);
        int segment = this.segment(pos);
        int segmentOffset;
        if (segment == 0) {
            segmentOffset = 0;
        } else {
            segmentOffset = this.directory[segment - 1];
        }

        int segPos = this.directory[this.segments.length + segment];
        return this.segments[segment][pos - segmentOffset + segPos];
    }

    @Override
    public boolean rangeEquals(int offset, ByteString other, int otherOffset, int byteCount) {
        Preconditions.checkNotNull(other, "other");
        // A range running past this string's end returns false instead of throwing; the other
        // string's bounds are left to its own rangeEquals.
        if (offset >= 0 && offset <= this.size() - byteCount) {
            int s = this.segment(offset);

            while(byteCount > 0) {
                int segmentOffset;
                if (s == 0) {
                    segmentOffset = 0;
                } else {
                    segmentOffset = this.directory[s - 1];
                }

                // stepSize reduces to min(byteCount, end of segment s minus offset), so each pass
                // compares at most the rest of one segment, then advances to the next.
                int stepSize = Math.min(byteCount, segmentOffset + (this.directory[s] - segmentOffset) - offset);
                int segmentPos = offset - segmentOffset + this.directory[this.segments.length + s];
                // Each chunk is compared through the other string's byte-array rangeEquals, and
                // the first mismatch ends the loop.
                if (!other.rangeEquals(otherOffset, this.segments[s], segmentPos, stepSize)) {
                    return false;
                }

                offset += stepSize;
                otherOffset += stepSize;
                byteCount -= stepSize;
                ++s;
            }

            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean rangeEquals(int offset, byte[] other, int otherOffset, int byteCount) {
        Preconditions.checkNotNull(other, "other");
        if (offset >= 0 && offset <= this.size() - byteCount) {
            // Both ranges are checked up front, so out-of-range input yields false rather than an
            // exception.
            if (otherOffset >= 0 && otherOffset <= other.length - byteCount) {
                int s = this.segment(offset);

                while(byteCount > 0) {
                    int segmentOffset;
                    if (s == 0) {
                        segmentOffset = 0;
                    } else {
                        segmentOffset = this.directory[s - 1];
                    }

                    int stepSize = Math.min(byteCount, segmentOffset + (this.directory[s] - segmentOffset) - offset);
                    int segmentPos = offset - segmentOffset + this.directory[this.segments.length + s];
                    if (!BufferUtil.arrayRangeEquals(this.segments[s], segmentPos, other, otherOffset, stepSize)) {
                        return false;
                    }

                    offset += stepSize;
                    otherOffset += stepSize;
                    byteCount -= stepSize;
                    ++s;
                }

                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return this.asByteString().toString();
    }

    @Override
    public ByteString md5() throws NoSuchAlgorithmException {
        return this.asByteString().md5();
    }

    @Override
    public ByteString sha1() throws NoSuchAlgorithmException {
        return this.asByteString().sha1();
    }

    @Override
    public ByteString toAsciiLowercase() {
        return this.asByteString().toAsciiLowercase();
    }
}
