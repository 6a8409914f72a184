package standin;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The camera stand-in's memory card: files in the order they were made, each with its bytes, its
 * time, a protected flag and a thumbnail made on first use. Every method locks the card.
 */
final class Card {
    /** 8.3 names, the form the app's list, read, thumbnail and delete code assumes (dot at 8). */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_\\-]{8}\\.[A-Z0-9]{3}");
    private static final DateTimeFormatter LIST_TIME = DateTimeFormatter.ofPattern("yyyyMMdd,HHmmss");
    static final int RECORD_SIZE = 36;

    private static final class Entry {
        final String name;
        final byte[] data;
        final LocalDateTime time;
        boolean isProtected;
        byte[] thumbnail;

        Entry(String name, byte[] data, LocalDateTime time, boolean isProtected) {
            this.name = name;
            this.data = data;
            this.time = time;
            this.isProtected = isProtected;
        }

        /** The name without its dot, as requests carry it: "IMG_0001.JPG" gives "IMG_0001JPG". */
        String name11() {
            return name.substring(0, 8) + name.substring(9);
        }
    }

    private final List<Entry> files = new ArrayList<>();

    static boolean validName(String name) {
        return name != null && NAME.matcher(name).matches();
    }

    synchronized void add(String name, byte[] data, LocalDateTime time, boolean isProtected) {
        if (!validName(name)) {
            throw new IllegalArgumentException("not an 8.3 name with an upper-case extension: " + name);
        }
        if (find(name) != null) {
            throw new IllegalArgumentException("already on the card: " + name);
        }
        files.add(new Entry(name, data.clone(), time, isProtected));
    }

    synchronized List<String> names() {
        List<String> names = new ArrayList<>();
        for (Entry e : files) names.add(e.name);
        return names;
    }

    synchronized int count() {
        return files.size();
    }

    synchronized long usedBytes() {
        long used = 0;
        for (Entry e : files) used += e.data.length;
        return used;
    }

    synchronized byte[] bytes(String name) {
        Entry e = lookup(name);
        return e == null ? null : e.data.clone();
    }

    synchronized boolean isProtected(String name) {
        Entry e = lookup(name);
        return e != null && e.isProtected;
    }

    /** Returns false when no such file is on the card. */
    synchronized boolean setProtected(String name, boolean isProtected) {
        Entry e = lookup(name);
        if (e == null) return false;
        e.isProtected = isProtected;
        return true;
    }

    /** Removes a file; false when it is missing or protected. */
    synchronized boolean delete(String name) {
        Entry e = lookup(name);
        if (e == null || e.isProtected) return false;
        files.remove(e);
        return true;
    }

    synchronized void clear() {
        files.clear();
    }

    /** The next free 4-digit file number: one past the highest number at the end of any base name. */
    synchronized int nextNumber() {
        int max = 0;
        for (Entry e : files) {
            String digits = e.name.substring(4, 8);
            if (digits.chars().allMatch(Character::isDigit)) max = Math.max(max, Integer.parseInt(digits));
        }
        return max + 1;
    }

    /**
     * List records for files [start, start+count): 2 zero bytes, 30 ASCII bytes
     * "NAME.EXT,YYYYMMDD,HHMMSS,F" (F '0' = protected, '1' = not), then the size as u32 big-endian.
     */
    synchronized byte[] records(int start, int count) {
        int from = Math.max(0, Math.min(start, files.size()));
        int to = (int) Math.min(files.size(), (long) from + Math.max(0, count));
        byte[] out = new byte[(to - from) * RECORD_SIZE];
        for (int i = from; i < to; i++) {
            Entry e = files.get(i);
            String text = e.name + "," + LIST_TIME.format(e.time) + "," + (e.isProtected ? '0' : '1');
            byte[] ascii = text.getBytes(StandardCharsets.US_ASCII);
            int at = (i - from) * RECORD_SIZE;
            System.arraycopy(ascii, 0, out, at + 2, Math.min(30, ascii.length));
            CameraStandIn.putInt(out, at + 32, e.data.length);
        }
        return out;
    }

    /**
     * The bytes a read of name11 returns: the file itself, or for "<8-char base>THN" the JPEG
     * thumbnail of the file with that base; null when there is neither.
     */
    synchronized byte[] readable(String name11) {
        Entry e = find11(name11);
        if (e != null) return e.data;
        if (name11.length() == 11 && name11.endsWith("THN")) {
            for (Entry f : files) {
                if (f.name.startsWith(name11.substring(0, 8))) {
                    if (f.thumbnail == null) f.thumbnail = Media.thumbnail(f.name, f.data);
                    return f.thumbnail;
                }
            }
        }
        return null;
    }

    /** Files are named "IMG_0001.JPG" or, as requests carry them, "IMG_0001JPG"; methods here take either. */
    private Entry lookup(String name) {
        return name.indexOf('.') >= 0 ? find(name) : find11(name);
    }

    private Entry find(String name) {
        for (Entry e : files) if (e.name.equals(name)) return e;
        return null;
    }

    private Entry find11(String name11) {
        for (Entry e : files) if (e.name11().equals(name11)) return e;
        return null;
    }
}
