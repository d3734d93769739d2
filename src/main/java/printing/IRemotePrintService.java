package printing;

import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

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

    void startPrintDefault() throws RemoteException;

    void startPrintWithType(String type) throws RemoteException;

    void setUseLastPrinter(boolean useLast) throws RemoteException;

    void setFeedMode(String mode) throws RemoteException;

    void print(String text) throws RemoteException;

    void printLine(String text) throws RemoteException;

    void printBIDI(int language, String text, String controlCode) throws RemoteException;

    void printBarcode(String text, String encoding, int width, int height) throws RemoteException;

    void printCommand(String command) throws RemoteException;

    void printImage(String image, int width, int height, String align, int quality) throws RemoteException;

    void printPDF(String file) throws RemoteException;

    void lineFeed(int lines) throws RemoteException;

    void finishJob() throws RemoteException;

    boolean isJobFinished() throws RemoteException;

    boolean isSpooling() throws RemoteException;

    String getMessages() throws RemoteException;

    void clear() throws RemoteException;

    /**
     * Gives the service behind a binder: the one registered under DESCRIPTOR in this process, or
     * null (no cross-process proxy: the print server app is not part of this build).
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
