// Stand-in for Minecraft 1.20.1 (net.minecraft.nbt.NbtIo): the game is not served here; written from the mod's calls.
package net.minecraft.nbt;

import java.io.*;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** The binary NBT format: a type byte, a name, then the payload, big-endian. */
public final class NbtIo {
    private NbtIo() {}

    public static void m_128941_(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(10);
        out.writeUTF("");
        writePayload(tag, out);
    }

    public static CompoundTag m_128928_(DataInput in) throws IOException {
        byte type = in.readByte();
        // A leading type byte of 0 gives null here; the game reads it as an end tag, fails the
        // compound check and throws an IOException.
        if (type == 0) return null;
        in.readUTF();
        Tag t = readPayload(type, in, 0);
        if (t instanceof CompoundTag c) return c;
        throw new IOException("Root tag must be a named compound tag");
    }

    public static void m_128944_(CompoundTag tag, File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(file))))) {
            m_128941_(tag, out);
        }
    }

    public static CompoundTag m_128937_(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(new FileInputStream(file))))) {
            return m_128928_(in);
        }
    }

    static void writePayload(Tag t, DataOutput out) throws IOException {
        switch (t.m_7060_()) {
            case 1 -> out.writeByte(((NumericTag) t).m_7063_());
            case 2 -> out.writeShort(((NumericTag) t).m_7053_());
            case 3 -> out.writeInt(((NumericTag) t).m_7047_());
            case 4 -> out.writeLong(((NumericTag) t).m_7046_());
            case 5 -> out.writeFloat(((NumericTag) t).m_7057_());
            case 6 -> out.writeDouble(((NumericTag) t).m_7061_());
            case 7 -> { byte[] a = ((ByteArrayTag) t).m_128227_(); out.writeInt(a.length); out.write(a); }
            case 8 -> out.writeUTF(t.m_7916_());
            case 9 -> {
                ListTag l = (ListTag) t;
                out.writeByte(l.m_7264_());
                out.writeInt(l.size());
                for (Tag e : l) writePayload(e, out);
            }
            case 10 -> {
                CompoundTag c = (CompoundTag) t;
                for (String k : c.m_128431_()) {
                    Tag e = c.m_128423_(k);
                    out.writeByte(e.m_7060_());
                    out.writeUTF(k);
                    writePayload(e, out);
                }
                out.writeByte(0);
            }
            case 11 -> { int[] a = ((IntArrayTag) t).m_128648_(); out.writeInt(a.length); for (int v : a) out.writeInt(v); }
            case 12 -> { long[] a = ((LongArrayTag) t).m_128851_(); out.writeInt(a.length); for (long v : a) out.writeLong(v); }
            default -> throw new IOException("Unknown tag type " + t.m_7060_());
        }
    }

    static Tag readPayload(byte type, DataInput in, int depth) throws IOException {
        // Too deep nesting throws an IOException here, while the game's list and compound readers
        // throw a RuntimeException with this message.
        if (depth > 512) throw new IOException("Tried to read NBT tag with too high complexity, depth > 512");
        switch (type) {
            case 1: return ByteTag.m_128266_(in.readByte());
            case 2: return ShortTag.m_129258_(in.readShort());
            case 3: return IntTag.m_128679_(in.readInt());
            case 4: return LongTag.m_128882_(in.readLong());
            case 5: return FloatTag.m_128566_(in.readFloat());
            case 6: return DoubleTag.m_128500_(in.readDouble());
            case 7: { byte[] a = new byte[in.readInt()]; in.readFully(a); return new ByteArrayTag(a); }
            case 8: return StringTag.m_129297_(in.readUTF());
            case 9: {
                byte et = in.readByte();
                int n = in.readInt();
                ListTag l = new ListTag();
                // A list with element type 0 and a positive count fails through readPayload's
                // unknown-type IOException, where the game throws a RuntimeException about a
                // missing list type.
                for (int i = 0; i < n; i++) l.add(readPayload(et, in, depth + 1));
                return l;
            }
            case 10: {
                CompoundTag c = new CompoundTag();
                byte et;
                while ((et = in.readByte()) != 0) {
                    String k = in.readUTF();
                    c.m_128365_(k, readPayload(et, in, depth + 1));
                }
                return c;
            }
            case 11: { int[] a = new int[in.readInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readInt(); return new IntArrayTag(a); }
            case 12: { long[] a = new long[in.readInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readLong(); return new LongArrayTag(a); }
            default: throw new IOException("Unknown tag type " + type);
        }
    }
}
