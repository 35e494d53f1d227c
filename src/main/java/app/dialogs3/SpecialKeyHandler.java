/*
 * Watches key input for fixed nine-digit sequences that switch hidden settings, and forwards every
 * key either to the app's key dialog or to registered activity handlers. Keys arrive from a reader
 * thread that polls a communication port and maps received bytes to Android key codes; whole
 * strings arrive through feedCode. Each key first goes through matchDigitKey, which keeps the
 * partly matched sequence in pendingBuffer and matchIndex. When a sequence completes,
 * runSpecialCode changes a preference, a database entry or an authorization, and then plays a
 * confirmation sound.
 */
package app.dialogs3;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.view.KeyEvent;

import app.auth.AuthHandler;
import app.db.DatabaseException;
import app.report.ReportException;
import app.ui.AppContext;
import app.ui.PrefsStore;
import app.version.Version;

import comm.CommPort;

import datetime.CalendarDate;
import datetime.DateUtils;

import fiscal.text.StringUtils;

import io.printer.connection.AppLogger;

import java.util.ArrayList;
import java.util.logging.Level;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

public class SpecialKeyHandler {

    // Kody specjalne numeryczne
    private static final char[] unusedCode = {'1', '2', '4', '1', '5', '2', '3', '7', '2'};

    /**
     * Every sequence here has nine digits and a first digit that no other sequence shares, so the
     * first key of an entry selects at most one candidate in matchDigitKey. runSpecialCode tells
     * the sequences apart by array identity, not by content.
     */
    private static final char[] autoParagsCode = {'2', '5', '9', '8', '4', '5', '3', '2', '4'};

    private static final char[] robboCode = {'3', '9', '6', '7', '1', '4', '5', '5', '5'};

    private static final char[] notFiscalCode = {'4', '8', '6', '2', '1', '7', '9', '3', '5'};

    private static final char[] mplatformCode = {'5', '1', '9', '5', '5', '2', '1', '1', '0'};

    private static final char[] testModeCode = {'6', '1', '8', '3', '4', '9', '2', '7', '6'};

    private static final char[] gastroCode = {'7', '1', '3', '9', '4', '2', '6', '8', '5'};

    private static final char[] superUserCode = {'8', '9', '6', '2', '1', '4', '8', '5', '2'};

    // wszystkie zdefiniowane ciągi kodów specjalnych
    private static final char[][] allCodes = {unusedCode, autoParagsCode, robboCode, notFiscalCode, mplatformCode, testModeCode, gastroCode,
            superUserCode};

    /**
     * Handlers receive keys only while the app has no key dialog set.
     */
    private final ArrayList<ActivityKeyHandler> listeners = new ArrayList<>();
    /**
     * Sequence currently being matched, or null when no entry is in progress. matchIndex is the
     * position of the next digit expected in it.
     */
    private char[] pendingBuffer = null;
    private int matchIndex = 0;
    /**
     * Null when the handler was built without a port; stopKeyboard then does nothing.
     */
    private final KeyboardReaderThread keyboardThread;
    /**
     * Used by key dispatch and the reader thread; runSpecialCode logs through AppContext's logger
     * instead.
     */
    private AppLogger logger;

    public SpecialKeyHandler(CommPort device, String devAddr, AppLogger logger) {
        // The reader thread starts itself in its constructor, so creating this handler with a port
        // begins reading immediately.
        keyboardThread = (device != null) ? new KeyboardReaderThread(device, devAddr) : null;
        this.logger = logger;
    }

