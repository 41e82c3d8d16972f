// Stand-in helper for the jlibtorrent stand-in (not part of jlibtorrent's API): bencoding as torrents use it.
// Strings decode to byte[], integers to Long, dictionaries to sorted maps with String keys.
package com.frostwire.jlibtorrent;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Bencode {
    private final byte[] data;
    private int pos;

    private Bencode(byte[] data) {
        this.data = data;
    }

    static Object decode(byte[] data) {
        return new Bencode(data).next();
    }

    private Object next() {
        byte b = data[pos];
        if (b == 'i') {
            int end = indexOf('e');
            long value = Long.parseLong(new String(data, pos + 1, end - pos - 1, StandardCharsets.US_ASCII));
            pos = end + 1;
            return value;
        }
        if (b == 'l' || b == 'd') {
            pos++;
            List<Object> list = new ArrayList<>();
            Map<String, Object> map = new TreeMap<>();
            while (data[pos] != 'e') {
                if (b == 'l') list.add(next());
                else map.put(new String((byte[]) next(), StandardCharsets.UTF_8), next());
            }
            pos++;
            return b == 'l' ? list : map;
        }
        int colon = indexOf(':');
        int length = Integer.parseInt(new String(data, pos, colon - pos, StandardCharsets.US_ASCII));
        byte[] value = new byte[length];
        System.arraycopy(data, colon + 1, value, 0, length);
        pos = colon + 1 + length;
        return value;
    }

    private int indexOf(char c) {
        int i = pos;
        while (data[i] != c) i++;
        return i;
    }

    static byte[] encode(Object value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, value);
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, Object value) {
        if (value instanceof Number) {
            out.writeBytes(("i" + ((Number) value).longValue() + "e").getBytes(StandardCharsets.US_ASCII));
        } else if (value instanceof String || value instanceof byte[]) {
            byte[] bytes = value instanceof String ? ((String) value).getBytes(StandardCharsets.UTF_8) : (byte[]) value;
            out.writeBytes((bytes.length + ":").getBytes(StandardCharsets.US_ASCII));
            out.writeBytes(bytes);
        } else if (value instanceof List) {
            out.write('l');
            for (Object item : (List<?>) value) write(out, item);
            out.write('e');
        } else {
            out.write('d');
            for (Map.Entry<?, ?> e : new TreeMap<>((Map<?, ?>) value).entrySet()) {
                write(out, e.getKey());
                write(out, e.getValue());
            }
            out.write('e');
        }
    }
}
