/*
 * Drives the MIDlet end to end through the headless emulator. start launches Default and keeps its
 * GameScreen; the helpers then feed key codes through the emulator's display access and read or
 * overwrite GameScreen's private fields by reflection. Work that must not race a paint goes
 * through onEventThread, which queues it with callSerially and blocks until it has run. Each test
 * walks the screens with toTitle, toMenu or toPlay, lays a known board with lay, presses keys, and
 * checks board rows, counters, saved records and the last tune and vibration kept by the Sound and
 * DeviceControl classes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.nokia.mid.ui.DeviceControl;

import static org.junit.Assert.*;

/**
 * Runs the MIDlet Default in MicroEmulator's headless mode and hands it keys as the emulator does.
 * Fields are read, and boards laid, by reflection on the emulator's event thread.
 */
public class GameScreenTest {

    /**
     * A supplier that may throw, so reflective reads can be polled by await and run by
     * onEventThread.
     */
    interface Value {
        Object get() throws Exception;
    }

    /**
     * Set by start; every field helper reads through it, so start, directly or via toPlay, must
     * run first.
     */
    GameScreen game;

    void start() throws Exception {
        // The system class loader makes GameScreen and DeviceControl here the same classes the
        // MIDlet uses, which the cast below and the static reads in vibra depend on.
        Headless.main(new String[] { "--appclassloader", "system", "Default" });
        await(true, () -> current() instanceof GameScreen);
        game = (GameScreen) current();
    }

    @After
    public void end() throws Exception {
        // The check skips tests such as exitRowsEndTheMidlet, where the MIDlet has already ended.
        if (MIDletBridge.getCurrentMIDlet() instanceof Default)
            MIDletBridge.getMIDletAccess().destroyApp(true);
    }

    static Object current() {
        return display().getCurrent();
    }

