package printing;

import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.IInterface;

/**
 * The print server app's service (package com.pelvera.print.server), as the framework binds to
 * it: a print job is started, filled with text, barcodes, images or raw commands, finished, and
 * polled until the spooler is done.
 */
public interface IRemotePrintService extends IInterface {
    String DESCRIPTOR = "printing.IRemotePrintService";

    /**
     * Fails with DeadObjectException once the server process is gone.
     */
    void ping() throws DeadObjectException;

    void startPrintDefault();

    void startPrintWithType(String type);

    void setUseLastPrinter(boolean useLast);

    void setFeedMode(String mode);

    void print(String text);

    void printLine(String text);

    void printBIDI(int language, String text, String controlCode);

    void printBarcode(String text, String encoding, int width, int height);

    void printCommand(String command);

    void printImage(String image, int width, int height, String align, int quality);

    void printPDF(String file);

    void lineFeed(int lines);

    void finishJob();

    boolean isJobFinished();

    boolean isSpooling();

    String getMessages();

    void clear();

    /**
     * Gives the service behind a binder: the one registered under DESCRIPTOR in this process, or
     * null (no cross-process proxy: the print server app's stand-in in stubs/ answers in this
     * process).
     */
    final class IRemotePrintServiceStub {
        private IRemotePrintServiceStub() {
        }

        public static IRemotePrintService asInterface(final IBinder binder) {
            if (binder == null) {
                return null;
            }
            final IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IRemotePrintService ? (IRemotePrintService) local : null;
        }
    }
}
