import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas implements Runnable {

    public static boolean running = true;
    public static int lastSoundId = -1;
    public static int lastMusicId = -1;
    public static int currentSound = -1;
    public static GameWorld stage = null;
    public static boolean[] flags = new boolean[28];
    public static byte phase = 2;
    public static ByteArrayInputStream[] resourceStreams = null;
    public static final short[] bufferSizeA = {
        0, 0, (short) 132, 0, (short) 132, 0, (short) 130
    };
    /**
     * Indexed by alarmState in command 18, so alarmState must be 0 to 6.
     */
    public static final byte[] bufferGroupB = {
        0, 0, 0, 3, 0, 0, 3
    };
    public static int maxItemIndex = 0;
    public static int cursorX = 0;
    public static int keyState = 0;
    public static Image logoImage;
    public static final byte[] saveData = new byte[1001];
    public static byte[] dataBuffer = null;
    public static int fileOffset = 0;
    public static boolean loaded;
    public static int hitCount2 = 0;
    public static byte screenState = 0;
    public static long startTime = 0L;
    public static byte animationStep = 0;
    public static short scrollPos = 0;
    public static byte barMax = 0;
    private static int counter;
    public static int cooldownTimer = 0;
    public static int hitCount = 0;
    public static boolean[] hasKeys = new boolean[3];
    public static Image[] images = new Image[50];
    public static byte[] tileData = null;
    public static short[] enemyX = null;
    public static short selectedIndex = -1;
    public static Controller cursor;
    public static int currentSlot = -1;
    public static byte alarmState = 0;
    public static short cursorX2 = 0;
    public static int gold;
    public static long elapsedMillis;
    public static long lastFrameMillis;
    public static short[] bonuses = new short[6];
    public static short currentScore;
    public static byte deathCount = 0;
    public static String statusText = "";
    public static Graphics screenGraphics;
    public static long lastPauseMillis = 0L;
    public static int cursorIndex;
    public static int lineIndex;
    public static int delayTimer;
    public static int lineCount;
    public static int currentMenu;
    public static int eventCount = 0;
    public static int currentTrackId = -1;
    public static boolean inSaveLoad = false;
    /**
     * At most 150 wrapped lines fit. Writing past that throws ArrayIndexOutOfBoundsException.
     */
    private static String[] lines = new String[150];
    private static char[] charBuffer = new char[4];
    private static int charBufferPos = 0;
    private static String lastStorageKey;
    public static String[] entryNames = new String[10];
    public static long[] entryScores = new long[10];
    public static byte[] entryLevels = new byte[10];
    private static String dialogSpeaker;
    private static byte cursorStep = 0;

    // Splits the text at spaces into lines no wider than the given width.
    private static final void wrapLines(String s, int i) {
        int k = 0;
        int i1 = 0;
        int i3 = 0;
        int j;
        for (; k <= s.length() - 1; k = j + 1) {
            if ((j = s.indexOf(32, k)) == -1) {
                j = s.length();
            }
            // The width check runs before the word is added, so a line is closed at the start of
            // the word that would overflow it. The closed line keeps the space after its last
            // word.
            if (i1 + measureText(s.substring(k, j), (byte) 4) > i) {
                // lines holds 150 entries and lineCount is not reset here. Every text wrapped
                // since the caller last cleared lineCount shares that limit.
                lines[lineCount++] = s.substring(i3, k);
                i1 = 0;
                i3 = k;
            }
            // Each word is measured together with its following space, except the last word of the
            // text.
            i1 += measureText(s.substring(k, j == s.length() ? j : j + 1), (byte) 4);
        }

        // The loop leaves k one past the end of the last word, so k - 1 ends the final line there.
        // A trailing space at the very end of the text is dropped.
        lines[lineCount++] = s.substring(i3, k - 1);
    }

    private static final void loadMenuText(int i, boolean flag) {
        String s = getText(119);
        int j = i;
        int l = 0;
        // Page 0 starts at offset 0, and page n starts just after the nth space.
        if (j != 0) {
            for (int i1 = 0; i1 < s.length(); i1++) {
                if (s.charAt(i1) == ' ') {
                    l++;
                    if (l == j) {
                        j = i1 + 1;
                        break;
                    }
                }
            }

        }
        // Every group in text 119, the last one included, ends with a space, and l is that space.
        // Command 24 relies on the same layout when it counts spaces.
        l = s.indexOf(32, j);
        lineIndex = 0;
        lineCount = 0;
        for (int k = j; k < l; k++) {
            // Each letter of the group selects one text: 'a' gives text 105 and 'c' gives text
            // 107.
            wrapLines(getText(105 + (s.charAt(k) - 97)), 304);
        }

        // On the first page slot 1 is cleared and slot 2 becomes entry 2 with command 0x13, which
        // is 19.
        if (flag) {
            SCREEN_MENU[10][1] = 0;
            MENU_ON[10][1] = 0;
            MENU_ON[10][0] = 0;
            SCREEN_MENU[10][2] = 2;
            MENU_ON[10][2] = 0x13;
        }
    }

    private static final void buildNameText() {
        lastStorageKey = "";
        for (int i = 0; i < 4; i++) {
            lastStorageKey += String.valueOf(charBuffer[i]);
        }
    }

    private static final void updateNameEntry(Graphics g) {
        // Each direction accepts either of two key bits. 0x8004 and 0x202 cycle the letter,
        // wrapping between 'A' and 'Z'.
        if ((keyState & 0x8004) != 0) {
            if (charBuffer[charBufferPos] > 'A') {
                charBuffer[charBufferPos]--;
            } else {
                charBuffer[charBufferPos] = 'Z';
            }
            // flags[2] is set whenever a key was handled, even if the cursor could not move.
            flags[2] = true;
        } else if ((keyState & 0x202) != 0) {
            if (charBuffer[charBufferPos] < 'Z') {
                charBuffer[charBufferPos]++;
            } else {
                charBuffer[charBufferPos] = 'A';
            }
            flags[2] = true;
        }
        // 0x2010 and 0x808 move the cursor within 0..3 without wrapping.
        if ((keyState & 0x2010) != 0) {
            if (charBufferPos < 3) {
                charBufferPos++;
            }
            flags[2] = true;
        } else if ((keyState & 0x808) != 0) {
            if (charBufferPos > 0) {
                charBufferPos--;
            }
            flags[2] = true;
        }
        int i = 140;
        // Letters sit 10 pixels apart at x = 140, 150, 160 and 170. The red frame marks the one
        // being edited.
        for (int j = 0; j < 4; j++) {
            drawString(g, String.valueOf(charBuffer[j]), i, 96, (byte) 4, 0, 320);
            if (charBufferPos == j) {
                g.setColor(0xff0000);
                g.drawRect(i - 1, 95, 10, 12);
            }
            i += 10;
        }

        drawArrows(g, true, true);
    }

    private static final void drawPanel(Graphics g, int i, int j, int k, int l, int i1, int j1, int k1, boolean flag) {
        g.setClip(0, 0, 320, 240);
        // Height is rounded up to even, for example 7 becomes 8. The bottom line at j + l - 2 then
        // falls two rows after the last stripe.
        if (l % 2 != 0) {
            l++;
        }
        if (flag) {
            g.setColor(k1);
            g.fillRoundRect(i, j, k, l, 8, 8);
        }
        g.setColor(i1);
        g.drawRoundRect(i, j, k, l, 8, 8);
        g.setColor(j1);
        g.drawLine(i + 1 + 2, j + 2, (i + k - 1) - 2, j + 2);
        // Stripes fill every second row between the top line at j + 2 and the bottom line, inset
        // one pixel from each side.
        for (int i2 = j + 4; i2 < (j + l) - 2; i2 += 2) {
            g.drawLine(i + 1, i2, (i + k) - 1, i2);
        }

        g.drawLine(i + 1 + 2, (j + l) - 2, (i + k - 1) - 2, (j + l) - 2);
    }

    private static final void drawArrows(Graphics g, boolean flag, boolean flag1) {
        // images[21] must be loaded on entry. Its height sets the clip, a bottom strip twice that
        // tall, before loadImage(21) runs.
        g.setClip(0, (240 - (images[21].getHeight() << 1)) - 1, 320, 240);
        if (flag1) {
            loadImage(21);
            g.drawImage(images[21], 175, 240, Graphics.BOTTOM | Graphics.HCENTER);
        }
        if (flag) {
            loadImage(22);
            // The second image sits directly above the first, placed by the height of images[21].
            g.drawImage(images[22], 175, (239 - images[21].getHeight()), Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    // Runs a menu command; returns true when control goes back to the game.
    private static final boolean handleCommand(int i) {
        boolean flag = false;
        // Only the low seven bits pick the command. Bit 0x80 is set on menu entries by command 5,
        // so a marked entry still runs its usual command here.
        switch (i & 0x7f) {
            case 24: {
                enterMenu(10, 0);
                String s = getText(119);
                maxItemIndex = -1;
                cursorX = 0;
                // maxItemIndex starts at -1 so that, with every group ending in a space, it ends
                // as the index of the last page. Three groups give pages 0, 1 and 2.
                for (int j = 0; j < s.length(); j++) {
                    if (s.charAt(j) == ' ') {
                        maxItemIndex++;
                    }
                }

                loadMenuText(0, true);
                // Slot 1 becomes entry 54 with command 0x14, which is 20 and moves to the next
                // page.
                SCREEN_MENU[10][1] = 54;
                MENU_ON[10][1] = 0x14;
                break;
            }

            case 20: {
                cursorX++;
                // On the last page the next-page slot is cleared.
                if (cursorX >= maxItemIndex) {
                    cursorX = maxItemIndex;
                    SCREEN_MENU[10][1] = 0;
                    MENU_ON[10][1] = 0;
                }
                loadMenuText(cursorX, false);
                // Any page after the first shows entry 55 with command 0x15, which is 21 and moves
                // back, in slot 2.
                SCREEN_MENU[10][2] = 55;
                MENU_ON[10][2] = 0x15;
                break;
            }

            case 21: {
                cursorX--;
                // Back on page 0, slot 2 returns to command 19. Otherwise the next-page slot is
                // restored.
                if (cursorX == 0) {
                    SCREEN_MENU[10][2] = 2;
                    MENU_ON[10][2] = 0x13;
                } else {
                    SCREEN_MENU[10][1] = 54;
                    MENU_ON[10][1] = 0x14;
                }
                loadMenuText(cursorX, false);
                break;
            }

            case 12: {
                if (currentMenu == 1) {
                    syncRecordStore(true, false);
                    // saveData[0] is 0 while music is on, as toggled by command 22.
                    if (saveData[0] == 0) {
                        playTrack(0, true);
                    }
                    enterMenu(2, 1);
                } else {
                    // Outside menu 1, the command of the entry under the cursor runs instead.
                    return handleCommand(MENU_ON[currentMenu][cursorIndex]);
                }
                break;
            }

            case 23: {
                SCREEN_MENU[0][SCREEN_MENU[0].length - 1] = 2;
                MENU_ON[0][SCREEN_MENU[0].length - 1] = 0x13;
                // The cursor starts on the choice stored in saveData[2].
                enterMenu(0, saveData[2]);
                break;
            }

            case 26: {
                switch (currentMenu) {
                    case 13: {
                        syncRecordStore(true, false);
                        loaded = true;
                        break;
                    }

                    case 21: {
                        // alarmState is stored in saveData[12] before saving, and the menu 22
                        // branch reads it back from there.
                        saveData[12] = alarmState;
                        syncRecordStore(true, true);
                        handleCommand(28);
                        flag = true;
                        break;
                    }

                    case 22: {
                        flags[5] = true;
                        saveData[5] = 1;
                        saveData[8] = 0;
                        syncRecordStore(true, false);
                        hitCount2 = 5;
                        alarmState = saveData[12];
                        handleCommand(16);
                        break;
                    }

                    case 16: {
                        // The saveData[8] kept in animationStep by command 18 is restored only
                        // when saveData[5] is 0.
                        if (saveData[5] == 0) {
                            saveData[8] = animationStep;
                        }
                        if (delayTimer == 19) {
                            images[44] = null;
                        }
                        flags[1] = false;
                        flags[17] = false;
                        gcAndSleep(500);
                        // inSaveLoad is set only while menu 2 is entered, and only when delayTimer
                        // is not 4.
                        inSaveLoad = delayTimer != 4;
                        enterMenu(2, 1);
                        inSaveLoad = false;
                        if (delayTimer != 4) {
                            flags[6] = false;
                            playBackground(0);
                            hitCount2 = 6;
                            scrollPos = 0;
                            barMax = 25;
                            for (int j = 0; j < bonuses.length; j++) {
                                bonuses[j] = 0;
                            }

                        }
                        break;
                    }

                    case 3: {
                        saveData[5] = 1;
                        saveData[6] = 1;
                        currentScore = 0;
                        saveData[10] = 0;
                        saveData[4] = 0;
                        saveData[8] = 0;
                        alarmState = saveData[3] = 0;
                        syncRecordStore(true, false);
                        handleCommand(32);
                        delayTimer = 2;
                        break;
                    }

                    case 15: {
                        if (screenState == 5) {
                            initNewGame();
                            hitCount2 = 2;
                            return true;
                        } else {
                            scrollPos = 0;
                            flags[7] = true;
                            // This uses the same mapping as command 16, but saveData[8] 5 starts a
                            // new game instead.
                            if (saveData[8] == 0
                                    || saveData[8] == 3 || screenState == 6 || screenState == 4) {
                                hitCount2 = 5;
                            } else if (saveData[8] == 1
                                    || saveData[8] == 2 || saveData[8] == 5) {
                                hitCount2 = 7;
                            }
                            flags[6] = false;
                            if (saveData[8] == 5) {
                                initNewGame();
                                hitCount2 = 2;
                                return true;
                            }
                            elapsedMillis = 0L;
                        }
                        break;
                    }

                }
                break;
            }

            case 17:
            case 19: {
                // All these targets are replaced by menu 14 when flags[1] is set, and by menu 2
                // otherwise.
                if (delayTimer == 0 || delayTimer == 10 || delayTimer == 11
                        || delayTimer == 6 || delayTimer == 5 || delayTimer == 17 || delayTimer == 18
                        || delayTimer == 19 || delayTimer == 3) {
                    if (flags[1]) {
                        delayTimer = 14;
                    } else {
                        delayTimer = 2;
                    }
                }
                if (screenState == 5 && delayTimer == 25) {
                    scrambleText();
                }
                // Menu 14 and target 25 resume play through command 28 instead of opening a menu.
                if (currentMenu != 14 && delayTimer != 25) {
                    // Menu 2 opens with the cursor on item 1, and every other menu on item 0.
                    enterMenu(delayTimer, delayTimer == 2 ? 1 : 0);

                    break;
                }

                handleCommand(28);
                flag = true;
                break;
            }

            case 31: {
                enterMenu(16, 0);
                if (delayTimer == 4) {
                    flags[1] = false;
                } else {
                    flags[1] = true;
                }
                break;
            }

            case 11: {
                enterMenu(13, 0);
                break;
            }

            case 7: {
                enterMenu(20, 0);
                eventCount = 0;
                break;
            }

            case 10: {
                enterMenu(12, 0);
                // Seven texts are read, 98 to 104.
                for (int j = 0; j < 7; j++) {
                    if (j == 4) {
                        // The fifth line gets the MIDlet-Version attribute from the application
                        // descriptor appended.
                        wrapLines(getText(98 + j) + ((MIDlet) CMIDlet.instance).getAppProperty("MIDlet-Version"), 304);
                    } else {
                        wrapLines(getText(98 + j), 304);
                    }
                }

                break;
            }

            case 15: {
                buildNameText();
                if (currentScore != 0) {
                    addHighScore(lastStorageKey);
                }
                syncRecordStore(true, false);
                currentScore = 0;
                enterMenu(2, 1);
                break;
            }

            case 16: {
                scrollPos = 0;
                flags[7] = false;
                // saveData[8] of 0, 3 or 4 gives 5, and 1 or 2 gives 7. A value of 5 gives 5 and
                // resets saveData[8] to 0. Other values leave hitCount2 unchanged.
                if (saveData[8] != 0 && saveData[8] != 3 && saveData[8] != 4) {
                    if (saveData[8] != 1 && saveData[8] != 2) {
                        if (saveData[8] == 5) {
                            hitCount2 = 5;
                            saveData[8] = 0;
                        }
                    } else {
                        hitCount2 = 7;
                    }
                } else {
                    hitCount2 = 5;
                }
                flags[4] = true;
                flags[6] = false;
                elapsedMillis = 0L;
                deathCount = 0;
                break;
            }

            case 6: {
                // Opens the link held in statusText outside the event thread.
                new Thread() {
                    public final void run() {
                        try {
                            ((MIDlet) CMIDlet.instance).platformRequest(GameScreen.statusText);
                            System.out.println("redirect successfuly to " + GameScreen.statusText);
                        } catch (Exception ex) {
                            System.out.println("error redirect to" + GameScreen.statusText);
                        }
                    }
                }.start();
                // loaded is set at once, without waiting for the request thread.
                loaded = true;
                break;
            }

            case 8: {
                SCREEN_MENU[8][1] = saveData[0] == 0 ? 10 : 11;
                SCREEN_MENU[8][2] = saveData[1] == 0 ? 13 : 14;
                enterMenu(8, 0);
                break;
            }

            case 9: {
                enterMenu(9, 0);
                break;
            }

            case 13: {
                enterMenu(21, 0);
                break;
            }

            case 14: {
                enterMenu(22, 0);
                break;
            }

            case 25: {
                enterMenu(11, 0);
                // 29 lines are read, texts 67 to 95.
                for (int j = 0; j < 29; j++) {
                    wrapLines(getText(67 + j), 304);
                }

                break;
            }

            case 1: {
                // Menu items start at 1, so item n stores choice n - 1. Texts are reloaded and
                // saved only when the choice changes.
                if (saveData[2] != cursorIndex - 1) {
                    saveData[2] = (byte) (cursorIndex - 1);
                    loadTexts(false);
                    syncRecordStore(true, false);
                }
                flags[2] = true;
                // delayTimer 8 reopens menu 8 on item 1.
                if (delayTimer == 8) {
                    enterMenu(8, 1);
                    if (screenState == 5) {
                        dialogSpeaker = getText(191 + cursorStep);
                    }
                    delayTimer = flags[1] ? 14 : 2;
                } else {
                    enterMenu(1, 1);
                }
                break;
            }

            case 4: {
                if (currentMenu == 19) {
                    charBufferPos = 0;
                    // A new name starts as "AAAA" with the cursor on the first letter.
                    for (int j = 0; j < 4; j++) {
                        charBuffer[j] = 'A';
                    }
                    enterMenu(4, 0);
                } else {
                    alarmState = saveData[3];
                    // alarmState 6 replaces the stored value when saveData[5] and saveData[4] are
                    // both 1.
                    if (saveData[5] == 1
                            && saveData[4] == 1) {
                        alarmState = 6;
                    }
                    saveData[5] = 1;
                    enterMenu(6, 0);
                    for (int j = 0; j < 3; j++) {
                        // There are three texts per alarmState: alarmState 2 reads texts 126, 127
                        // and 128.
                        wrapLines(getText(120 + alarmState * 3 + j), 304);
                    }

                    playTrack(1, true);
                }
                break;
            }

            case 5: {
                // Entries 1 to length - 3 get bit 0x80 when their number exceeds saveData[7]. With
                // saveData[7] = 3, entries 4 and up are marked. The cursor then starts on item
                // saveData[7] - 1.
                for (int j = 1; j <= SCREEN_MENU[7].length - 3; j++) {
                    if (j > saveData[7]) {
                        SCREEN_MENU[7][j] |= 0x80;
                    } else {
                        SCREEN_MENU[7][j] &= ~0x80;
                    }
                }
                enterMenu(7, saveData[7] - 1);

                break;
            }

            case 3: {
                // This is the same reset as the menu 3 branch of command 26, run directly when
                // saveData[6] is 0. Both copies must stay alike.
                if (saveData[6] == 0) {
                    saveData[5] = 1;
                    saveData[6] = 1;
                    currentScore = 0;
                    saveData[10] = 0;
                    saveData[4] = 0;
                    saveData[8] = 0;
                    alarmState = saveData[3] = 0;
                    syncRecordStore(true, false);
                    handleCommand(32);

                    delayTimer = 2;
                } else {
                    enterMenu(3, 0);
                }
                break;
            }

            case 32: {
                playTrack(1, true);
                enterMenu(5, 0);
                for (int j = 0; j < 3; j++) {
                    wrapLines(getText(120 + alarmState * 3 + j), 304);
                }

                break;
            }

            case 29: {
                scrollPos = 0;
                if (saveData[5] == 1) {
                    // saveData[3] of -1 leads to menu 19 and decrements saveData[10].
                    if (saveData[3] == -1) {
                        saveData[4] = 1;
                        saveData[5] = 0;
                        saveData[6] = 0;
                        saveData[10]--;
                        syncRecordStore(true, false);
                        enterMenu(19, 0);
                        loadImage(44);
                        playTrack(4, true);
                    } else {
                        handleCommand(32);
                        delayTimer = 2;
                    }
                } else {
                    saveData[8] = animationStep;
                    enterMenu(7, 0);
                }
                break;
            }

            case 22: {
                int j = 0;
                if (cursorIndex == 2) {
                    j = 1;
                }
                // Flips the value between 0 and 1. Cursor item 2 picks saveData[1], and any other
                // item picks saveData[0].
                saveData[0 + j] = (byte) (1 - saveData[0 + j]);
                // The label is 10 + 3j or 11 + 3j. j = 0 gives 10 or 11, and j = 1 gives 13 or 14,
                // matching command 8.
                SCREEN_MENU[currentMenu][1 + j] = saveData[0 + j] == 0 ? 10 + 3 * j : 11 + 3 * j;
                if (j == 1) {
                    if (saveData[1] == 0) {
                        // The 200 ms vibration runs only when the new value is 0.
                        Display.getDisplay(CMIDlet.instance).vibrate(200);
                    }
                } else if (saveData[0] == 0) {
                    // Music is not restarted while flags[1] is set.
                    if (!flags[1]) {
                        playTrack(0, true);
                    }
                } else {
                    stopBackground();
                }
                break;
            }

            case 33: {
                // lastSoundId selects which state is restored into hitCount2.
                hitCount2 = lastSoundId;
                switch (lastSoundId) {
                    case 3: {
                        switch (delayTimer) {
                            case 12: {
                                handleCommand(10);
                                break;
                            }

                            case 10: {
                                handleCommand(24);
                                break;
                            }

                            case 11: {
                                handleCommand(25);
                                break;
                            }

                            case 1:
                            case 2: {
                                enterMenu(delayTimer, 1);
                                break;
                            }

                            case 5:
                            case 6: {
                                handleCommand(32);
                                break;
                            }

                            default: {
                                enterMenu(delayTimer, 0);
                                break;
                            }

                        }
                        // Music resumes only outside menu 14 with flags[1] clear. hitCount2 must
                        // be 3, with track 1, or track 0 in menu 2.
                        if (currentMenu != 14 && delayTimer != 14 && !flags[1] && ((currentTrackId == 0 && hitCount2 == 3 && currentMenu == 2) || (currentTrackId == 1 && hitCount2 == 3))) {
                            playTrack(currentTrackId, true);
                        }
                        // currentSound goes back into delayTimer only after the menu is reopened.
                        delayTimer = currentSound;
                        lastPauseMillis = System.currentTimeMillis();
                        break;
                    }

                    case 6: {
                        inSaveLoad = true;
                        enterMenu(lastMusicId, lastMusicId == 2 ? 1 : 0);
                        inSaveLoad = false;
                        hitCount2 = 6;
                        break;
                    }

                }
                break;
            }

            case 18: {
                saveData[5] = 0;
                // alarmState must be set before command 32, because that command picks its texts
                // from it. It must stay in 0..6, the range of bufferGroupB.
                alarmState = (byte) (cursorIndex - 1);
                handleCommand(32);
                // The old saveData[8] is kept in animationStep before it is replaced, so the menu
                // 16 branch of command 26 can put it back.
                animationStep = saveData[8];

                saveData[8] = bufferGroupB[alarmState];
                break;
            }

            case 27: {
                if (flags[17]) {
                    handleMenuInput();
                    flags[17] = false;
                } else {
                    enterMenu(delayTimer, delayTimer == 2 ? 1 : 0);
                }
                break;
            }

            case 30: {
                if (currentMenu == 17) {
                    scrollPos = 0;
                    if (saveData[8] != 1) {
                        flags[7] = true;
                    }
                    if (saveData[8] == 0
                            || saveData[8] == 3 || saveData[8] == 4) {
                        hitCount2 = 5;
                    } else if (saveData[8] == 1
                            || saveData[8] == 2) {
                        hitCount2 = 7;
                    }
                    flags[6] = false;
                    flags[24] = true;
                    elapsedMillis = 0L;
                    flag = true;
                    break;
                }

                enterMenu(15, 0);
                // The stage is redrawn into the shared buffer when menu 17 is not current after
                // menu 15 is entered.
                if (currentMenu != 17) {
                    GameWorld.bufferGraphics.setClip(0, 0, 320, 240);
                    stage.draw(GameWorld.bufferGraphics, 0, 0);
                }
                break;
            }

            case 28: {
                hitCount = 0;

                if (selectedIndex < 0) {
                    flags[11] = true;
                }
                flags[10] = true;
                enableAllMenus();
                hitCount2 = 2;

                setFlag21(flags[22]);

                if (screenState == 5) {
                    scrambleText();
                }
                lastFrameMillis = System.currentTimeMillis();
                flags[6] = false;
                releaseLogoImage();
                loadLevelImages();
                refreshView();
                flag = true;
                // In screenState 6, one game step is drawn at once and the message for gold and
                // cursorX2 is shown again.
                if (screenState == 6) {
                    stepGame(screenGraphics);
                    showMessage(gold, cursorX2);
                }
                break;
            }

        }
        return flag;
    }

    // Fills the high score table with its default entries.
    private static final void initData() {
        saveData[11] = 10;
        entryNames[9] = "Ace";
        entryNames[8] = "Bolt";
        entryNames[7] = "Dash";
        entryNames[6] = "Echo";
        entryNames[5] = "Fox";
        entryNames[4] = "Hawk";
        entryNames[3] = "Jet";
        entryNames[2] = "Kite";
        entryNames[1] = "Lynx";
        entryNames[0] = "Nova";
        // Scores run from 10000 at index 0 down to 1000 at index 9, highest first.
        entryScores[9] = 1000;
        entryScores[8] = 2000;
        entryScores[7] = 3000;
        entryScores[6] = 4000;
        entryScores[5] = 5000;
        entryScores[4] = 6000;
        entryScores[3] = 7000;
        entryScores[2] = 8000;
        entryScores[1] = 9000;
        entryScores[0] = 10000;
        for (int id = 0; id < 10; id++) {
            entryLevels[id] = 0;
        }
    }

}
