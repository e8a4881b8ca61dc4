/*
 * Interprets a byte script that drives animation states. Each execute call finds where the state's
 * action and animId begin in ActionDecoder.script, then runs commands from the state's cursor
 * until one of them ends the step. Commands that only set data run back to back: image, size,
 * movement, boxes, flags and GameView fields. Wait, loop and jump commands load timer from
 * duration, and later calls only count timer down before reading more. Writing a new action or
 * animId resets the state, so callers pick a clip by setting those two fields. runFrame wraps
 * execute and passes a clip rectangle in and out through the scratch Hitbox.
 */
package com.dalrevan.ChiKuneDoLite;

import com.game.engine.ByteReader;

final class ActionDecoder {

    /**
     * Script shared by every decoder and every state. execute returns false while it is null.
     */
    static byte[] script;
    /**
     * Hitbox reused by every runFrame call. When runFrame gets no clip, the box values from an
     * earlier call are still in it.
     */
    static Hitbox scratch = new Hitbox();

    ByteReader reader;

    int version = 1;

    /**
     * Zeroes every playback field and drops the child state. Because base becomes 0, the next
     * execute looks the script offset up again. signal and option, which commands 40 and 44 write,
     * are left as they are.
     */
    static void reset(ActState state) {
        state.action = 0;
        state.animId = 0;
        state.facing = 0;
        state.flags = 0;
        state.imageId = 0;
        state.imageFrame = 0;
        state.frameWidth = 0;
        state.frameHeight = 0;
        state.moveX = 0;
        state.moveY = 0;
        state.originX = 0;
        state.originY = 0;
        state.duration = 0;
        state.timer = 0;
        state.srcX = 0;
        state.srcY = 0;
        state.shiftX = 0;
        state.shiftY = 0;
        state.lastAction = 0;
        state.lastFrame = 0;
        state.base = 0;
        state.cursor = 0;
        state.child = null;
    }

    /**
     * The clip is copied into scratch. It is copied back, narrowed to short, only when flag 4 is
     * set, and command 7 sets that flag when it writes the box. Box edges are doubled signed bytes
     * in -256..254, so they fit a short. With a null clip, execute still writes scratch but
     * nothing is copied out.
     */
    final boolean runFrame(ActState state, ClipRect clip) {
        boolean hasClip = false;
        if (clip != null) {
            scratch.boxLeft = clip.left;
            scratch.boxTop = clip.top;
            scratch.boxRight = clip.right;
            scratch.boxBottom = clip.bottom;
            hasClip = true;
        }
        boolean result = execute(state, scratch);
        if (hasClip && (state.flags & 4) != 0) {
            clip.left = (short) scratch.boxLeft;
            clip.top = (short) scratch.boxTop;
            clip.right = (short) scratch.boxRight;
            clip.bottom = (short) scratch.boxBottom;
        }
        return result;
    }

