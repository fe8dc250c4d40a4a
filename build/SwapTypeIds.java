/*
 * Swaps resource type ids 1 and 2 of package 0x7f in a built resource archive and its R sources.
 * main sends resources.arsc through table and other .xml entries through xml. Both patch the bytes
 * in place through a little-endian buffer and return the same array, with swap deciding each id
 * and value patching typed values. table hands the app package to pkg, which renames, renumbers
 * and reorders the type chunks and calls entries for their values. The patched archive goes to a
 * .tmp file that replaces it, and only then are the R.java files edited.
 */
import java.io.*;
import java.nio.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build step: aapt v1 keeps the type id 0x01 for attr, but the code's anim ids are 0x7f01xxxx. aapt is
 * given anim at 0x02; this swaps the type ids 0x01 and 0x02 of the app package in the compiled table
 * (type names, type spec and type chunks, references, attributes, parents and bag keys), in the compiled
 * XML files of the apk (resource map and attribute values) and in the generated R files.
 * Usage: java build/SwapTypeIds.java resources.ap_ generated-sources-dir
 */
public class SwapTypeIds {
    /**
     * Only ids of package 0x7f with type 1 or 2 change, and 3 - type maps 1 to 2 and 2 to 1. For
     * example, 0x7f010005 becomes 0x7f020005, while 0x7f030005 or 0x01010000 come back unchanged.
     */
    static int swap(int id) {
        int type = (id >>> 16) & 0xff;
        if ((id >>> 24) != 0x7f || (type != 1 && type != 2)) return id;
        return (id & 0xff00ffff) | ((3 - type) << 16);
    }

    /**
     * at points to a Res_value: byte 3 is its data type and the 4-byte data follows at at + 4.
     * Only reference and attribute values and their dynamic forms (0x01, 0x02, 0x07, 0x08) carry a
     * resource id; other data, such as colours, is left alone.
     */
    static void value(ByteBuffer b, int at) {
        int dataType = b.get(at + 3) & 0xff;
        if (dataType == 0x01 || dataType == 0x02 || dataType == 0x07 || dataType == 0x08)
            b.putInt(at + 4, swap(b.getInt(at + 4)));
    }

    static byte[] table(byte[] data) {
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // Skips the table header by its own header size, then walks the top-level chunks by their
        // sizes; only a package chunk (0x0200) whose id is 0x7f is edited.
        int pos = b.getShort(2) & 0xffff;
        while (pos < data.length) {
            int type = b.getShort(pos) & 0xffff, size = b.getInt(pos + 4);
            if (type == 0x0200 && b.getInt(pos + 8) == 0x7f) pkg(b, pos, size);
            pos += size;
        }
        return data;
    }

    static void pkg(ByteBuffer b, int start, int size) {
        // The type strings offset follows the 8-byte chunk header, the 4-byte package id and the
        // 256-byte name.
        int typeStrings = start + b.getInt(start + 8 + 4 + 256);
        // String index i of the type pool names type id i + 1, so swapping the first two string
        // offsets swaps the names of types 1 and 2.
        int offsets = typeStrings + (b.getShort(typeStrings + 2) & 0xffff);
        int first = b.getInt(offsets);
        b.putInt(offsets, b.getInt(offsets + 4));
        b.putInt(offsets + 4, first);
        List<int[]> chunks = new ArrayList<>();
        int pos = start + (b.getShort(start + 2) & 0xffff);
        while (pos < start + size) {
            // Sort key: the string pools (0x0001) get -1 to stay in front, and chunks other than
            // type spec and type get 256 to go last.
            int type = b.getShort(pos) & 0xffff, chunkSize = b.getInt(pos + 4), id = type == 0x0001 ? -1 : 256;
            if (type == 0x0201 || type == 0x0202) {
                id = 3 - (b.get(pos + 8) & 0xff);
                if (id == 1 || id == 2) b.put(pos + 8, (byte) id); else id = b.get(pos + 8) & 0xff;
            }
            if (type == 0x0201) entries(b, pos);
            chunks.add(new int[] {id, pos, chunkSize});
            pos += chunkSize;
        }
        // Keep the type chunks in type id order.
        int first0 = chunks.isEmpty() ? pos : chunks.get(0)[1];
        // List.sort is stable, so a type spec chunk stays ahead of the type chunks with the same
        // id.
        chunks.sort(Comparator.comparingInt(c -> c[0]));
        // The chunks lie back to back, so their concatenation in sorted order fills exactly the
        // span they came from.
        byte[] copy = new byte[pos - first0];
        int at = 0;
        for (int[] c : chunks) {
            b.get(c[1], copy, at, c[2]);
            at += c[2];
        }
        b.put(first0, copy);
    }

