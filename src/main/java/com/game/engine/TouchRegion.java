package com.game.engine;

/**
 * One touch region as the screens fill it before handing it to ByteReader.addRegion, which keeps a
 * copy, so one record can be refilled and added again.
 * <p>
 * With flags bit 0x00100000 set, x and y are the centre and width and height are half extents.
 * Without it, x and y are the top-left corner and width and height the full size. Bit 0x01000000
 * marks a joypad: while it is touched, id holds the direction 1 (up) to 8 (up-left), clockwise.
 */
public final class TouchRegion {
    public int flags;
    public int id;
    public int x;
    public int y;
    public int width;
    public int height;

    public final void reset() {
        flags = 0;
        id = 0;
        x = 0;
        y = 0;
        width = 0;
        height = 0;
    }
}
