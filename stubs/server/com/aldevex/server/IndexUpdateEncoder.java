// Stand-in for the app's backend (test code): encodes the offline listing index update that the
// app's PropertyDbUpdateWebService.applyCommands reads with util.BitReader.
package com.aldevex.server;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds the binary update: serial:32, then commands type:8 — 4 REMOVE_ALL, 1 ADD (cellKey:16
 * count:16, count x {id:idBits, latFrac:16, lonFrac:16, ranges:rangesEncodedBits}, byte align),
 * 3 CHECKSUM (count:24, xor of ids:32). Bits are written most significant first.
 */
final class IndexUpdateEncoder {

    /** One listing as the index stores it. */
    static final class Entry {
        final int id;
        final double lat;
        final double lon;
        final int ranges;

        Entry(int id, double lat, double lon, int ranges) {
            this.id = id;
            this.lat = lat;
            this.lon = lon;
            this.ranges = ranges;
        }
    }

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private long acc;
    private int accBits;

    private IndexUpdateEncoder() {
    }

    /** A full update: clear everything, add every entry grouped by 1-degree cell, then checksum. */
    static byte[] fullUpdate(int serial, List<Entry> entries, int idBits, int rangesBits) {
        IndexUpdateEncoder w = new IndexUpdateEncoder();
        w.bits(serial, 32);
        w.bits(4, 8);

        Map<Integer, List<Entry>> cells = new TreeMap<Integer, List<Entry>>();
        int xor = 0;
        for (Entry e : entries) {
            int key = cellKey(e.lat, e.lon);
            if (!cells.containsKey(key)) {
                cells.put(key, new ArrayList<Entry>());
            }
            cells.get(key).add(e);
            xor ^= e.id;
        }
        for (Map.Entry<Integer, List<Entry>> cell : cells.entrySet()) {
            w.bits(1, 8);
            w.bits(cell.getKey(), 16);
            w.bits(cell.getValue().size(), 16);
            for (Entry e : cell.getValue()) {
                w.bits(e.id, idBits);
                w.bits(fraction16(e.lat), 16);
                w.bits(fraction16(e.lon), 16);
                w.bits(e.ranges, rangesBits);
            }
            w.align();
        }
        w.bits(3, 8);
        w.bits(entries.size(), 24);
        w.bits(xor & ((1 << idBits) - 1), 32);
        w.align();
        return w.out.toByteArray();
    }

    /** The same 1-degree cell numbering as the app's PropertyDatabase.cellKey. */
    static int cellKey(double lat, double lon) {
        return (((int) Math.floor(lat)) + 90) * 360 + ((int) Math.floor(lon) + 180);
    }

    /** Fractional part of a coordinate in 1/65536 steps (kept below 65536). */
    static int fraction16(double d) {
        int f = (int) Math.floor(65536 * (d - Math.floor(d)) + .5);
        return Math.min(f, 0xffff);
    }

    private void bits(long value, int count) {
        for (int i = count - 1; i >= 0; i--) {
            acc = (acc << 1) | ((value >>> i) & 1);
            if (++accBits == 8) {
                out.write((int) acc);
                acc = 0;
                accBits = 0;
            }
        }
    }

    private void align() {
        if (accBits > 0) {
            bits(0, 8 - accBits);
        }
    }
}