    static void entries(ByteBuffer b, int chunk) {
        int headerSize = b.getShort(chunk + 2) & 0xffff, count = b.getInt(chunk + 12);
        int entriesStart = chunk + b.getInt(chunk + 16);
        for (int i = 0; i < count; i++) {
            int offset = b.getInt(chunk + headerSize + 4 * i);
            if (offset == -1) continue;
            int e = entriesStart + offset, entrySize = b.getShort(e) & 0xffff, flags = b.getShort(e + 2);
            if ((flags & 0x0001) == 0) {
                value(b, e + entrySize);
                continue;
            }
            // A complex (bag) entry holds its parent at +8 and its map count at +12. Each 12-byte
            // map item is a 4-byte key, such as an attribute id, followed by a Res_value.
            b.putInt(e + 8, swap(b.getInt(e + 8)));
            int n = b.getInt(e + 12);
            for (int m = 0, map = e + entrySize; m < n; m++, map += 12) {
                b.putInt(map, swap(b.getInt(map)));
                value(b, map + 4);
            }
        }
    }

    static byte[] xml(byte[] data) {
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // Anything that is not a compiled XML document, such as plain-text XML or fewer than 8
        // bytes, is returned unchanged.
        if (data.length < 8 || b.getShort(0) != 0x0003) return data;
        int pos = b.getShort(2) & 0xffff;
        while (pos < data.length) {
            int type = b.getShort(pos) & 0xffff, headerSize = b.getShort(pos + 2) & 0xffff, size = b.getInt(pos + 4);
            if (type == 0x0180) {
                for (int i = pos + headerSize; i < pos + size; i += 4) b.putInt(i, swap(b.getInt(i)));
            } else if (type == 0x0102) {
                int ext = pos + headerSize;
                // For a start element, the extension gives where the attributes begin, their
                // stride and their count. Each attribute's typed value lies 12 bytes in, after its
                // namespace, name and raw value.
                int attrStart = b.getShort(ext + 8) & 0xffff, attrSize = b.getShort(ext + 10) & 0xffff;
                int attrCount = b.getShort(ext + 12) & 0xffff;
                for (int i = 0; i < attrCount; i++) value(b, ext + attrStart + i * attrSize + 12);
            } else if (type == 0x0104) {
                value(b, pos + headerSize + 4);
            }
            pos += size;
        }
        return data;
    }

    public static void main(String[] args) throws IOException {
        Path apk = Paths.get(args[0]), out = Paths.get(args[0] + ".tmp");
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(apk));
             ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(out))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                byte[] data = in.readAllBytes();
                if (e.getName().equals("resources.arsc")) data = table(data);
                else if (e.getName().endsWith(".xml")) data = xml(data);
                ZipEntry copy = new ZipEntry(e.getName());
                copy.setMethod(e.getMethod());
                // A STORED entry must carry its size and CRC before putNextEntry, so both are
                // computed from the patched bytes.
                if (e.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    copy.setSize(data.length);
                    copy.setCrc(crc.getValue());
                }
                zip.putNextEntry(copy);
                zip.write(data);
            }
        }
        Files.move(out, apk, StandardCopyOption.REPLACE_EXISTING);
        // Group 1 is the type digit. For example, 0x7f02000a becomes 0x7f01000a, matching the
        // patched table.
        Pattern id = Pattern.compile("0x7f0([12])([0-9a-fA-F]{4})");
        try (var files = Files.walk(Paths.get(args[1]))) {
            for (Path r : (Iterable<Path>) files.filter(p -> p.toString().endsWith("R.java"))::iterator) {
                String text = Files.readString(r, StandardCharsets.UTF_8);
                text = id.matcher(text).replaceAll(m -> "0x7f0" + (3 - Integer.parseInt(m.group(1))) + m.group(2));
                Files.writeString(r, text, StandardCharsets.UTF_8);
            }
        }
    }
}
