package com.game.engine;

import android.content.Context;
import android.view.KeyEvent;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Little-endian byte helpers for the data files, reading of the app's assets, the private files
 * cfg and game_save, and the touch input.
 * <p>
 * Touch input: screens register regions, onTouch records the pointers as they move, and update()
 * runs once a frame and turns the pointers into key states for the next frame. A key id is the id
 * of the region under a pointer. A joypad region reports 19 up, 20 down, 21 left and 22 right.
 */
public final class ByteReader {
    static final int KEY_COUNT = 64;
    static final int POINTER_COUNT = 10;
    static final int CENTRED = 0x00100000;
    static final int JOYPAD = 0x01000000;
    static Context context;
    static int viewX;
    static int viewY;
    static int viewWidth;
    static int viewHeight;
    /** Index in zones of the joypad region last touched. */
    public static int activeZone;
    public TouchRegion[] zones = new TouchRegion[32];
    public int touchCount;
    /** Frames the joypad has been held toward up, down, left and right; 0 when not. */
    public int[] keyStates = new int[4];
    /** Frames each key has been held; 0 when it is up. */
    public int[] holdFrames = new int[KEY_COUNT];
    private final boolean[] released = new boolean[KEY_COUNT];
    private final boolean[] keyDown = new boolean[KEY_COUNT];
    private final boolean[] pointerDown = new boolean[POINTER_COUNT];
    // Set on a press and cleared by update(), so a press and release between two frames still counts.
    private final boolean[] pointerPressed = new boolean[POINTER_COUNT];
    // Set by reset() on pointers that are down: they count again only after they are lifted.
    private final boolean[] pointerStale = new boolean[POINTER_COUNT];
    private final int[] pointerX = new int[POINTER_COUNT];
    private final int[] pointerY = new int[POINTER_COUNT];
    private boolean touched;

    public static short readShort(byte[] data, int offset) {
        return (short) ((data[offset] & 0xFF) | (data[offset + 1] << 8));
    }

    public static int readInt(byte[] data, int offset) {
        return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8 | (data[offset + 2] & 0xFF) << 16
                | data[offset + 3] << 24;
    }

    public static int toUnsigned(byte b) {
        return b & 0xFF;
    }

    public static int toUnsigned(short s) {
        return s & 0xFFFF;
    }

    public static int complement(int mask) {
        return ~mask;
    }

    public static void readFully(InputStream in, byte[] buf) throws IOException {
        int pos = 0;
        while (pos < buf.length) {
            int n = in.read(buf, pos, buf.length - pos);
            if (n < 0) {
                throw new EOFException();
            }
            pos += n;
        }
    }

    public static void skipFully(InputStream in, int count) throws IOException {
        while (count > 0) {
            long n = in.skip(count);
            if (n <= 0) {
                if (in.read() < 0) {
                    throw new EOFException();
                }
                n = 1;
            }
            count -= (int) n;
        }
    }

    /**
     * The msg files hold UTF-8 text. A byte order mark comes through as U+FEFF, which the text
     * renderer skips.
     */
    public static String decodeText(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }

    /**
     * Map layer blocks are stored uncompressed, so the packet is copied into dst as it is, up to
     * the smaller of the two lengths.
     */
    public static void decompress(byte[] src, int srcLength, byte[] dst) {
        System.arraycopy(src, 0, dst, 0, Math.min(srcLength, dst.length));
    }

    public final void init(Context context) {
        ByteReader.context = context;
    }