    static Display display() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet());
    }

    /** Hands the keys over and waits until they are handled. */
    void key(int... codes) throws Exception {
        send(codes);
        // The empty task is queued behind the keys, so once it returns they have been handled.
        onEventThread(() -> null);
    }

    /**
     * Returns without waiting; used where the key ends the MIDlet and the test polls for that
     * instead.
     */
    void send(int... codes) {
        for (int k : codes)
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(k);
    }

    /** Presses k on the emulator's event thread and reads the field before the next paint. */
    int press(int k, String name) throws Exception {
        return (Integer) onEventThread(() -> {
            // keyPressed and the field read share one serial task, so no paint or tick runs
            // between them; the removedGroup test reads timer at m_time this way before it counts
            // down.
            game.keyPressed(k);
            return num(name);
        });
    }

    /** Runs v on the emulator's event thread, between paints and keys. */
    Object onEventThread(final Value v) throws Exception {
        // Slot 0 holds the result or the thrown exception; slot 1 turns non-null once the task
        // ran, since a null result alone could not signal completion.
        final Object[] out = new Object[2];
        display().callSerially(() -> {
            try {
                out[0] = v.get();
            } catch (Exception e) {
                // Carried back and rethrown on the test thread, where JUnit sees it; thrown on the
                // event thread it would not fail the test.
                out[0] = e;
            }
            out[1] = true;
        });
        await(true, () -> out[1] != null);
        if (out[0] instanceof Exception)
            throw (Exception) out[0];
        return out[0];
    }

    static Field field(Object o, String name) throws Exception {
        // A Class argument looks the name up on that class, for static fields such as the song
        // tables and DeviceControl.duration; getDeclaredField finds no inherited fields.
        Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    Object get(String name) throws Exception {
        return field(game, name).get(game);
    }

    int num(String name) throws Exception {
        return (Integer) get(name);
    }

    void set(String name, Object value) throws Exception {
        field(game, name).set(game, value);
    }

    Object tune() throws Exception {
        Object sound = get("sound");
        // The tune array last handed to the game's sound object; tests compare it with assertSame,
        // so only the same array object matches.
        return field(sound, "tune").get(sound);
    }

    Object song(String name) throws Exception {
        return field(GameScreen.class, name).get(null);
    }

    /** Forgets the last tune and vibration request. */
    void clearCues() throws Exception {
        Object sound = get("sound");
        field(sound, "tune").set(sound, null);
        // Zero lets vibra tell no request from a new one; 0L is boxed to Long to fit the long
        // field.
        field(DeviceControl.class, "duration").set(null, 0L);
    }

    static long vibra() throws Exception {
        return (Long) field(DeviceControl.class, "duration").get(null);
    }

    /** Waits with a deadline until v gives the expected value. */
    static void await(Object expected, Value v) throws Exception {
        // Polls every 5 ms for up to 10 s on the test thread; the final assertEquals reports the
        // last value seen if it never matched.
        long end = System.currentTimeMillis() + 10000;
        while (!expected.equals(v.get()) && System.currentTimeMillis() < end)
            Thread.sleep(5);
        assertEquals(expected, v.get());
    }

    void await(String name, int value) throws Exception {
        await(value, () -> num(name));
    }

    void awaitOver(String name, int value) throws Exception {
        await(true, () -> num(name) > value);
    }

    void toTitle() throws Exception {
        // Waits until ani_step passes 13 before key 53, since the logo ignores it earlier, as the
        // first test shows with ani_step 0.
        awaitOver("ani_step", 13);
        key(53);
        await("screen", 123);
        awaitOver("ani_step", 10);
    }

    /** From the logo to the six-row main menu. */
    void toMenu() throws Exception {
        toTitle();
        // Left soft key on the title gives screen 2 with clear_state 0; key 35 there gives
        // clear_state 1 instead.
        key(-6);
        await("screen", 2);
        assertEquals(0, num("clear_state"));
    }

    void toPlay() throws Exception {
        start();
        toMenu();
        key(49);
        awaitPlay();
    }

    /** Waits for a stage's start animation to end. */
    void awaitPlay() throws Exception {
        await("screen", 10);
        await("p_mode", 2);
        await("state", 1);
    }

    /** Lays the board from the bottom row up: '.' is empty, a digit a cell value. */
    void lay(final String... rows) throws Exception {
        // Runs on the event thread so no paint sees half a board, then resets g_state to -1 and
        // t_x, t_y to 0 and 8, the cell the tests' first key 50 acts on.
        onEventThread(() -> {
            int[][] map = new int[9][10];
            int blocks = 0;
            for (int i = 0; i < 9; i++)
                for (int j = 0; j < 10; j++) {
                    // map rows run top-down, so rows[8 - i] puts the first string at the bottom;
                    // each string needs ten characters. Example: lay("002.......", "1.2.......")
                    // gives map[8] = {0,0,2,-1,…}, map[7] = {1,-1,2,-1,…} and r_num 5.
                    char c = 8 - i < rows.length ? rows[8 - i].charAt(j) : '.';
                    map[i][j] = c == '.' ? -1 : c - '0';
                    if (c != '.')
                        blocks++;
                }
            set("map", map);
            set("r_num", blocks);
            set("g_state", -1);
            set("t_x", 0);
            set("t_y", 8);
            return null;
        });
    }

    /** Row i from the bottom, as lay writes it. */
    String row(int i) throws Exception {
        StringBuilder s = new StringBuilder();
        // The inverse of lay: -1 prints as '.', a value as '0' plus it, so marked cells show 6 to
        // 8.
        for (int c : ((int[][]) get("map"))[8 - i])
            s.append(c < 0 ? '.' : (char) ('0' + c));
        return s.toString();
    }

    void save(int store, int value) throws Exception {
        // One 4-byte big-endian int per record in the store named by the number; record 1, which
        // saved reads, is the first one added.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        new DataOutputStream(b).writeInt(value);
        RecordStore rs = RecordStore.openRecordStore(Integer.toString(store), true);
        rs.addRecord(b.toByteArray(), 0, 4);
        rs.closeRecordStore();
    }

    int saved(int store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(Integer.toString(store), false);
        int v = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1))).readInt();
        rs.closeRecordStore();
        return v;
    }

    int[] items() throws Exception {
        return (int[]) get("item_num");
    }

    @Test
    public void startShowsTheLogoThenTheTitle() throws Exception {
        start();
        assertEquals(1, num("screen"));
        set("ani_step", 0);
        // On the logo with ani_step 0 the key is ignored and screen stays 1.
        key(53);
        assertEquals(1, num("screen"));
        toTitle();
    }

    @Test
    public void titleOpensTheTwoRowMenuAndItsStarTheSixRowOne() throws Exception {
        start();
        toTitle();
        key(35);
        assertEquals(2, num("screen"));
        assertEquals(1, num("clear_state"));
        key(42);
        assertEquals(0, num("clear_state"));
    }

    @Test
    public void mainMenuRowsWrapAndSkipPhotosBelowStageFour() throws Exception {
        start();
        toMenu();
        // From row 0, up wraps to 5 and then 3, skipping 4 while saved_stage is below four; key 53
        // stays on screen 2.
        key(-1);
        assertEquals(5, num("m_mode"));
        key(-1);
        assertEquals(3, num("m_mode"));
        key(-2, -2);
        assertEquals(0, num("m_mode"));
        key(53);
        assertEquals(2, num("screen"));
        set("saved_stage", 4);
        key(-1, -1);
        assertEquals(4, num("m_mode"));
    }

    @Test
    public void newGameStartsStageOneWithThreeColoursAndARunningClock() throws Exception {
        toPlay();
        assertEquals(1, num("stage"));
        assertArrayEquals(new int[] { 3, 1, 1 }, items());
        for (int i = 0; i < 9; i++)
            assertTrue(row(i).matches("[012]{10}"));
        int timer = num("timer");
        await(true, () -> num("timer") < timer);
    }

    @Test
    public void removedGroupFallsSlidesLeftAndAddsCappedTime() throws Exception {
        toPlay();
        // The first 50 marks the two 0s (a marked cell reads value plus 6, so "662"); the second
        // removes them. The 1 above column 0 falls, the 2s in column 2 slide into column 1, giving
        // "12" and ".2".
        lay("002.......", "1.2.......");
        key(50);
        assertEquals("662.......", row(0));
        set("timer", num("m_time") - 5);
        // The bonus is capped: from m_time - 5 the timer lands on m_time exactly.
        assertEquals(num("m_time"), press(50, "timer"));
        int timer = num("timer");
        await("12........", () -> row(0));
        assertEquals(".2........", row(1));
        await(true, () -> num("timer") < timer);
    }

    @Test
    public void lastColumnEmptiedKeepsTheClockRunning() throws Exception {
        toPlay();
        // With t_x 9, the three linked 1s go; the 2 above column 8 falls and column 9 stays empty.
        lay("0000000011", "2222222221");
        set("t_x", 9);
        key(50, 50);
        await("000000002.", () -> row(0));
        int timer = num("timer");
        await(true, () -> num("timer") < timer);
    }

    @Test
    public void nineBlocksWinAnItemCappedAtNine() throws Exception {
        toPlay();
        set("rnd", new Random() {
            public int nextInt() {
                return 1;
            }
        });
        lay("000000000.", "1.........");
        key(50);
        // Nine 0s give msg 100 and lift items()[2] from 1 to 2; at 9 a second win leaves it at 9.
        assertEquals(100, press(50, "msg"));
        assertEquals(2, items()[2]);
        await("1.........", () -> row(0));
        items()[2] = 9;
        lay("000000000.", "1.........");
        key(50, 50);
        assertEquals(9, items()[2]);
    }

    @Test
    public void rowItemRemovesThreeBlocks() throws Exception {
        toPlay();
        // Right soft opens screen 20; picking item 1 sets item_mode 2 and spends it. One 50 marks
        // three cells of the row ("6780"), the next removes them and the 1 falls.
        lay("0120......", "1.........");
        key(-7);
        assertEquals(20, num("screen"));
        key(-4, 50);
        assertEquals(10, num("screen"));
        assertEquals(2, num("item_mode"));
        assertEquals(0, items()[1]);
        key(50);
        assertEquals("6780......", row(0));
        key(50);
        await("10........", () -> row(0));
    }

    @Test
    public void clearedStageIsSavedAndOkStartsTheNextWithMoreColours() throws Exception {
        toPlay();
        lay("00........");
        // Store 0 gets the next stage; store 1 the items as digits, {3,1,1} as 311, read back in
        // continueReadsStageAndItemsBack where 204 becomes {2,0,4}.
        key(50, 50);
        await("screen", 200);
        assertEquals(2, saved(0));
        assertEquals(311, saved(1));
        assertSame(song("WIN"), tune());
        await("ani_step", 17);
        key(-7);
        awaitPlay();
        assertEquals(2, num("stage"));
        assertEquals(4, num("block_num"));
    }

    @Test
    public void timeOutVibratesAndRightSoftRetries() throws Exception {
        toPlay();
        clearCues();
        set("timer", 3);
        await("screen", 300);
        assertEquals(1000, vibra());
        assertSame(song("LOSE"), tune());
        awaitOver("ani_step", 20);
        key(-7);
        awaitPlay();
        assertEquals(1, num("stage"));
    }

    @Test
    public void inGameMenuRows() throws Exception {
        toPlay();
        key(-6);
        assertEquals(100, num("screen"));
        // Up from row 0 wraps to row 6; keys 52 and 51 act without leaving the menu, except 51
        // opens help (-2), which # leaves for play.
        key(-1);
        assertEquals(6, num("m_mode"));
        key(-2, -2, -2, -2, -4);
        assertEquals(-1, num("vol"));
        key(-3, 52);
        assertEquals(1, num("vol"));
        assertEquals(100, num("screen"));
        key(51);
        assertEquals(-2, num("screen"));
        key(35);
        assertEquals(10, num("screen"));
        key(-6, 49);
        assertEquals(10, num("screen"));
        // Key 50 in this menu reaches screen 300 as a time-out does, and right soft restarts stage
        // 1.
        key(-6, 50);
        await("screen", 300);
        awaitOver("ani_step", 20);
        key(-7);
        awaitPlay();
        key(-6, 53);
        assertEquals(2, num("screen"));
    }

    @Test
    public void helpPagesWrapAndBackReturnsToTheMenu() throws Exception {
        start();
        toMenu();
        key(51);
        assertEquals(-2, num("screen"));
        // Left from page 1 wraps b_step to 3; two rights come back to 1.
        key(-3);
        assertEquals(3, num("b_step"));
        key(-4, -4);
        assertEquals(1, num("b_step"));
        key(35);
        assertEquals(2, num("screen"));
    }

    @Test
    public void settingsOffSilenceTunesAndVibration() throws Exception {
        start();
        toMenu();
        key(52);
        assertEquals(-3, num("screen"));
        // These keys turn vib and vol to -1; after a cleared group and screen 300, no tune or
        // vibration is recorded.
        key(-2, -4, -1, -4);
        assertEquals(-1, num("vib"));
        assertEquals(-1, num("vol"));
        key(35, 49);
        awaitPlay();
        clearCues();
        lay("00.......1");
        key(50, 50, -6, 50);
        await("screen", 300);
        assertNull(tune());
        assertEquals(0, vibra());
    }

    @Test
    public void continueReadsStageAndItemsBack() throws Exception {
        start();
        // Records are written before the title so Continue reads stage 5 and items 204.
        save(0, 5);
        save(1, 204);
        toTitle();
        key(35, -2, -7);
        awaitPlay();
        assertEquals(5, num("stage"));
        assertArrayEquals(new int[] { 2, 0, 4 }, items());
        assertEquals(5, num("block_num"));
    }

    @Test
    public void photoAlbumWrapsAndSkipsThePhotoAfterBeingHidden() throws Exception {
        start();
        save(0, 12);
        toMenu();
        // With saved stage 12 row 4 is reachable; screen 555 shows max_pic 3, and left wraps
        // m_mode to 3.
        key(-2, -2, -2, -2, -7);
        assertEquals(555, num("screen"));
        assertEquals(3, num("max_pic"));
        key(-3);
        assertEquals(3, num("m_mode"));
        key(-4);
        assertEquals(1, num("m_mode"));
        onEventThread(() -> {
            // Showing another screen sets hideState to -1; showing the game again resets it to 0.
            display().setCurrent(new Form(""));
            return null;
        });
        await("hideState", -1);
        display().setCurrent(game);
        await("hideState", 0);
        key(42);
        assertEquals(2, num("screen"));
    }

    @Test
    public void exitRowsEndTheMidlet() throws Exception {
        start();
        toMenu();
        // send, not key: after 54 the MIDlet ends and no display would run the wait task.
        send(54);
        await(false, () -> MIDletBridge.getCurrentMIDlet() instanceof Default);
        toPlay();
        key(-6);
        send(54);
        await(false, () -> MIDletBridge.getCurrentMIDlet() instanceof Default);
    }

    @Test
    public void soundCuesHandTheirTunes() throws Exception {
        toPlay();
        lay("00.......1");
        clearCues();
        key(50, 50);
        // Removal plays MANA, right soft CH_WP, 50 there DEM, and left soft CH_WP again.
        assertSame(song("MANA"), tune());
        key(-7);
        assertSame(song("CH_WP"), tune());
        key(50);
        assertSame(song("DEM"), tune());
        key(-6);
        assertSame(song("CH_WP"), tune());
    }

    @Test
    public void markingNeedsASameColouredNeighbourAndThreeCancels() throws Exception {
        toPlay();
        lay("011.......", "1.........");
        // A lone 0 cannot be marked: tar_idx stays 0. The 1 pair marks as 77, and 51 unmarks it.
        key(50);
        assertEquals(0, num("tar_idx"));
        assertEquals("011.......", row(0));
        key(-4, 50);
        assertEquals("077.......", row(0));
        key(51);
        assertEquals("011.......", row(0));
        assertEquals(0, num("tar_idx"));
    }

    @Test
    public void itemAreasAndRefunds() throws Exception {
        toPlay();
        lay("0011......", "22........");
        // Item 0 marks one cell, item 2 a two-by-two block; 51 cancels and refunds, leaving
        // {3,1,1}. With no items left, picking one leaves item_mode 0.
        key(-7, 50, 50);
        assertEquals("6011......", row(0));
        key(51, -7, -4, -4, 50, 50);
        assertEquals("6611......", row(0));
        assertEquals("88........", row(1));
        key(51);
        assertArrayEquals(new int[] { 3, 1, 1 }, items());
        lay(".........1");
        key(-7, -4, -4, 50, 50);
        assertEquals(3, num("item_mode"));
        key(51, -7, -4, -4, 51);
        assertEquals(0, num("item_mode"));
        assertArrayEquals(new int[] { 3, 1, 1 }, items());
        items()[0] = 0;
        key(-7, 50);
        assertEquals(0, num("item_mode"));
    }

    @Test
    public void savedProgressDefaultsAndTheLastStage() throws Exception {
        start();
        toMenu();
        key(50);
        awaitPlay();
        assertEquals(1, num("stage"));
        assertArrayEquals(new int[] { 3, 1, 1 }, items());
        set("stage", 12);
        lay("00........");
        // Clearing stage 12 saves 13 and sets clear_state 1, yet Continue comes back at stage 12
        // with six colours.
        key(50, 50);
        await("screen", 200);
        assertEquals(13, saved(0));
        assertEquals(1, num("clear_state"));
        await("ani_step", 17);
        key(35);
        assertEquals(2, num("screen"));
        key(50);
        awaitPlay();
        assertEquals(12, num("stage"));
        assertEquals(6, num("block_num"));
    }

    @Test
    public void coloursPerStage() throws Exception {
        toPlay();
        int[] stages = { 1, 2, 3, 4, 8, 9, 12 }, colours = { 3, 4, 4, 5, 5, 6, 6 };
        for (int i = 0; i < stages.length; i++) {
            set("stage", stages[i]);
            // init_game is public, so it runs on the event thread through getMethod; block_num
            // follows the paired arrays above.
            onEventThread(() -> GameScreen.class.getMethod("init_game").invoke(game));
            assertEquals(colours[i], num("block_num"));
        }
    }
}
