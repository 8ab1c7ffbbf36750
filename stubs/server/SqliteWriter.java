// Stand-in server, not part of the app: writes a small SQLite 3 database file (the public "Database File Format":
// 4096-byte pages, one table b-tree per table with overflow pages, no indexes) so the map download server can
// hand out .mbtiles and .sqlitedb (RMaps) archives without any library.
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class SqliteWriter {
    private static final int PAGE = 4096;
    private final List<byte[]> pages = new ArrayList<>();
    private final List<Object[]> master = new ArrayList<>();

    /** A table: its CREATE TABLE statement and its rows (Long, String, byte[] or null values). */
    record Table(String name, String sql, List<Object[]> rows) {}

    static byte[] write(List<Table> tables) {
        SqliteWriter w = new SqliteWriter();
        w.pages.add(null);                              // page 1: sqlite_master, written last
        for (Table t : tables) {
            List<byte[]> cells = new ArrayList<>();
            // Row ids are always 1 to n in list order, and every value is stored in the record as
            // given. SQLite itself takes an INTEGER PRIMARY KEY column from the row id and stores
            // NULL in its place. So a table declared with such a column reads it back here as the
            // row's position, not as the value in the row.
            for (int i = 0; i < t.rows().size(); i++) cells.add(w.leafCell(i + 1, record(t.rows().get(i))));
            long root = w.tree(cells);
            w.master.add(new Object[] {"table", t.name(), t.name(), root, t.sql()});
        }
        List<byte[]> cells = new ArrayList<>();
        for (int i = 0; i < w.master.size(); i++) cells.add(w.leafCell(i + 1, record(w.master.get(i))));
        byte[] first = page(0x0D, cells, 0, 100);
        byte[] header = {'S', 'Q', 'L', 'i', 't', 'e', ' ', 'f', 'o', 'r', 'm', 'a', 't', ' ', '3', 0};
        System.arraycopy(header, 0, first, 0, 16);
        put(first, 16, PAGE, 2);
        first[18] = 1; first[19] = 1;                   // legacy read/write versions
        first[21] = 64; first[22] = 32; first[23] = 32; // payload fractions
        put(first, 24, 1, 4);                           // change counter
        put(first, 28, w.pages.size(), 4);              // pages in the file
        put(first, 40, 1, 4);                           // schema cookie
        put(first, 44, 4, 4);                           // schema format
        put(first, 56, 1, 4);                           // UTF-8
        put(first, 92, 1, 4);                           // version-valid-for = change counter
        put(first, 96, 3_040_001, 4);
        w.pages.set(0, first);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        w.pages.forEach(out::writeBytes);
        return out.toByteArray();
    }

    /** Packs the leaf cells into leaf pages and builds interior pages over them; returns the root page number. */
    private long tree(List<byte[]> cells) {
        List<long[]> children = new ArrayList<>();      // page number, largest row id
        List<byte[]> chunk = new ArrayList<>();
        int used = 8;
        for (int i = 0; i <= cells.size(); i++) {
            if (i == cells.size() || used + cells.get(i).length + 2 > PAGE) {
                if (!chunk.isEmpty() || children.isEmpty()) children.add(new long[] {add(page(0x0D, chunk, 0, 0)), i});
                chunk = new ArrayList<>();
                used = 8;
            }
            if (i < cells.size()) {
                chunk.add(cells.get(i));
                used += cells.get(i).length + 2;
            }
        }
        while (children.size() > 1) {
            List<long[]> parents = new ArrayList<>();
            List<byte[]> inner = new ArrayList<>();
            used = 12;
            for (int i = 0; i < children.size(); i++) {
                long[] c = children.get(i);
                byte[] cell = concat(int4(c[0]), varint(c[1]));
                if (i == children.size() - 1 || used + cell.length + 2 > PAGE) {
                    parents.add(new long[] {add(page(0x05, inner, c[0], 0)), c[1]});
                    inner = new ArrayList<>();
                    used = 12;
                } else {
                    inner.add(cell);
                    used += cell.length + 2;
                }
            }
            children = parents;
        }
        return children.get(0)[0];
    }

    /** A table leaf cell; payload that does not fit goes to a chain of overflow pages. */
    private byte[] leafCell(long rowId, byte[] payload) {
        int u = PAGE, x = u - 35, m = (u - 12) * 32 / 255 - 23, k = m + (payload.length - m) % (u - 4);
        int local = payload.length <= x ? payload.length : k <= x ? k : m;
        byte[] head = concat(varint(payload.length), varint(rowId));
        byte[] cell = concat(head, java.util.Arrays.copyOf(payload, local));
        if (local == payload.length) return cell;
        long firstOverflow = pages.size() + 1;
        for (int pos = local; pos < payload.length; pos += u - 4) {
            byte[] p = new byte[PAGE];
            int n = Math.min(u - 4, payload.length - pos);
            if (pos + n < payload.length) put(p, 0, pages.size() + 2, 4);
            System.arraycopy(payload, pos, p, 4, n);
            pages.add(p);
        }
        return concat(cell, int4(firstOverflow));
    }

    private long add(byte[] page) {
        pages.add(page);
        return pages.size();
    }

    /** A b-tree page of type 0x0D (table leaf) or 0x05 (table interior, with its right-most child). */
    private static byte[] page(int type, List<byte[]> cells, long right, int offset) {
        byte[] p = new byte[PAGE];
        int header = type == 0x05 ? 12 : 8, end = PAGE;
        p[offset] = (byte) type;
        put(p, offset + 3, cells.size(), 2);
        for (int i = 0; i < cells.size(); i++) {
            end -= cells.get(i).length;
            System.arraycopy(cells.get(i), 0, p, end, cells.get(i).length);
            put(p, offset + header + 2 * i, end, 2);
        }
        put(p, offset + 5, end, 2);
        if (type == 0x05) put(p, offset + 8, right, 4);
        return p;
    }

    /** Record format: header of serial types, then the values. */
    private static byte[] record(Object[] values) {
        ByteArrayOutputStream types = new ByteArrayOutputStream(), body = new ByteArrayOutputStream();
        for (Object v : values) {
            if (v == null) {
                types.writeBytes(varint(0));
            } else if (v instanceof Number n) {
                long l = n.longValue();
                int bytes = l == (byte) l ? 1 : l == (short) l ? 2 : l == (int) l ? 4 : 8;
                types.writeBytes(varint(bytes == 1 ? 1 : bytes == 2 ? 2 : bytes == 4 ? 4 : 6));
                for (int s = (bytes - 1) * 8; s >= 0; s -= 8) body.write((int) (l >> s));
            } else {
                byte[] b = v instanceof byte[] blob ? blob : v.toString().getBytes(StandardCharsets.UTF_8);
                types.writeBytes(varint(2L * b.length + (v instanceof byte[] ? 12 : 13)));
                body.writeBytes(b);
            }
        }
        byte[] t = types.toByteArray();
        int headerLength = t.length + 1;
        if (varint(headerLength).length > 1) headerLength++;
        return concat(concat(varint(headerLength), t), body.toByteArray());
    }

    private static byte[] varint(long v) {
        int n = 1;
        while (n < 8 && (v >>> (7 * n)) != 0) n++;
        byte[] b = new byte[n];
        for (int i = n - 1; i >= 0; i--) {
            b[i] = (byte) ((v & 0x7F) | (i == n - 1 ? 0 : 0x80));
            v >>>= 7;
        }
        return b;
    }

    private static byte[] int4(long v) {
        byte[] b = new byte[4];
        put(b, 0, v, 4);
        return b;
    }

    private static void put(byte[] b, int at, long v, int bytes) {
        for (int i = 0; i < bytes; i++) b[at + i] = (byte) (v >> (8 * (bytes - 1 - i)));
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }
}
