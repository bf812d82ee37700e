/*
 * Runs the Casino War MIDlet. A background thread loads the saved balance and builds the main
 * menu, game canvas, help form and about form while it advances a loading gauge. It then shows a
 * timed splash screen that gives way to the menu. Menu commands switch screens, toggle sound or
 * start a new game, and the exit command copies the canvas balance into the static sum and writes
 * it to the "CWBalance" record store before quitting. The balance is kept as one three-byte
 * record, encoded by balanceBytes and decoded in loadBalance. currentDisplayable tracks which
 * screen startApp should restore after a pause.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class CasinoWar extends MIDlet implements CommandListener {

    static final boolean REAL_DEVICE = false;
    /**
     * When true, load and save progress and stack traces are printed to standard output; when
     * false, failures are swallowed silently.
     */
    static final boolean DEBUG = true;

    Display display;
    Displayable currentDisplayable;

    // The screen to return to when the back command of the help form is pressed.
    Displayable previousDisplayable;
    /**
     * Balance shared by loading and saving: loadBalance fills it before the canvas is initialised
     * from it, and the exit command refreshes it from the canvas just before saveBalance writes
     * it.
     */
    public static int sum;

    Form loadingForm;
    Form helpForm;
    Form aboutForm;
    Form resultForm;
    SplashCanvas splashCanvas;

    CasinoWarCanvas casinoWarCanvas;

    private Thread thread;

    /**
     * Loading progress with a maximum of 17; it is passed to the game canvas, and startApp sets it
     * to fixed steps 0, 1, 2, 15, 16 and 17 around each construction.
     */
    Gauge gauge;
    boolean firstTime;
    private Command solveCommand;
    Command exitCommand;
    Command backCommand;
    List mainList;
    List levelList;
    /**
     * Menu labels; commandAction matches on these strings, and the sound entry must stay at index
     * 3 because that index is rewritten to toggle between "Sound on" and "Sound off".
     */
    String mainStr[] = { "Continue", "New game", "Help",
            "Sound on", "About" };
    private byte level = 1;

    final String APP_VERSION = "version "
            + getAppProperty("MIDlet-Version");
    final String APP_NAME = "Casino War";
    final String APP_SPLASH = "/CasinoWarSplash.png";
    final String MAIN_STR = getAppProperty("MIDlet-Description");
    final String ABOUT_STR = APP_NAME + ", version 1.0.0\nCopyright 2003 Example Software, Ltd. All rights reserved. Developed by Sample Studio www.samplestudio.example\nSoftware is provided \"AS IS\" without warranty of any kind. In no event, shall we be liable for any claim, damages or other liability.";
    final String HELP_STR = "This game is played with four decks. The cards are ranked as in Pocker, except for Ace which always has the highest rank in the game. When a player does his wager, one card is given to the player and one card is given to the dealer. If the card the player receives is higher then he wins and gets the money. In case of a tie, the player shall have two options to choose from. One option is to surrender and forfeit half of the bet. The other option is going to a war. If the player chooses the war option then he doubles his bet. When choosing the war option, the dealer burns (throws out) three cards and gives new cards to the player and to the dealer. If the player's second card beats the dealer's second card (or equals to) then the player wins his original bet (even money). If the dealer's second card is bigger then the player loses a sum equals to his original bet plus the raise. In addition, the player can bet on a tie. This bet pays 10 to 1 if the first two cards are the same. Betting on a tie is done on the lower left part of the screen. For further assistance, please send us an email at CasinoWar@samplestudio.example.";

    /**
     * Routes every command: exit is checked first for any screen, then selections from the
     * implicit main list, then the back command of the help and about forms.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == exitCommand ) {
            // The canvas holds the live balance, so it is copied into the static sum that
            // saveBalance writes.
            sum = casinoWarCanvas.sum;
            saveBalance();
            exit();
        }
        if (d == mainList) {
            // Dispatches on the selected label rather than the index, so the sound entry works
            // under either of its two labels.
            if (mainList.getString(mainList.getSelectedIndex()).equals("New game")) {
                // A new game always restarts from a balance of 100, replacing the one loaded at
                // startup.
                casinoWarCanvas.init(100);
                currentDisplayable = casinoWarCanvas;
                display.setCurrent(currentDisplayable);
            } else if (mainList.getString(mainList.getSelectedIndex()).equals("Continue")) {
                currentDisplayable = casinoWarCanvas;
                display.setCurrent(currentDisplayable);
            } else if (mainList.getString(mainList.getSelectedIndex()).equals("Help")) {
                // Help returns to whatever previousDisplayable holds, so it is recorded here;
                // About always returns to the menu instead.
                previousDisplayable = mainList;
                currentDisplayable = helpForm;
                display.setCurrent(currentDisplayable);
            } else if (mainList.getString(mainList.getSelectedIndex()).equals("About")) {
                currentDisplayable = aboutForm;
                display.setCurrent(currentDisplayable);
            } else if (mainList.getString(mainList.getSelectedIndex()).equals("Sound on")) {
                // The label names the current state: choosing "Sound on" turns sound off and
                // relabels the entry, and the next branch reverses it.
                casinoWarCanvas.sound = false;
                mainList.set(3, "Sound off", null);
            } else if (mainList.getString(mainList.getSelectedIndex()).equals("Sound off")) {
                casinoWarCanvas.sound = true;
                mainList.set(3, "Sound on", null);
            }
        } else if (d == helpForm && c == backCommand) {
            currentDisplayable = previousDisplayable;
            display.setCurrent(currentDisplayable);
        }
        else if (d == aboutForm && c == backCommand) {
            currentDisplayable = mainList;
            display.setCurrent(currentDisplayable);
        }

    }

    public void startApp() {

        // display is null on the first start and again after destroyApp, so loading runs only
        // then; later calls after a pause just restore the remembered screen.
        if (display == null) {

            // Building the canvas and forms runs off the caller's thread, so startApp returns
            // while the loading form shows progress.
            thread = new Thread() {
                public void run() {
                    try {

                        // Initialize the display.
                        display = Display.getDisplay(CasinoWar.this);

                        // A progress gauge will be displayed to the user as the
                        // application loads.
                        // Get a form to display the progress gauge and messages.
                        loadingForm = new Form("Loading...");
                        currentDisplayable = loadingForm;
                        // Get a new gauge.
                        gauge = new Gauge("Please wait", false,
                                17, 0);
                        // Add the gauge to the form.
                        loadingForm.append(gauge);
                        // Set the progress gauge to 0.
                        gauge.setValue(0);

                        // Pop up the loading form as a loading message.
                        display.setCurrent(loadingForm);

                        // Load the saved balance from the record store.
                        loadBalance();

                        exitCommand = new Command("Exit", Command.EXIT, 2);
                        backCommand = new Command("Back", Command.BACK, 2);

                        firstTime = true;

                        gauge.setValue(1);

                        // Build the main menu.
                        mainList = new List(APP_NAME, List.IMPLICIT,mainStr, null);
                        mainList.addCommand(exitCommand);
                        mainList.setCommandListener(CasinoWar.this);
                        gauge.setValue(2);

                        casinoWarCanvas = new CasinoWarCanvas(CasinoWar.this,
                                gauge);
                        // Starts from the balance loadBalance just read, or 100 if the store had
                        // to be recreated; loadBalance must therefore run before this call.
                        casinoWarCanvas.init(sum);
                        gauge.setValue(15);

                        aboutForm = new Form("About");
                        aboutForm.append(ABOUT_STR);
                        aboutForm.addCommand(backCommand);
                        aboutForm.setCommandListener(CasinoWar.this);
                        gauge.setValue(16);

                        helpForm = new Form("Help");
                        helpForm.append(HELP_STR);
                        helpForm.addCommand(backCommand);
                        helpForm.setCommandListener(CasinoWar.this);
                        gauge.setValue(17);

                        // Set before the splash appears, so the splash's dismissal and a pause
                        // during the splash both lead to the menu.
                        currentDisplayable = mainList;

                        // The splash constructor puts itself on screen, replacing the loading
                        // form.
                        splashCanvas = new SplashCanvas(CasinoWar.this);
                    } catch (Exception e) {
                        // A failure during loading is printed only when DEBUG is set, and the app
                        // stays on whichever screen was current at that point.
                        if (DEBUG) {
                            e.printStackTrace();
                        }

                    }
                }
            };

            thread.start();

        } else {
            // Resumes on the screen remembered by pauseApp or set by the last navigation.
            display.setCurrent(currentDisplayable);
        }
    }

    public void pauseApp() {
        // Remember what is on screen so startApp can restore it.
        if (currentDisplayable != mainList) {
            // Captures the visible screen unless currentDisplayable already points at the menu;
            // for example, a pause while the splash is still up leaves the menu as the screen to
            // resume on.
            currentDisplayable = display.getCurrent();
        }
    }

    public void exit() {
        // destroyApp drops the references but does not save; the balance is written only by the
        // exit command before this call.
        destroyApp(true);
        notifyDestroyed();
    }

    public void destroyApp(boolean unconditional) {
        display = null;

        currentDisplayable = null;
        helpForm = null;
        aboutForm = null;
        mainList = null;
        loadingForm = null;
        gauge = null;
        exitCommand = null;

        backCommand = null;
        casinoWarCanvas = null;
        splashCanvas = null;
        thread = null;
    }

    /**
     * Splits the balance into base-100 groups, e.g. 12345 gives {1, 23, 45} and -12345 gives {-1,
     * -23, -45}. The top group is the quotient by 10000 cast to byte, so a positive value survives
     * only while that quotient stays within 127, i.e. up to 1,279,999.
     */
    static byte[] balanceBytes(int balance) {
        byte[] myByte = new byte[3];
        myByte[0] = (byte) (balance / 10000); // Store everything above the last 4 digits
        myByte[1] = (byte) ((balance % 10000) / 100); // Store the third and fourth last digits
        myByte[2] = (byte) (balance % 100); // Store only last 2 digits
        return myByte;
    }

    final void loadBalance() {
        if (DEBUG) {
            System.out.println("LoadBalance");
        }
        RecordStore rs = null;
        try {
            // Opening with createIfNecessary true yields an empty store on first run, so
            // getRecord(1) then throws InvalidRecordIDException, a RecordStoreException, and the
            // recovery branch below seeds the store.
            rs = RecordStore.openRecordStore("CWBalance", true);
            byte[] myByte = rs.getRecord(1);
            // Inverse of balanceBytes: {1, 23, 45} gives 1*10000 + 23*100 + 45 = 12345. A negative
            // balance also round-trips, since every group then keeps the sign of the whole.
            sum = myByte[0] * 10000 + myByte[1] * 100 + myByte[2];
        } catch (RecordStoreException ex) {
            // No usable balance stored: close the store so that it can be deleted, then recreate
            // it with the starting balance.
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (RecordStoreException ex1) {
            }
            // A failed delete is only logged, and the open below then proceeds on whatever store
            // remains.
            deleteBalanceStore();
            try {
                rs = RecordStore.openRecordStore("CWBalance", true);
                // On a freshly created store the first addRecord gets record ID 1, the ID that
                // getRecord and setRecord use.
                rs.addRecord(balanceBytes(100), 0, 3);
                // sum is set to 100 only once the record has been written; if this recovery also
                // fails, sum keeps its previous value.
                sum = 100;
            } catch (RecordStoreFullException ex1) {
            } catch (RecordStoreNotFoundException ex1) {
            } catch (RecordStoreNotOpenException ex1) {
            } catch (RecordStoreException ex1) {
            }
            if (DEBUG) {
                ex.printStackTrace();
            }
        } finally {
            try {
                // rs is still null here when openRecordStore itself threw.
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (RecordStoreException ex) {
            }
        }

    }

    private void deleteBalanceStore() {
        try {
            RecordStore.deleteRecordStore("CWBalance");
        } catch (RecordStoreException ex) {
            if (DEBUG) {
                ex.printStackTrace();
            }
        }
    }

    protected void saveBalance() {
        RecordStore rs = null;
        byte[] myByte = new byte[3];

        try {
            // Opened with createIfNecessary false, so this relies on loadBalance having created
            // the store and record 1; otherwise a RecordStoreException is logged and nothing is
            // saved.
            rs = RecordStore.openRecordStore("CWBalance", false);
            // Overwrites record 1 in place with the encoding of sum, keeping the store at one
            // record.
            rs.setRecord(1, balanceBytes(sum), 0, 3);
            if (DEBUG) {
                System.out.println("data was writen to RMS");
            }
        } catch (RecordStoreException ex) {
            if (DEBUG) {
                ex.printStackTrace();
            }
        } finally {
            try {
                // rs is null here if the open failed.
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (RecordStoreException ex) {
            }
        }
    }


    /**
     * Full-screen splash shown for four seconds from when it becomes visible, or until a key or
     * pointer press; either path hands the screen to the main menu.
     */
    static class SplashCanvas extends FullCanvas {
        private Timer timer;
        private Image splashImg;
        private final CasinoWar casinoWar;

        SplashCanvas(CasinoWar casinoWar) {
            this.casinoWar = casinoWar;
            timer = new Timer();
            try {
                splashImg = Image.createImage(casinoWar.APP_SPLASH);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Becomes current in its constructor, so showNotify, and with it the countdown, starts
            // only once the display actually shows it.
            casinoWar.display.setCurrent(this);
        }

        protected void showNotify() {
            // The delay counts from the moment the canvas is shown, not from its construction.
            timer.schedule(new CountDown(this), 4000);
        }

        protected void keyPressed(int keyCode) {
            dismiss();
        }

        protected void pointerPressed(int x, int y) {
            dismiss();
        }

        protected void paint(Graphics g) {
            g.drawImage(splashImg, 0, 0, Graphics.LEFT | Graphics.TOP);
        }

        private void dismiss() {
            // Cancelling discards the pending countdown, so an early key press leaves no second
            // dismissal queued; when run from CountDown it ends the timer thread after this task.
            timer.cancel();
            // Setting currentDisplayable as well makes pauseApp and startApp restore the menu
            // rather than the splash.
            casinoWar.currentDisplayable = casinoWar.mainList;
            casinoWar.display.setCurrent(casinoWar.currentDisplayable);
        }

        /**
         * Runs on the Timer's own thread and only calls dismiss on the splash it was built for.
         */
        private static class CountDown extends TimerTask {
            private final SplashCanvas splash;

            private CountDown(final SplashCanvas splash) {
                this.splash = splash;
            }

            public void run() {
                splash.dismiss();
            }
        }
    }
}
