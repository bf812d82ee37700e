/*
 * Runs Casino War end to end inside a headless MicroEmulator. startPhone boots it once and saves
 * the start menu, balances and key codes into static fields, and every test then drives that same
 * running MIDlet. The helpers poll the display until a screen is current, choose menu entries
 * through commandAction, feed keys to the canvas's keyPressed, and read or replace private canvas
 * state by reflection. All tests share one MIDlet and one record store, so each test that plays a
 * round starts with newGame, and the startup values are read before any test can change them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletEntry;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/**
 * Starts Casino War once in MicroEmulator's headless mode, as the phone does, and plays it as a
 * player does: menu entries and commands through commandAction, keys through the canvas's
 * keyPressed.
 */
public class CasinoWarTest {

    /**
     * load reassigns this after a relaunch, so every helper follows the new instance.
     */
    static CasinoWar midlet;
    static boolean splashShown;
    static String[] startEntries;
    static int startSum, startCanvasSum, startRecord;
    /**
     * These are the raw key codes the canvas maps to the UP and DOWN game actions, used to move
     * between the main bet and the tie bet.
     */
    static int up, down;

    @BeforeClass
    public static void startPhone() throws Exception {
        // The system class loader lets the MIDlet's classes be the ones this test sees, which the
        // cast in load and the reads of CasinoWar.sum need.
        Headless.main(new String[] {"--usesystemclassloader", "--quiet", "CasinoWar"});
        // What the emulator does for the jar's MIDlet-1, so that its launcher can start the game again.
        Launcher.addMIDletEntry(new MIDletEntry("Casino War", CasinoWar.class));
        // These values are captured once here because later tests change the balance, the record
        // and the sound label.
        splashShown = load();
        startEntries = new String[midlet.mainList.size()];
        for (int i = 0; i < startEntries.length; i++) {
            startEntries[i] = midlet.mainList.getString(i);
        }
        startSum = CasinoWar.sum;
        startCanvasSum = midlet.casinoWarCanvas.sum;
        startRecord = record();
        up = midlet.casinoWarCanvas.getKeyCode(Canvas.UP);
        down = midlet.casinoWarCanvas.getKeyCode(Canvas.DOWN);
    }

    /** Waits for the running CasinoWar to end its loading on the main menu; tells whether the splash came first. */
    static boolean load() throws InterruptedException {
        // This is read afresh on each call, since a relaunch creates a new CasinoWar instance.
        midlet = (CasinoWar) MIDletBridge.getCurrentMIDlet();
        // The flag is a one-element array because the lambda can only capture effectively final
        // locals; the |= below keeps it true once the splash has been seen on any poll.
        final boolean[] splash = { false };
        await("main menu", () -> {
            splash[0] |= current() instanceof CasinoWar.SplashCanvas;
            // mainList is null until loading builds it.
            return midlet.mainList != null && current() == midlet.mainList;
        });
        return splash[0];
    }