    /**
     * Reads a whole file from the assets. One leading '/' is dropped, because asset paths are
     * relative. Returns null when the file is missing or cannot be read.
     */
    public final byte[] readAsset(String path) {
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        try (InputStream in = context.getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Fills the first length bytes of data from the app-private file name. Returns false, leaving
     * data as it was, when nothing has been saved under that name or the file is shorter.
     */
    public static boolean load(String name, byte[] data, int length) {
        if (context == null) {
            return false;
        }
        try (InputStream in = context.openFileInput(name)) {
            byte[] buf = new byte[length];
            readFully(in, buf);
            System.arraycopy(buf, 0, data, 0, length);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Replaces the app-private file name with the first length bytes of data. */
    public static void writeFile(String name, byte[] data, int length) throws IOException {
        try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(data, 0, length);
        }
    }

    /** The logical area touches arrive in: its origin is taken off and touches outside it are dropped. */
    public static void setViewport(int x, int y, int width, int height) {
        viewX = x;
        viewY = y;
        viewWidth = width;
        viewHeight = height;
    }

    /** Removes every region. */
    public final synchronized void clear() {
        for (int i = 0; i < zones.length; i++) {
            zones[i] = null;
        }
    }

    /** Adds a copy of r in the first free slot. A full list ignores it. */
    public final synchronized void addRegion(TouchRegion r) {
        for (int i = 0; i < zones.length; i++) {
            if (zones[i] == null) {
                TouchRegion copy = new TouchRegion();
                copy.flags = r.flags;
                copy.id = r.id;
                copy.x = r.x;
                copy.y = r.y;
                copy.width = r.width;
                copy.height = r.height;
                zones[i] = copy;
                return;
            }
        }
    }

    /**
     * Clears every key state. Pointers that are down now are ignored until they are lifted, so a
     * touch that chose the last screen does not press anything on the next one.
     */
    public final synchronized void reset() {
        for (int k = 0; k < KEY_COUNT; k++) {
            holdFrames[k] = 0;
            released[k] = false;
        }
        for (int d = 0; d < keyStates.length; d++) {
            keyStates[d] = 0;
        }
        for (int p = 0; p < POINTER_COUNT; p++) {
            pointerStale[p] = pointerDown[p];
            pointerPressed[p] = false;
        }
        touched = false;
    }

    /** action 1 is a press or a move, 2 a release. x and y are logical coordinates. */
    public final synchronized void onTouch(int pointer, int x, int y, long time, int action) {
        if (pointer < 0 || pointer >= POINTER_COUNT) {
            return;
        }
        pointerX[pointer] = x - viewX;
        pointerY[pointer] = y - viewY;
        if (action == 1) {
            if (!pointerDown[pointer]) {
                pointerPressed[pointer] = true;
            }
            pointerDown[pointer] = true;
        } else if (action == 2) {
            pointerDown[pointer] = false;
            pointerStale[pointer] = false;
        }
    }

    /** Latches the pointers into the key states that the next frame reads. */
    public final synchronized void update() {
        for (int k = 0; k < KEY_COUNT; k++) {
            keyDown[k] = false;
        }
        boolean[] dirs = new boolean[4];
        for (TouchRegion z : zones) {
            if (z != null && (z.flags & JOYPAD) != 0) {
                z.id = 0;
            }
        }
        touched = false;
        for (int p = 0; p < POINTER_COUNT; p++) {
            boolean active = (pointerDown[p] || pointerPressed[p]) && !pointerStale[p];
            pointerPressed[p] = false;
            int x = pointerX[p];
            int y = pointerY[p];
            if (!active || (viewWidth > 0 && (x < 0 || y < 0 || x >= viewWidth || y >= viewHeight))) {
                continue;
            }
            touched = true;
            for (int i = 0; i < zones.length; i++) {
                TouchRegion z = zones[i];
                if (z == null || !contains(z, x, y)) {
                    continue;
                }
                if ((z.flags & JOYPAD) != 0) {
                    z.id = direction(z, x, y);
                    activeZone = i;
                    // Directions clockwise from 1 = up: 8, 1, 2 are up, 2-4 right, 4-6 down, 6-8 left.
                    dirs[0] |= z.id == 8 || (z.id >= 1 && z.id <= 2);
                    dirs[3] |= z.id >= 2 && z.id <= 4;
                    dirs[1] |= z.id >= 4 && z.id <= 6;
                    dirs[2] |= z.id >= 6;
                } else if (z.id >= 0 && z.id < KEY_COUNT) {
                    keyDown[z.id] = true;
                }
            }
        }
        for (int d = 0; d < 4; d++) {
            keyDown[KeyEvent.KEYCODE_DPAD_UP + d] |= dirs[d];
            keyStates[d] = dirs[d] ? keyStates[d] + 1 : 0;
        }
        for (int k = 0; k < KEY_COUNT; k++) {
            released[k] = !keyDown[k] && holdFrames[k] > 0;
            holdFrames[k] = keyDown[k] ? holdFrames[k] + 1 : 0;
        }
    }

    private static boolean contains(TouchRegion z, int x, int y) {
        if ((z.flags & CENTRED) != 0) {
            return x >= z.x - z.width && x < z.x + z.width && y >= z.y - z.height && y < z.y + z.height;
        }
        return x >= z.x && x < z.x + z.width && y >= z.y && y < z.y + z.height;
    }

    /** 0 near the centre, else 1 (up) to 8 (up-left) clockwise, in 45 degree sectors. */
    private static int direction(TouchRegion z, int x, int y) {
        int dx = x - ((z.flags & CENTRED) != 0 ? z.x : z.x + z.width / 2);
        int dy = y - ((z.flags & CENTRED) != 0 ? z.y : z.y + z.height / 2);
        if (dx * dx + dy * dy < 100) {
            return 0;
        }
        double angle = Math.toDegrees(Math.atan2(dx, -dy)) + 360.0 + 22.5;
        return (int) (angle / 45.0) % 8 + 1;
    }

    /** Held during this frame. */
    public final boolean isPressed(int key) {
        return key >= 0 && key < KEY_COUNT && holdFrames[key] > 0;
    }

    /** Pressed in this frame and not in the one before. */
    public final boolean isTapped(int key) {
        return key >= 0 && key < KEY_COUNT && holdFrames[key] == 1;
    }

    /** Let go in this frame. */
    public final boolean isReleased(int key) {
        return key >= 0 && key < KEY_COUNT && released[key];
    }

    /** A pointer touches the view anywhere during this frame. */
    public final boolean anyPressed() {
        return touched;
    }
}