    /**
     * Wykonuje kod sekwencji specjalnej
     * @param keyCodes ciąg kodów specjalnych
     */
    private void runSpecialCode(char[] keyCodes) {
        final AppLogger logger = AppContext.getLogger();
        logger.log(Level.INFO, "### EXECUTE SPECIAL CODE ###");
        // 1) przełącza tryb testowy
        if(keyCodes == testModeCode) {
            // Branches compare array references, so only the static arrays passed in by
            // matchDigitKey or feedCode can match. The new test mode value is the negation of the
            // app's current flag and is persisted to the Basic/TestMode preference. A save failure
            // is only printed, and the remaining steps still run.
            boolean testMode = !TAppAndroPos.getInstance().isTestMode();
            String msg = String.format("### SWITCH TEST MODE %s ###", (testMode) ? "ON" : "OFF");
            logger.log(Level.INFO, msg);
                final PrefsStore prefs = AppContext.getInstance().getPrefs();
                try {
                    prefs.setBoolean("Basic", "TestMode", testMode);
                    prefs.save();
                }
                catch(ReportException ex) {
                    ex.printStackTrace();
                }
        }

        // 2) włącza autoparagony
        if(keyCodes == autoParagsCode) {
            String msg = String.format("### SWITCH AUTO PARAGS ON ###");
            logger.log(Level.INFO, msg);
            // This branch sets the application's paused flag to true and stores no preference.
            TAppAndroPos.getInstance().setPaused(true);
        }

        // 3) włącza widoczność mPlatform
        if(keyCodes == mplatformCode) {
            String msg = String.format("### SWITCH MPLATFORM VISIBILITY ON ###");
            logger.log(Level.INFO, msg);
            final PrefsStore prefs = AppContext.getInstance().getPrefs();
            try {
                // This only ever turns the flag on; entering the sequence again does not turn it
                // off.
                prefs.setBoolean("Basic", "MplatformVisible", true);
                prefs.save();
            }
            catch(ReportException ex) {
                ex.printStackTrace();
            }
        }

        // 4) włącza Robbo
        if(keyCodes == robboCode) {
            String msg = String.format("### ROBBO ON ###");
            logger.log(Level.INFO, msg);
            final PrefsStore prefs = AppContext.getInstance().getPrefs();
            try {
                // Like the mplatform branch, this only turns the RbActive flag on and persists it.
                prefs.setBoolean("Basic", "RbActive", true);
                prefs.save();
            }
            catch(ReportException ex) {
                ex.printStackTrace();
            }
        }

        // 5) przełącza tryb niefiskalny
        if(keyCodes == notFiscalCode) {
            // Toggles like test mode: the stored NotFiscal value is the opposite of what the app
            // currently reports.
            boolean notFiscal = !TAppAndroPos.getInstance().isNotFiscal();
            String msg = String.format("### SWITCH NOT FISCAL MODE %s ###", (notFiscal) ? "ON" : "OFF");
            logger.log(Level.INFO, msg);
            try {
                final PrefsStore prefs = AppContext.getInstance().getPrefs();
                prefs.setBoolean("Basic", "NotFiscal", notFiscal);
                prefs.save();
            }
            catch (ReportException ex) {
                ex.printStackTrace();
            }
        }

        // 6) zapisuje w bazie wartość włączającą widoczność gastro
        if(keyCodes == gastroCode) {
            String msg = String.format("### SWITCH GASTRO VISIBILITY ON ###");
            logger.log(Level.INFO, msg);
            try {
                // The stored value is the current time in compact form, a colon, then the app
                // version. Any exception, not only a database one, is printed and swallowed, so
                // the sound still plays.
                CalendarDate now = DateUtils.now();
                Version version = AppContext.getInstance().getVersion();
                TAppAndroPos.getInstance().getDatabase2().writeTriple("SerialShadow", " mPOSGastro", now.formatCompact() + ":" + version.format());
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // 7) przełącza tryb superużytkownika
        if(keyCodes == superUserCode) {
            AuthHandler printerConfig = TAppAndroPos.getInstance().getPrinterConfig();
            // The new authorization is the negation of printerConfig.isAvailable(), and the log
            // line reports that new value.
            boolean superUser = !printerConfig.isAvailable();
            String msg = String.format("### SWITCH SUPERUSER MODE %s ###", (!superUser) ? "OFF" : "ON");
            logger.log(Level.INFO, msg);
            printerConfig.setAuthorized(superUser);
        }

        // dodanie dźwięku potwierdzającego wykonane operacje
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The confirmation sound plays on a separate thread after every completed
                // sequence, whichever branch ran. The player releases itself once playback
                // completes.
                Context context = AppContext.getContext();
                final MediaPlayer player = MediaPlayer.create(context, R.raw.alert01);
                player.start();
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        player.release();
                    }
                });
            }
        }).start();
    }

    /**
     * Dopasowuje klawisz cyfry do sekwencji kodów specjalnych
     * @param nr kod klawisza
     */
    private void matchDigitKey(int nr) {
        // zmiana klawisza na char
        int ki = -1;
        // Non-digit key codes leave ki at -1, which never equals a digit char. Such keys cannot
        // start a sequence, and they cancel one in progress.
        switch(nr) {
            case KeyEvent.KEYCODE_0: ki = '0'; break;
            case KeyEvent.KEYCODE_1: ki = '1'; break;
            case KeyEvent.KEYCODE_2: ki = '2'; break;
            case KeyEvent.KEYCODE_3: ki = '3'; break;
            case KeyEvent.KEYCODE_4: ki = '4'; break;
            case KeyEvent.KEYCODE_5: ki = '5'; break;
            case KeyEvent.KEYCODE_6: ki = '6'; break;
            case KeyEvent.KEYCODE_7: ki = '7'; break;
            case KeyEvent.KEYCODE_8: ki = '8'; break;
            case KeyEvent.KEYCODE_9: ki = '9'; break;
        }
        // With nothing pending, a key equal to a sequence's first digit starts that sequence, and
        // the second digit is expected next. A digit that starts no sequence is ignored.
        if(pendingBuffer == null) {
            if(ki == unusedCode[0]) {
                pendingBuffer = unusedCode;
                matchIndex = 1;
            }
            if(ki == testModeCode[0]) {
                pendingBuffer = testModeCode;
                matchIndex = 1;
            }
            if(ki == autoParagsCode[0]) {
                pendingBuffer = autoParagsCode;
                matchIndex = 1;
            }
            if(ki == mplatformCode[0]) {
                pendingBuffer = mplatformCode;
                matchIndex = 1;
            }
            if(ki == robboCode[0]) {
                pendingBuffer = robboCode;
                matchIndex = 1;
            }
            if(ki == notFiscalCode[0]) {
                pendingBuffer = notFiscalCode;
                matchIndex = 1;
            }
            if(ki == gastroCode[0]) {
                pendingBuffer = gastroCode;
                matchIndex = 1;
            }
            if(ki == superUserCode[0]) {
                pendingBuffer = superUserCode;
                matchIndex = 1;
            }
        }
        else if(pendingBuffer[matchIndex] == ki) {
            // A correct digit advances the position; after the ninth correct key, matchIndex
            // reaches 9, the array length, and the sequence runs. A wrong digit drops the pending
            // sequence without using that key to start a new one, so the entry must begin again
            // from its first digit.
            matchIndex++;
            if(matchIndex >= pendingBuffer.length) {
                // pendingBuffer is cleared before the code runs, so a failure inside
                // runSpecialCode leaves no stale match. Any Throwable it raises is logged instead
                // of reaching the key reader.
                final char[] completedCode = pendingBuffer;
                pendingBuffer = null;
                try {
                    runSpecialCode(completedCode);
                } catch(Throwable t) {
                    AppContext.getLogger().logWithCause(Level.SEVERE, "Błąd wywołania funkcji liczbowej", t);
                }
            }
        }
        else
            pendingBuffer = null;
    }

    /**
     * Sprawdza kody specjalne i przekazuje klawisz do listenera ustawień
     * lub do zarejestrowanych handlerów
     * @param keyCode kod klawisza
     * @param event dodatkowe dane zdarzenia
     */
    private void dispatchKey(final int keyCode, final KeyEvent event) {
        // Matching runs before forwarding, so sequences are recognised whatever screen is active.
        // Their digits are still delivered as ordinary keys.
        matchDigitKey(keyCode);
        // While the app has a key dialog, that dialog alone receives the key and the registered
        // handlers get nothing.
        if (TAppAndroPos.getInstance().getKeyDialog() != null) {
            TAppAndroPos.getInstance().getKeyDialog().dispatchKey(keyCode, event);
        } else {
            // przekazanie klawisza do zarejestrowanych handlerów
            for (final ActivityKeyHandler handler : listeners) {
                // Handlers tied to an activity are called on its UI thread; others are called
                // directly on the calling thread, which for hardware keys is the reader thread.
                // Each handler's exceptions are logged, so one failing handler does not keep the
                // key from the rest.
                Activity activity = handler.getActivity2();
                if (activity != null) {
                    // wyślij przez wątek UI
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                handler.dispatchKey(keyCode, event);
                            } catch (Throwable ex) {
                                logger.logWithCause(Level.SEVERE, "Błąd podczas przetwarzania klawisza " + KeyEvent.keyCodeToString(keyCode), ex);
                            }
                        }
                    });
                } else {
                    try {
                        // jeśli nie ma activity, wywołaj bezpośrednio
                        handler.dispatchKey(keyCode, event);
                    } catch (Throwable ex) {
                        logger.logWithCause(Level.SEVERE, "Błąd podczas przetwarzania klawisza " + KeyEvent.keyCodeToString(keyCode), ex);
                    }
                }
            }
        }
    }

    /**
     * Wykonuje kod specjalny, jeśli podany ciąg jest jednym z nich
     * @param code ciąg 9 cyfr
     */
    public void feedCode(String code) {
        // Strings that are not exactly nine characters are ignored, which also keeps the index
        // loop below inside chc. The first sequence whose characters all match runs, and a string
        // that matches none does nothing.
        if(code.length() != 9)
            return;
        char[] chc = code.toCharArray();
        for(char[] ch : allCodes) {
            boolean passed = true;
            for(int i = 0; i < ch.length; ++i) {
                if(ch[i] != chc[i]) {
                    passed = false;
                    break;
                }
            }
            if(passed) {
                runSpecialCode(ch);
                break;
            }
        }
    }

    public void stopKeyboard() {
        if (keyboardThread != null)
            keyboardThread.shutdown();
    }

    /**
     * Wątek odczytu klawiatury TK-17
     */
    private class KeyboardReaderThread extends Thread {

        private CommPort device;
        private String deviceAddress;
        private boolean running;
        private boolean shiftPending;

        /**
         * The thread starts at the end of construction, after all its fields are set.
         */
        public KeyboardReaderThread(CommPort device, String deviceAddres) {
            super();
            running = true;
            shiftPending = false;
            this.device = device;
            this.deviceAddress = deviceAddres;
            start();
        }
        public void shutdown() {
            // Clearing running lets run() stop at its next loop check, or return when its next
            // exception arrives; the port is closed and dropped.
            this.running = false;
            if (device!=null) device.close();
            device = null;
        }

        @Override
        public void run() {
            setName("TK17KeyboardThread");
            int keyCode;

            while(running){
                try {
                    // A port that is not active is reopened from deviceAddress on each pass. While
                    // running, any exception in the loop, including a failed open, leads to a 500
                    // ms pause and a retry; after shutdown, it ends the thread.
                    if (device == null || !device.isActive()) {
                        device.openByConfig(deviceAddress);
                    }
                    byte rcv = device.get();
                    // A zero byte carries no key and is skipped.
                    if (rcv == 0) continue;
                    keyCode = -1;
                    switch(rcv) {
                        //=================================
                        // SHIFTED chars:
                        //=================================
                        case (byte) 0x2f:
                            // Bytes in this group produce a key only when the function key came
                            // just before, and they consume that pending shift. Without it, they
                            // yield -1 and are dropped.
                            if (shiftPending) {
                                shiftPending = false;
                                keyCode = KeyEvent.KEYCODE_F10;
                            }
                            break;
                        case (byte) 0x33:
                            if (shiftPending) {
                                shiftPending = false;
                                keyCode = KeyEvent.KEYCODE_F11;
                            }
                            break;
                        case (byte) 0x3f:
                            if (shiftPending) {
                                shiftPending = false;
                                keyCode = KeyEvent.KEYCODE_F1;
                            }
                            break;
                        case (byte) 0x43:
                            if (shiftPending) {
                                shiftPending = false;
                                keyCode = KeyEvent.KEYCODE_F2;
                            }
                            break;
                        case (byte) 0x47:
                            if (shiftPending) {
                                shiftPending = false;
                                keyCode = KeyEvent.KEYCODE_F3;
                            }
                            break;
                        case (byte) 0x4b:
                            if (shiftPending) {
                                shiftPending = false;
                                keyCode = KeyEvent.KEYCODE_BUTTON_1;
                            }
                            break;
                        case (byte) 0x4f:
                            if (shiftPending) {
                                shiftPending = false;
                                keyCode = KeyEvent.KEYCODE_F4;
                            }
                            break;
                        case (byte) 0x53:
                            if (shiftPending) {
                                shiftPending = false;
                                keyCode = KeyEvent.KEYCODE_F5;
                            }
                            break;
                        case (byte) 0x57:
                            if (shiftPending) {
                                shiftPending = false;
                                keyCode = KeyEvent.KEYCODE_F6;
                            }
                            break;
                        case (byte) 0x5b:
                            if (shiftPending) {
                                shiftPending = false;
                                keyCode = KeyEvent.KEYCODE_BUTTON_2;
                            }
                            break;
                        case (byte) 0x5f:
                            if (shiftPending) {
                                shiftPending = false;
                                keyCode = KeyEvent.KEYCODE_F7;
                            }
                            break;
                        case (byte) 0x63:
                            if (shiftPending) {
                                shiftPending = false;
                                keyCode = KeyEvent.KEYCODE_F8;
                            }
                            break;
                        case (byte) 0x67:
                            if (shiftPending) {
                                shiftPending = false;
                                keyCode = KeyEvent.KEYCODE_F9;
                            }
                            break;
                        case (byte) 0x6b:
                            if (shiftPending) {
                                shiftPending = false;
                                keyCode = KeyEvent.KEYCODE_BUTTON_3;
                            }
                            break;
                        case (byte) 0x6f:
                            if (shiftPending) {
                                shiftPending = false;
                                keyCode = KeyEvent.KEYCODE_BUTTON_4;
                            }
                            break;
                        //=================================
                        // raw keycodes from device
                        //=================================
                        case (byte) 0x81:
                            // Every plain byte clears any pending shift before mapping to a key
                            // code, so a function key affects only the very next byte.
                            shiftPending = false;
                            keyCode = KeyEvent.KEYCODE_F1;
                            break;
                        case (byte) 0x01:
                            shiftPending = false;
                            keyCode = KeyEvent.KEYCODE_0;
                            break;
                        case (byte) 0x02:
                            shiftPending = false;
                            keyCode = KeyEvent.KEYCODE_COMMA;
                            break;
                        case (byte) 0x03:
                            shiftPending = false;
                            keyCode = KeyEvent.KEYCODE_MENU;
                            break;
                        case (byte) 0x04:
                            shiftPending = false;
                            keyCode = KeyEvent.KEYCODE_ENTER;
                            break;
                        case (byte) 0x05:
                            shiftPending = false;
                            keyCode = KeyEvent.KEYCODE_1;
                            break;
                        case (byte) 0x06:
                            shiftPending = false;
                            keyCode = KeyEvent.KEYCODE_2;
                            break;
                        case (byte) 0x07:
                            shiftPending = false;
                            keyCode = KeyEvent.KEYCODE_3;
                            break;
                        case (byte) 0x08:
                            shiftPending = false;
                            keyCode = KeyEvent.KEYCODE_SPACE;
                            break;
                        case (byte) 0x09:
                            shiftPending = false;
                            keyCode = KeyEvent.KEYCODE_4;
                            break;
                        case (byte) 0x0a:
                            shiftPending = false;
                            keyCode = KeyEvent.KEYCODE_5;
                            break;
                        case (byte) 0x0b:
                            shiftPending = false;
                            keyCode = KeyEvent.KEYCODE_6;
                            break;
                        case (byte) 0x0c:
                            shiftPending = false;
                            keyCode = KeyEvent.KEYCODE_PAGE_DOWN;
                            break;
                        case (byte) 0x0d:
                            shiftPending = false;
                            keyCode = KeyEvent.KEYCODE_7;
                            break;
                        case (byte) 0x0e:
                            shiftPending = false;
                            keyCode = KeyEvent.KEYCODE_8;
                            break;
                        case (byte) 0x0f:
                            shiftPending = false;
                            keyCode = KeyEvent.KEYCODE_9;
                            break;
                        case (byte) 0x10:
                            shiftPending = false;
                            keyCode = KeyEvent.KEYCODE_PAGE_UP;
                            break;
                        case (byte) 0x11:
                            shiftPending = false;
                            keyCode = KeyEvent.KEYCODE_CLEAR;
                            break;
                        case (byte) 0x12:
                            shiftPending = false;
                            keyCode = KeyEvent.KEYCODE_TAB;
                            break;
                        case (byte) 0x13:
                            // klawisz funkcyjny - następny klawisz jest odczytywany jako przesunięty
                            shiftPending = true;
                            // The function key is itself dispatched as KEYCODE_FUNCTION while it
                            // arms the shift for the next byte.
                            keyCode = KeyEvent.KEYCODE_FUNCTION;
                            break;
                        case (byte) 0x14:
                            shiftPending = false;
                            keyCode = KeyEvent.KEYCODE_ESCAPE;
                            break;
                        default:
                            // Unknown bytes dispatch nothing and leave shiftPending as it was.
                            keyCode = -1;
                    }
                    if (keyCode!=-1) {
                        logger.log(Level.FINEST, "Wciśnięto klawisz: " + KeyEvent.keyCodeToString(keyCode));
                        // Keys from the device have no KeyEvent, so handlers and the key dialog
                        // receive null for the event.
                        dispatchKey(keyCode, null);
                    }
                } catch (Exception e) {
                    if (running)
                        StringUtils.sleep(500);
                    else return;
                }
            }
        }
    }

    public void addListener(ActivityKeyHandler handler) {
        // A handler already in the list is not added twice, so each key reaches it once.
        if(!listeners.contains(handler))
            listeners.add(handler);
    }

    public void clearListeners() {
        listeners.clear();
    }

    public void removeListener(ActivityKeyHandler listener) {
        listeners.remove(listener);
    }

    public void setLogger(AppLogger logger) {
        // Replaces the logger used by key dispatch and the reader thread, but not the one
        // runSpecialCode uses.
        this.logger = logger;
    }
}