    static void await(String what, BooleanSupplier done) throws InterruptedException {
        // The condition is polled every 5 ms, and the call fails with a message such as "main menu
        // in time" after 15 s.
        for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean(); Thread.sleep(5)) {
            assertTrue(what + " in time", System.currentTimeMillis() < end);
        }
    }

    static Displayable current() {
        Display display = midlet.display;
        // display is null until the MIDlet has set it.
        return display == null ? null : display.getCurrent();
    }

    static void waitFor(final Displayable screen) throws InterruptedException {
        await("screen " + screen, () -> current() == screen);
    }

    /**
     * The entry is found by its label rather than its index, because labels change (Sound on/off);
     * the call fails if no entry matches.
     */
    static void menu(String entry) {
        for (int i = 0; i < midlet.mainList.size(); i++) {
            if (midlet.mainList.getString(i).equals(entry)) {
                midlet.mainList.setSelectedIndex(i, true);
                midlet.commandAction(List.SELECT_COMMAND, midlet.mainList);
                return;
            }
        }
        fail("no menu entry " + entry);
    }

    static void newGame() throws InterruptedException {
        menu("New game");
        waitFor(midlet.casinoWarCanvas);
    }

    /**
     * Character keys pass their codes, so '2' is 50, the same value as Canvas.KEY_NUM2; the soft
     * keys are passed as the raw codes -6 and -7.
     */
    static void key(int... keys) {
        for (int key : keys) {
            midlet.casinoWarCanvas.keyPressed(key);
        }
    }

    /** Hands the canvas a Random whose nextInt gives these values in turn: takecard maps v to abs(v) % 52 + 1. */
    static void deck(final int... values) throws Exception {
        Field random = CasinoWarCanvas.class.getDeclaredField("random");
        random.setAccessible(true);
        // Each nextInt returns the next value in order. With deck() and no values, any draw would
        // throw, so a deal that draws nothing leaves the test running.
        random.set(midlet.casinoWarCanvas, new Random() {
            int next;

            public int nextInt() {
                return values[next++];
            }
        });
    }

    /**
     * The result is boxed, so assertEquals(0, field(...)) compares Integer objects and holds only
     * when the field is an int.
     */
    static Object field(String name) throws Exception {
        Field field = CasinoWarCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(midlet.casinoWarCanvas);
    }

    static int sum() {
        return midlet.casinoWarCanvas.sum;
    }

    /** Record 1 of CWBalance: three base-100 digit groups. */
    static int record() throws Exception {
        // With createIfNecessary set to false, this throws if the game has never created the
        // store.
        RecordStore rs = RecordStore.openRecordStore("CWBalance", false);
        try {
            byte[] b = rs.getRecord(1);
            // The bytes are signed, so a balance of 250 is stored as 0, 2, 50 and -150 as 0, -1,
            // -50, which gives 0 - 100 - 50.
            return b[0] * 10000 + b[1] * 100 + b[2];
        } finally {
            rs.closeRecordStore();
        }
    }

    @Test
    public void startLoadsThroughTheSplashToTheMenuWithTheStoredBalance() {
        assertTrue(splashShown);
        assertEquals(Arrays.asList("Continue", "New game", "Help", "Sound on", "About"), Arrays.asList(startEntries));
        assertEquals(100, startRecord);
        assertEquals(100, startSum);
        assertEquals(100, startCanvasSum);
    }

    @Test
    public void newGameRestartsTheTableWithAHundred() throws Exception {
        newGame();
        // The balance is set to 37 with a bet of 10 on the table before leaving by the -6 soft
        // key, to show that New game discards both.
        midlet.casinoWarCanvas.init(37);
        key('2', -6);
        waitFor(midlet.mainList);
        newGame();
        assertEquals(100, sum());
        assertEquals(0, field("bet1"));
        assertEquals(1, field("state"));
        assertEquals("YOUR BET", field("message"));
    }

    @Test
    public void continueReturnsToTheTableAsItWas() throws Exception {
        newGame();
        // Continue must keep both the 55 balance and the 10 that '2' placed on the main bet.
        midlet.casinoWarCanvas.init(55);
        key('2', -6);
        waitFor(midlet.mainList);
        menu("Continue");
        waitFor(midlet.casinoWarCanvas);
        assertEquals(55, sum());
        assertEquals(10, field("bet1"));
        assertEquals("BET$10", field("message"));
    }

    @Test
    public void helpAndAboutOpenTheirFormsAndBackReturnsToTheMenu() throws Exception {
        menu("Help");
        waitFor(midlet.helpForm);
        midlet.commandAction(midlet.backCommand, midlet.helpForm);
        waitFor(midlet.mainList);
        menu("About");
        waitFor(midlet.aboutForm);
        midlet.commandAction(midlet.backCommand, midlet.aboutForm);
        waitFor(midlet.mainList);
    }

    @Test
    public void soundEntryTogglesTheCanvasSound() {
        menu("Sound on");
        assertEquals("Sound off", midlet.mainList.getString(3));
        assertFalse(midlet.casinoWarCanvas.sound);
        menu("Sound off");
        assertEquals("Sound on", midlet.mainList.getString(3));
        assertTrue(midlet.casinoWarCanvas.sound);
    }

    @Test
    public void betsGrowInStepsUpToAHundredAndClear() throws Exception {
        newGame();
        deck();
        // With no bets placed, '5' deals no card and stays in the betting state.
        key('5');
        assertEquals(0, field("card1"));
        assertEquals(1, field("state"));
        // Keys 1, 2 and 3 add 2, 10 and 50, giving 2 + 10 + 50 = 62.
        key('1', '2', '3');
        assertEquals(62, field("bet1"));
        assertEquals("BET$62", field("message"));
        // A later paint draws the chips on the Graphics it is handed: the top chip of 62 is gray.
        Image table = Image.createImage(128, 128);
        midlet.casinoWarCanvas.paint(table.getGraphics());
        int[] top = new int[1];
        table.getRGB(top, 0, 1, 10, 28, 1, 1);
        // The mask drops the alpha byte.
        assertEquals(0x969696, top[0] & 0xffffff);
        // Adding 50 would pass the 100 limit, so the bet stays at 62.
        key('3');
        assertEquals(62, field("bet1"));
        // down moves to the tie bet: 50 + 50 = 100.
        key(down, '3', '3');
        assertEquals(100, field("bet2"));
        assertEquals("TIE$100", field("message"));
        key('1');
        assertEquals(100, field("bet2"));
        key(up, '1');
        assertEquals(64, field("bet1"));
        key('0');
        assertEquals(0, field("bet1"));
        assertEquals(0, field("bet2"));
        // Placing bets does not touch the balance.
        assertEquals(100, sum());
    }

    @Test
    public void dealSettlesTheMainBetAndTheTieBet() throws Exception {
        newGame();
        // This places a main bet of 10 and a tie bet of 2. takecard maps 1 to card 2 and 12 to
        // card 13.
        key('2', down, '1');
        deck(1, 12); // dealer 2, player king
        key('5');
        // The main bet is won and the tie bet is lost.
        assertEquals(100 + 10 - 2, sum());
        assertEquals(1, field("state"));
        key('2');
        deck(12, 1); // dealer king, player 2
        key('5');
        assertEquals(108 - 10, sum());
        key('2', down, '1');
        deck(0, 13); // an ace each
        key('5');
        // The tie pays 10 to 1 on 2, and the main bet stays open for the war.
        assertEquals(98 + 20, sum());
        assertEquals(2, field("state"));
        assertEquals("WAR!!!", field("message"));
    }

    @Test
    public void aTieBetAloneIsPaidAndEndsTheRound() throws Exception {
        newGame();
        key(down, '2');
        deck(0, 13);
        key('5');
        // The tie alone pays 10 × 10 = 100, and no war follows.
        assertEquals(200, sum());
        assertEquals(1, field("state"));
    }

    static void war() throws Exception {
        newGame();
        key('2');
        deck(0, 13);
        key('5');
        assertEquals(2, field("state"));
    }

    @Test
    public void warWinsTheRaiseOnAnEqualCardLosesBothOnALowerOneAndSurrenderCostsHalf() throws Exception {
        war();
        // In the war state these keys must leave the bets unchanged.
        key('2', down, '1'); // no chips once the cards are seen
        assertEquals(10, field("bet1"));
        assertEquals(0, field("bet2"));
        // 5 and 18 map to cards 6 and 19, the same rank in two runs of thirteen.
        deck(5, 18); // a 6 each
        key('5');
        assertEquals(110, sum());
        assertEquals(1, field("state"));
        war();
        deck(12, 1); // dealer king, player 2
        key('5');
        // A lower card loses the bet and the raise: 100 - 10 - 10.
        assertEquals(80, sum());
        war();
        key('0');
        // Surrendering with '0' costs half of 10.
        assertEquals(95, sum());
        assertEquals(1, field("state"));
    }

    @Test
    public void balanceIsSavedBySoftKeyAndExitAndLoadedBack() throws Exception {
        newGame();
        midlet.casinoWarCanvas.init(250);
        // The -7 soft key saves the balance and returns to the menu.
        key(-7);
        waitFor(midlet.mainList);
        assertEquals(250, record());
        midlet.casinoWarCanvas.init(-150);
        midlet.commandAction(midlet.exitCommand, midlet.mainList);
        assertEquals(-150, record());

        // Start the game again from the emulator's launcher, as a player does.
        final Launcher launcher = (Launcher) MIDletBridge.getCurrentMIDlet();
        await("launcher", () -> Display.getDisplay(launcher).getCurrent() instanceof List);
        launcher.commandAction(List.SELECT_COMMAND, Display.getDisplay(launcher).getCurrent());
        load();
        assertEquals(-150, CasinoWar.sum);
        assertEquals(-150, sum());
    }

    @Test
    public void takecardDealsEveryIndexFrom1To52() throws Exception {
        Method takecard = CasinoWarCanvas.class.getDeclaredMethod("takecard");
        takecard.setAccessible(true);
        // abs(-103) % 52 + 1 = 52 and 0 % 52 + 1 = 1, the two ends of the range.
        deck(-103, 0);
        assertEquals(52, takecard.invoke(midlet.casinoWarCanvas));
        assertEquals(1, takecard.invoke(midlet.casinoWarCanvas));
    }

    @Test
    public void eachRunOfThirteenIsDrawnWithItsOwnMarkAndColour() throws Exception {
        Method drawCard = CasinoWarCanvas.class.getDeclaredMethod("drawCard", int.class, int.class, int.class, Graphics.class);
        drawCard.setAccessible(true);
        String[] marks = { "/1.png", "/2.png", "/3.png", "/4.png" };
        for (int card = 1; card <= 52; card++) {
            // Cards 1 to 13 give run 0, 14 to 26 give run 1, and so on; run selects the mark
            // image.
            int run = (card - 1) / 13;
            int[] mark = new int[1];
            Image.createImage(marks[run]).getRGB(mark, 0, 1, 2, 2, 1, 1);
            Image table = Image.createImage(30, 30);
            drawCard.invoke(midlet.casinoWarCanvas, card, 15, 15, table.getGraphics());
            int[] pixels = new int[30 * 30];
            table.getRGB(pixels, 0, 30, 0, 0, 30, 30);
            // The card's centre must take the colour of the pixel at (2,2) of its mark image.
            assertEquals("mark of card " + card, mark[0] & 0xffffff, pixels[15 * 30 + 15] & 0xffffff);
            boolean red = false;
            for (int p : pixels) {
                // A pixel counts as red when its red channel exceeds green by more than 60 and it
                // is not the mark's own colour; only runs 2 and 3 (cards 27 to 52) should have
                // such pixels.
                red |= ((p >> 16) & 0xff) > ((p >> 8) & 0xff) + 60 && (p & 0xffffff) != (mark[0] & 0xffffff);
            }
            assertEquals("red rank of card " + card, run >= 2, red);
        }
    }
}