    // Steps the action script of the state's current action and frame; returns false when there is nothing to play.
    final boolean execute(ActState state, Hitbox hit) {
        try {
            byte[] buf = ActionDecoder.script;
            if (state == null || buf == null) {
                return false;
            }
            // Action 0 means no clip is selected.
            if (state.action == 0) {
                return false;
            }
            // A new action or animId starts the clip over. reset clears timer, cursor, flags and
            // base, and the hit bit that command 45 sets is cleared. The requested pair is then
            // restored so the lookup below uses it.
            if (state.action != state.lastAction || state.animId != state.lastFrame) {
                int savedAction = state.action;
                int savedAnimId = state.animId;
                reset(state);
                if (hit != null) {
                    hit.flags = hit.flags & -67108865;
                }
                state.action = savedAction;
                state.animId = savedAnimId;
            }
            // Recording the pair here keeps later calls from resetting again while the same clip
            // plays.
            state.lastAction = state.action;
            state.lastFrame = state.animId;
            // The child, created by command 15, steps before its parent and gets no Hitbox, so its
            // box and hit commands change nothing outside the child state.
            if (state.child != null) {
                execute(state.child, null);
            }
            if (state.base == 0) {
                // Two-level lookup, done only while base is 0. The short at offset 0, doubled plus
                // 2, skips the action table. The action's entry is added to that, and the
                // per-action table found there holds animId entries relative to its own start.
                // Example: short at 0 is 3, action 1, short at 4 is 10, so delta is 6+2+10 = 18.
                // animId 2 reads the short at 22, say 8, which gives base 26.
                short delta = (short) ((ByteReader.readShort(buf, 0) << 1) + 2 + ByteReader.readShort(buf, (state.action << 1) + 2));
                state.base = (short) (delta + ByteReader.readShort(buf, (state.animId << 1) + delta));
                // A zero entry means there is no such clip. The call returns false, and because
                // base stays 0, every later call repeats the lookup.
                if (state.base == 0) {
                    state.cursor = 0;
                    return false;
                }
                state.cursor = 0;
            }
            // While a wait is pending, each call only counts down and reports true. Commands run
            // again on the call that finds timer at 0 or below.
            if (state.timer > 0) {
                state.timer--;
                return true;
            }
            // Commands that only set data continue with the next one; the others end this step.
            boolean running = true;
            while (running) {
                // Each command is an opcode at idx with operands from idx+2; no command reads
                // idx+1. cursor advances by the command's full length so the next pass lands on
                // the next opcode.
                int idx = state.base + state.cursor;
                byte cmd = buf[idx];
                if (cmd == 119) {
                    // Loop point: after the wait, the clip restarts at its first command.
                    state.timer = state.duration;
                    state.cursor = 0;
                } else if (cmd == 113) {
                    // cursor is not advanced, so continue re-reads this same command and counts
                    // timer down within one call. Example: timer 3 on arrival goes to 2, then 1,
                    // then 0; at 0 it reloads from duration and flag 1 is set. Because cursor
                    // stays here, the command repeats each time the wait ends.
                    state.timer--;
                    if (state.timer > 0) {
                        continue;
                    }
                    state.timer = state.duration;
                    state.flags |= 1;
                    state.flags = state.flags & -65;
                } else if (cmd == 112) {
                    // Jumps to another animId of the same action. The next execute sees animId
                    // differ from lastFrame, resets the state and looks up the new base.
                    state.timer = state.duration;
                    state.animId = buf[idx + 2];
                    state.cursor = 0;
                    state.flags |= 1;
                } else if (cmd == 15) {
                    // The child is created only once. On later passes its 6 bytes are skipped so
                    // the following command still runs.
                    if (state.child == null) {
                        state.child = new ActState();
                        state.child.action = buf[idx + 2];
                        state.child.animId = buf[idx + 3];
                        // The child's first execute resets it, so its origin is set afterwards.
                        execute(state.child, null);
                        state.child.originX = (short) (buf[idx + 4] * 2);
                        state.child.originY = (short) (buf[idx + 5] * 2);
                    }
                    state.cursor = (short) (state.cursor + 6);
                    continue;
                } else if (cmd == 50) {
                    // Hands one signed byte to GameView and goes on with the next command.
                    GameView.pendingSound = buf[idx + 2];
                    state.cursor = (short) (state.cursor + 3);
                    continue;
                } else if (cmd != 127) {
                    switch (cmd) {
                        case 3:
                            // frameWidth/frameHeight are read unsigned (0..255). Flag 8, which
                            // command 32 sets, is cleared.
                            state.imageId = (short) buf[idx + 2];
                            state.frameWidth = (short) ByteReader.toUnsigned(buf[idx + 3]);
                            state.frameHeight = (short) ByteReader.toUnsigned(buf[idx + 4]);
                            state.cursor = (short) (state.cursor + 5);
                            state.flags = state.flags & -9;
                            continue;
                        case 4:
                            // Frame index is read unsigned, 0..255.
                            state.imageFrame = (short) ByteReader.toUnsigned(buf[idx + 2]);
                            state.cursor = (short) (state.cursor + 3);
                            continue;
                        case 5:
                            // duration is a signed byte. Loading timer here lets a following
                            // command 113 count down from it.
                            state.duration = buf[idx + 2];
                            state.timer = state.duration;
                            state.cursor = (short) (state.cursor + 3);
                            continue;
                        case 6:
                            // Script shorts are doubled, like the other coordinates, then narrowed
                            // back to short.
                            state.moveX = (short) (ByteReader.readShort(buf, idx + 2) * 2);
                            state.moveY = (short) (ByteReader.readShort(buf, idx + 4) * 2);
                            state.cursor = (short) (state.cursor + 6);
                            continue;
                        case 7:
                            // Box edges are doubled signed bytes. An all-zero box sets hitFlags
                            // bit 524288 and any other box clears it, so the bit follows the
                            // latest box written.
                            if (hit != null) {
                                hit.boxLeft = buf[idx + 2] * 2;
                                hit.boxTop = buf[idx + 3] * 2;
                                hit.boxRight = buf[idx + 4] * 2;
                                hit.boxBottom = buf[idx + 5] * 2;
                                state.flags |= 4;
                                if (hit.boxLeft == 0 && hit.boxTop == 0 && hit.boxRight == 0 && hit.boxBottom == 0) {
                                    hit.hitFlags |= 524288;
                                } else {
                                    hit.hitFlags = hit.hitFlags & -524289;
                                }
                            }
                            state.cursor = (short) (state.cursor + 6);
                            continue;
                        case 8:
                            if (hit != null) {
                                // Written the same way as the command 7 box. Flag 16 is set only
                                // when a Hitbox was passed in.
                                hit.attackLeft = buf[idx + 2] * 2;
                                hit.attackTop = buf[idx + 3] * 2;
                                hit.attackRight = buf[idx + 4] * 2;
                                hit.attackBottom = buf[idx + 5] * 2;
                                state.flags |= 16;
                            }
                            state.cursor = (short) (state.cursor + 6);
                            continue;
                        case 9:
                            if (hit != null) {
                                // The shift is kept in state and also added to hit.x and hit.y, so
                                // each pass through this command moves the hitbox again. Doubling
                                // and then narrowing to byte keeps the shift within -128..127.
                                state.shiftX = (byte) (buf[idx + 2] * 2);
                                state.shiftY = (byte) (buf[idx + 3] * 2);
                                hit.x += state.shiftX;
                                hit.y += state.shiftY;
                            }
                            state.cursor = (short) (state.cursor + 4);
                            continue;
                        default:
                            switch (cmd) {
                                case 11:
                                    // Same layout as command 3, but imageId is offset by 1000 and
                                    // flag 8 is left alone.
                                    state.imageId = (short) (buf[idx + 2] + 1000);
                                    state.frameWidth = (short) ByteReader.toUnsigned(buf[idx + 3]);
                                    state.frameHeight = (short) ByteReader.toUnsigned(buf[idx + 4]);
                                    state.cursor = (short) (state.cursor + 5);
                                    continue;
                                case 12:
                                    // imageId is offset by 2000. Unlike commands 3 and 11, the
                                    // sizes are read as signed bytes.
                                    state.imageId = (short) (buf[idx + 2] + 2000);
                                    state.frameWidth = buf[idx + 3];
                                    state.frameHeight = buf[idx + 4];
                                    state.cursor = (short) (state.cursor + 5);
                                    continue;
                                default:
                                    switch (cmd) {
                                        case 20:
                                            state.facing = 0;
                                            state.cursor = (short) (state.cursor + 2);
                                            continue;
                                        case 21:
                                            state.facing = 1;
                                            state.cursor = (short) (state.cursor + 2);
                                            continue;
                                        default:
                                            switch (cmd) {
                                                case 30:
                                                    state.flags = state.flags & -3;
                                                    state.cursor = (short) (state.cursor + 2);
                                                    continue;
                                                case 31:
                                                    // Assigns instead of ORing, so every other flag,
                                                    // including 4 and 16, is dropped.
                                                    state.flags = 2;
                                                    state.cursor = (short) (state.cursor + 2);
                                                    continue;
                                                case 32:
                                                    state.imageId = (short) buf[idx + 2];
                                                    // Source rectangle comes from four shorts at
                                                    // idx+3..idx+10, making an 11-byte command. flags is
                                                    // replaced by 8, and command 3 clears it later.
                                                    state.srcX = ByteReader.readShort(buf, idx + 3);
                                                    state.srcY = ByteReader.readShort(buf, idx + 5);
                                                    state.frameWidth = ByteReader.readShort(buf, idx + 7);
                                                    state.frameHeight = ByteReader.readShort(buf, idx + 9);
                                                    state.cursor = (short) (state.cursor + 11);
                                                    state.flags = 8;
                                                    continue;
                                                default:
                                                    switch (cmd) {
                                                        case 40:
                                                            state.signal = buf[idx + 2];
                                                            state.cursor = (short) (state.cursor + 3);
                                                            state.flags |= 32;
                                                            continue;
                                                        case 41:
                                                            // Operand 0 clears flag 64 and any other value sets
                                                            // it. Command 113 also clears this flag.
                                                            if (buf[idx + 2] == 0) {
                                                                state.flags = state.flags & -65;
                                                            } else {
                                                                state.flags |= 64;
                                                            }
                                                            state.cursor = (short) (state.cursor + 3);
                                                            continue;
                                                        case 42:
                                                            state.flags |= 128;
                                                            state.cursor = (short) (state.cursor + 2);
                                                            continue;
                                                        case 43:
                                                            state.flags |= 256;
                                                            state.cursor = (short) (state.cursor + 2);
                                                            continue;
                                                        case 44:
                                                            // Only operand 1 sets flag 1024. option is stored
                                                            // either way.
                                                            if (buf[idx + 2] == 1) {
                                                                state.flags |= 1024;
                                                            } else {
                                                                state.flags = state.flags & -1025;
                                                            }
                                                            state.option = buf[idx + 3];
                                                            state.cursor = (short) (state.cursor + 4);
                                                            continue;
                                                        case 45:
                                                            if (hit != null) {
                                                                // Sets or clears hit flag bit 67108864. A change of
                                                                // action or animId also clears it.
                                                                if (buf[idx + 2] == 1) {
                                                                    hit.flags |= 67108864;
                                                                } else {
                                                                    hit.flags = hit.flags & -67108865;
                                                                }
                                                            }
                                                            state.cursor = (short) (state.cursor + 3);
                                                            continue;
                                                        case 46:
                                                            GameView.hitCount = buf[idx + 2];
                                                            GameView.levelIndex = 3;
                                                            state.cursor = (short) (state.cursor + 3);
                                                            continue;
                                                        default:
                                                            // An unknown opcode ends the step and sends cursor
                                                            // back to the start of the clip.
                                                            state.cursor = 0;
                                                            running = false;
                                                            break;
                                                    }
                                            }
                                    }
                            }
                    }
                } else {
                    // Opcode 127 ends a frame. The next duration calls only count down, and then
                    // the command after this one runs.
                    state.timer = state.duration;
                    state.cursor = (short) (state.cursor + 2);
                }
                // Reached by every command that did not continue, which ends this step.
                running = false;
            }
        } catch (Exception e) {
            // Any exception, such as an index past the end of the script, is printed with the
            // action and animId. The call still returns true.
            System.out.println("get_act(...) 解碼錯誤!! Act( " + state.action + "," + state.animId + " )");
        }
        return true;
    }
}
