// Stand-in for the device that the vendor printer SDK binds to: thermal printer, customer LCD/VFD
// and cash drawer. What it prints goes onto a paper log (also written to stdout, "[paper] ...")
// that a person or a test can read. Not part of the vendor SDK.
package com.sunmi.peripheral.printer;

import android.graphics.Bitmap;
import android.os.RemoteException;

import java.nio.charset.StandardCharsets;

/**
 * One shared instance serves every binding, and each public method is synchronized, so whole
 * commands from several threads never interleave. Printing commands pass through out(), which
 * first throws the failure armed by failNextCommand and clears it, so only one command fails. It
 * then appends to the open buffer, or straight to paper when enterPrinterBuffer has opened none.
 * exitPrinterBufferWithCallback discards the buffer and moves it to paper only on commit. Commands
 * that succeed report onRunResult(true), while LCD methods switched off by setLcdMethods throw
 * RemoteException. Tests call reset() to start again from a fresh device.
 */
public final class StandInPrinterDevice implements SunmiPrinterService {

    /** updatePrinterState's answer while nothing is wrong. */
    public static final int STATE_NORMAL = 1;

    private static final StandInPrinterDevice DEVICE = new StandInPrinterDevice();

    private final StringBuilder paper = new StringBuilder();
    private StringBuilder buffer;
    private int state = STATE_NORMAL;
    private String nextFailure;
    private boolean lcdSingleSupported = true;
    private boolean lcdDoubleSupported = true;
    private String lcdText = "";
    private int drawerOpenings;

    private StandInPrinterDevice() {
    }

    public static StandInPrinterDevice get() {
        return DEVICE;
    }

    /** Everything that has come out of the printer so far. */
    public synchronized String paperLog() {
        return paper.toString();
    }

    public synchronized String lcdText() {
        return lcdText;
    }

    public synchronized int drawerOpenings() {
        return drawerOpenings;
    }

    /** Sets what updatePrinterState answers, as a jammed or empty printer would. */
    public synchronized void setState(int state) {
        this.state = state;
    }

    /** The next printing command fails with this reason, as a failing print head would. */
    public synchronized void failNextCommand(String reason) {
        this.nextFailure = reason;
    }

    /** Models displays that lack the one-line or the two-line LCD method. */
    public synchronized void setLcdMethods(boolean single, boolean twoLine) {
        this.lcdSingleSupported = single;
        this.lcdDoubleSupported = twoLine;
    }

    /** Back to a fresh device: clean paper, normal state, full LCD, drawer never opened. */
    public synchronized void reset() {
        paper.setLength(0);
        buffer = null;
        state = STATE_NORMAL;
        nextFailure = null;
        lcdSingleSupported = true;
        lcdDoubleSupported = true;
        lcdText = "";
        drawerOpenings = 0;
    }

    @Override
    public synchronized void printerInit(InnerResultCallback callback) {
        done(callback);
    }

    @Override
    public synchronized int updatePrinterState() {
        return state;
    }

    @Override
    public synchronized void enterPrinterBuffer(boolean clean) {
        if (buffer == null || clean) {
            buffer = new StringBuilder();
        }
    }

    @Override
    public synchronized void exitPrinterBufferWithCallback(boolean commit, InnerResultCallback callback) {
        String job = buffer == null ? "" : buffer.toString();
        buffer = null;
        if (commit) {
            feed(job);
        }
        done(callback);
    }

    @Override
    public synchronized void printText(String text, InnerResultCallback callback) throws RemoteException {
        out(text == null ? "" : text);
        done(callback);
    }

    @Override
    public synchronized void sendRAWData(byte[] data, InnerResultCallback callback) throws RemoteException {
        StringBuilder readable = new StringBuilder();
        for (byte b : data == null ? new byte[0] : data) {
            int c = b & 0xFF;
            if (c == '\n' || (c >= 0x20 && c < 0x7F)) {
                readable.append((char) c);
            } else if (c >= 0x80) {
                readable.append(new String(new byte[]{b}, StandardCharsets.ISO_8859_1));
            } else {
                readable.append(String.format("<%02X>", c));
            }
        }
        out(readable.toString());
        done(callback);
    }

    @Override
    public synchronized void printBitmap(Bitmap bitmap, InnerResultCallback callback) throws RemoteException {
        out("[bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight() + "]\n");
        done(callback);
    }

    @Override
    public synchronized void lineWrap(int lines, InnerResultCallback callback) throws RemoteException {
        out("\n".repeat(Math.max(0, lines)));
        done(callback);
    }

    @Override
    public synchronized void cutPaper(InnerResultCallback callback) throws RemoteException {
        out("---------------- cut ----------------\n");
        done(callback);
    }

    @Override
    public synchronized void openDrawer(InnerResultCallback callback) throws RemoteException {
        failIfAsked();
        drawerOpenings++;
        System.out.println("[drawer] opened (" + drawerOpenings + ")");
        done(callback);
    }

    /** 1 once the drawer has been opened (nobody closes it here), 0 before. */
    @Override
    public synchronized int getDrawerStatus() {
        return drawerOpenings > 0 ? 1 : 0;
    }

    @Override
    public synchronized void sendLCDString(String text, InnerLcdCallback callback) throws RemoteException {
        showOnLcd(lcdSingleSupported, text, callback);
    }

    @Override
    public synchronized void sendLCDDoubleString(String topText, String bottomText, InnerLcdCallback callback)
            throws RemoteException {
        showOnLcd(lcdDoubleSupported, topText + "\n" + bottomText, callback);
    }

    private void showOnLcd(boolean supported, String text, InnerLcdCallback callback) throws RemoteException {
        if (!supported) {
            throw new RemoteException("This device does not support this method");
        }
        lcdText = text;
        System.out.println("[lcd] " + text.replace("\n", " | "));
        if (callback != null) {
            callback.onRunResult(true);
        }
    }

    private void out(String text) throws RemoteException {
        failIfAsked();
        if (buffer != null) {
            buffer.append(text);
        } else {
            feed(text);
        }
    }

    private void feed(String text) {
        if (text.isEmpty()) {
            return;
        }
        paper.append(text);
        String shown = text.endsWith("\n") ? text.substring(0, text.length() - 1) : text;
        for (String line : shown.split("\n", -1)) {
            System.out.println("[paper] " + line);
        }
    }

    private void failIfAsked() throws RemoteException {
        if (nextFailure != null) {
            String reason = nextFailure;
            nextFailure = null;
            throw new RemoteException(reason);
        }
    }

    private static void done(InnerResultCallback callback) {
        if (callback != null) {
            callback.onRunResult(true);
        }
    }
}
