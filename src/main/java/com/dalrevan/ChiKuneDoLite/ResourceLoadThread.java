/*
 * Loads game data on a background thread, writing everything into static fields of GameView,
 * ActionDecoder, DialogScene and GameConstants. It first reads act.bin into the decoder and loads
 * map data. It then gives DialogScene its graphics and sprite cache. On the first pass that finds
 * misc.dat, it parses misc.dat into the GameConstants tables and ai.dat into AI script rows. Every
 * run then copies the level into the game, may turn on cheat mode, and sets GameView.loadState to
 * 2 as its last step.
 */
package com.dalrevan.ChiKuneDoLite;

import com.game.engine.GameGraphics;
import com.game.engine.ByteReader;

final class ResourceLoadThread extends Thread {
    final GameView game;

    ResourceLoadThread(GameView game) {
        this.game = game;
    }

    @Override
    public final void run() {
        // The shared ByteReader is attached to the decoder first because act.bin is read through
        // ad.reader; the result becomes the static script and version is fixed at 1 before map
        // data loads.
        ActionDecoder ad = GameView.actionDecoder;
        ByteReader reader = GameView.input;
        ad.reader = reader;
        ActionDecoder.script = null;
        ActionDecoder.script = ad.reader.readAsset("/act.bin");
        ad.version = 1;
        GameView.loadMapData();
        
        // DialogScene takes its graphics and sprite cache as statics from GameView; phase is
        // written twice and ends at 10.
        DialogScene sm = GameView.dialogScene;
        GameGraphics graphics = GameView.graphics;
        SpriteCache spriteCache = GameView.spriteCache;
        DialogScene.graphics = graphics;
        DialogScene.spriteCache = spriteCache;
        sm.phase = 11;
        sm.phase = 10;

        // reader2 and dialog are the same GameView statics already held in reader and sm.
        GameConstants constants = GameView.gameData;
        ByteReader reader2 = GameView.input;
        DialogScene dialog = GameView.dialogScene;

        // miscLoaded is set true as soon as misc.dat is read, so these tables are parsed at most
        // once.
        if (!GameConstants.miscLoaded) {
            // dialogScene is stored on constants before the null check, so it is set even when
            // misc.dat is missing.
            constants.dialogScene = dialog;
            byte[] miscData = reader2.readAsset("/misc.dat");
            // If misc.dat is absent, miscLoaded stays false and no table, title or subtitle is
            // touched, so a later run reads the file again.
            if (miscData != null) {
                GameConstants.miscLoaded = true;

                // misc.dat begins with a table of section offsets
                int charactersOffset = ByteReader.readShort(miscData, 4);

                // Offset table shorts: 0 ladders, 2 mode2Ladder, 4 characters, 6 effectTable,
                // 8 keys, 10 attackDamage, 12 attackScore, 14 attackEnergy, 16 placements. Each
                // section has a count byte at +2, and its records start at +4, each led by a
                // 2-byte type tag. A wrong tag ends the section early, leaving the remaining
                // character rows null and the rows of other tables zero-filled.
                int characterCount = ByteReader.toUnsigned(miscData[charactersOffset + 2]);
                GameConstants.characters = new short[characterCount][];

                // Each character record is 32 bytes: tag 10, one short, 23 signed bytes, two shorts
                // and one byte. Slots 27 to 29 stay zero.
                int pos = 4;
                for (int i = 0; i < characterCount; i++) {
                    short type = ByteReader.readShort(miscData, charactersOffset + pos);
                    pos += 2;

                    if (type != 10) {
                        break;
                    }

                    GameConstants.characters[i] = new short[30];
                    GameConstants.characters[i][0] = ByteReader.readShort(miscData, charactersOffset + pos);
                    pos += 2;

                    for (int j = 1; j < 24; j++) {
                        // Each file byte is sign-extended into a short slot, so a byte 0xF6 is
                        // stored as -10.
                        GameConstants.characters[i][j] = miscData[charactersOffset + pos];
                        pos++;
                    }

                    // Slot 15 was just read from the file and is overwritten with the character
                    // index modulo 10; character 13 gets 3 and character 20 gets 0.
                    GameConstants.characters[i][15] = (short) (byte) (i % 10);

                    // Slots 24 and 25 are full shorts, so pos moves 2 bytes for each.
                    for (int j = 24; j < 26; j++) {
                        GameConstants.characters[i][j] = ByteReader.readShort(miscData, charactersOffset + pos);
                        pos += 2;
                    }

                    GameConstants.characters[i][26] = miscData[charactersOffset + pos];
                    pos++;
                }

                int effectTableOffset = ByteReader.readShort(miscData, 6);
                int effectCount = ByteReader.toUnsigned(miscData[effectTableOffset + 2]);
                GameConstants.effectTable = new byte[effectCount][8];

                // Effect records are 10 bytes: tag 20 and 8 raw bytes.
                pos = 4;
                for (int i = 0; i < effectCount; i++) {
                    short type = ByteReader.readShort(miscData, effectTableOffset + pos);
                    pos += 2;

                    if (type != 20) {
                        break;
                    }

                    for (int j = 0; j < 8; j++) {
                        // The 8 bytes at pos to pos+7 are copied before pos moves on, so record i
                        // starts at effectTableOffset + 4 + 10*i.
                        GameConstants.effectTable[i][j] = miscData[effectTableOffset + pos + j];
                    }
                    pos += 8;
                }

                int keysOffset = ByteReader.readShort(miscData, 8);
                // keys has no count byte or tags: exactly 28 raw bytes follow a 2-byte header, and
                // the array is not allocated here, so it must already hold at least 28 entries.
                for (int i = 0; i < 28; i++) {
                    GameConstants.keys[i] = miscData[keysOffset + 2 + i];
                }

                int attackDamageOffset = ByteReader.readShort(miscData, 10);
                int attackDamageCount = ByteReader.toUnsigned(miscData[attackDamageOffset + 2]);
                GameConstants.attackDamage = new short[attackDamageCount][4];

                // Records are tag 30 plus four shorts, 10 bytes each. attackScore and attackEnergy
                // use the same layout.
                pos = 4;
                for (int i = 0; i < attackDamageCount; i++) {
                    short type = ByteReader.readShort(miscData, attackDamageOffset + pos);
                    pos += 2;

                    if (type != 30) {
                        break;
                    }

                    // Four shorts move pos by 8, so with the tag record i starts at
                    // attackDamageOffset + 4 + 10*i; record 2 starts at +24.
                    for (int j = 0; j < 4; j++) {
                        GameConstants.attackDamage[i][j] = ByteReader.readShort(miscData, attackDamageOffset + pos);
                        pos += 2;
                    }
                }

                // Sections are parsed in a different order than their header slots; each reads its
                // own offset from the header, so the order does not change the result.
                int laddersOffset = ByteReader.readShort(miscData, 0);
                int ladderCount = ByteReader.toUnsigned(miscData[laddersOffset + 2]);
                GameConstants.ladders = new byte[ladderCount][10];

                // Ladder records are tag 70 plus ten raw bytes, 12 bytes each.
                pos = 4;
                for (int i = 0; i < ladderCount; i++) {
                    short type = ByteReader.readShort(miscData, laddersOffset + pos);
                    pos += 2;

                    if (type != 70) {
                        break;
                    }

                    for (int j = 0; j < 10; j++) {
                        GameConstants.ladders[i][j] = miscData[laddersOffset + pos];
                        pos++;
                    }
                }

                int mode2LadderOffset = ByteReader.readShort(miscData, 2);
                GameConstants.mode2Ladder = new byte[50];

                // type holds the mode2Ladder header short here and is reused as the tag variable
                // by the loops below.
                short type = ByteReader.readShort(miscData, mode2LadderOffset);

                // mode2Ladder is a fixed 50 bytes after a 2-byte header.
                pos = 2;
                for (int i = 0; i < 50; i++) {
                    GameConstants.mode2Ladder[i] = miscData[mode2LadderOffset + pos];
                    pos++;
                }

                // attackScore and attackEnergy repeat the attackDamage loop exactly, each with its
                // own offset and count.
                int attackScoreOffset = ByteReader.readShort(miscData, 12);
                int attackScoreCount = ByteReader.toUnsigned(miscData[attackScoreOffset + 2]);
                GameConstants.attackScore = new short[attackScoreCount][4];

                pos = 4;
                for (int i = 0; i < attackScoreCount; i++) {
                    type = ByteReader.readShort(miscData, attackScoreOffset + pos);
                    pos += 2;

                    if (type != 30) {
                        break;
                    }

                    for (int j = 0; j < 4; j++) {
                        GameConstants.attackScore[i][j] = ByteReader.readShort(miscData, attackScoreOffset + pos);
                        pos += 2;
                    }
                }

                int attackEnergyOffset = ByteReader.readShort(miscData, 14);
                int attackEnergyCount = ByteReader.toUnsigned(miscData[attackEnergyOffset + 2]);
                GameConstants.attackEnergy = new short[attackEnergyCount][4];

                pos = 4;
                for (int i = 0; i < attackEnergyCount; i++) {
                    type = ByteReader.readShort(miscData, attackEnergyOffset + pos);
                    pos += 2;

                    if (type != 30) {
                        break;
                    }

                    for (int j = 0; j < 4; j++) {
                        GameConstants.attackEnergy[i][j] = ByteReader.readShort(miscData, attackEnergyOffset + pos);
                        pos += 2;
                    }
                }

                int placementsOffset = ByteReader.readShort(miscData, 16);
                int placementCount = ByteReader.toUnsigned(miscData[placementsOffset + 2]);
                GameConstants.placements = new short[placementCount][3];

                // Placement records are tag 40 plus three shorts, 8 bytes each.
                pos = 4;
                // Record i starts at placementsOffset + 4 + 8*i, so the second record's tag sits
                // at +12.
                for (int i = 0; i < placementCount; i++) {
                    type = ByteReader.readShort(miscData, placementsOffset + pos);
                    pos += 2;

                    if (type != 40) {
                        break;
                    }

                    for (int j = 0; j < 3; j++) {
                        GameConstants.placements[i][j] = ByteReader.readShort(miscData, placementsOffset + pos);
                        pos += 2;
                    }
                }

                byte[] aiData = reader2.readAsset("/ai.dat");
                if (aiData != null) {
                    // aiScripts is built only when ai.dat exists; each of the 100 rows gets 200
                    // zeroed slots, however long its list is.
                    GameConstants.aiScripts = new short[100][200];

                    // ai.dat begins with 100 offsets, each pointing at a list ended by 32767
                    for (int i = 0; i < 100; i++) {
                        // The 100 offsets fill the first 200 bytes of ai.dat, and each is an
                        // absolute position in the file.
                        int objOffset = ByteReader.readShort(aiData, i * 2);

                        // Reading stops after 200 values or at the end of the file, so a list
                        // without its 32767 marker is cut off and the rest of its row stays zero.
                        for (int j = 0; j < GameConstants.aiScripts[i].length && objOffset < aiData.length; j++, objOffset += 2) {
                            short val = ByteReader.readShort(aiData, objOffset);

                            // The marker is kept in the row as its end; a list 5, 9, 32767 gives a
                            // row of 5, 9, 32767 followed by zeros.
                            if (val == 32767) {
                                GameConstants.aiScripts[i][j] = 32767;
                                break;
                            }

                            GameConstants.aiScripts[i][j] = val;
                        }
                    }
                }

                // Title and subtitle come from DialogScene messages 2 and 7 and are loaded only on
                // this first pass that finds misc.dat.
                GameConstants.title = DialogScene.loadMessage(2);
                GameConstants.subtitle = DialogScene.loadMessage(7);
            }
        }

        // From here on the code runs on every pass, even when misc.dat was missing or was parsed
        // before.
        game.gameLevel = GameConstants.level;

        // Key bytes are signed, so only file values 1 to 127 at slot 24 count; bit 1 of
        // IntroScreen.flags also enables it, e.g. flags 3 gives 3 & 2 = 2. cheatMode is never
        // cleared here.
        if (GameConstants.keys[24] > 0 || (IntroScreen.flags & 2) != 0) {
            GameView.cheatMode = true;
        }

        // loadState becomes 2 only as the final step, after the script, the map data and every
        // table above are in place.
        GameView.loadState = 2;
    }
}
