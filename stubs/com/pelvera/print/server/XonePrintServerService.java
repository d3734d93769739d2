// Stand-in for the print server app (package com.pelvera.print.server, another program), whose
// service the framework binds to print: its binder answers printing.IRemotePrintService in this
// process. No printer is driven. A job keeps what it is given (text, lines, barcodes, images, PDF
// files, commands and feeds, one entry each, in order); finishing it ends the job unless something
// could not be printed (a missing image or PDF file, or anything sent with no job started), which
// getMessages reports until clear drops it with the job.
package com.pelvera.print.server;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import printing.IRemotePrintService;

public class XonePrintServerService extends Service {
    private final PrintJob printer = new PrintJob();

    @Override
    public IBinder onBind(Intent intent) {
        return printer;
    }

    public static final class PrintJob extends Binder implements IRemotePrintService {
        /** The entries of the current job. */
        public final List<String> entries = new ArrayList<>();
        private final StringBuilder messages = new StringBuilder();
        private boolean started;
        private boolean finished;

        PrintJob() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public void ping() {
        }

        @Override
        public synchronized void startPrintDefault() {
            entries.clear();
            started = true;
            finished = false;
        }

        /** There is one printer here, whatever its type. */
        @Override
        public void startPrintWithType(String type) {
            startPrintDefault();
        }

        @Override
        public void setUseLastPrinter(boolean useLast) {
        }

        @Override
        public void setFeedMode(String mode) {
            add("feedmode " + mode);
        }

        @Override
        public void print(String text) {
            add("text " + text);
        }

        @Override
        public void printLine(String text) {
            add("line " + text);
        }

        @Override
        public void printBIDI(int language, String text, String controlCode) {
            add("bidi " + language + " " + controlCode + " " + text);
        }

        @Override
        public void printBarcode(String text, String encoding, int width, int height) {
            add("barcode " + encoding + " " + width + "x" + height + " " + text);
        }

        @Override
        public void printCommand(String command) {
            add("command " + command);
        }

        @Override
        public void printImage(String image, int width, int height, String align, int quality) {
            addFile("image", image, " " + width + "x" + height + " " + align + " " + quality);
        }

        @Override
        public void printPDF(String file) {
            addFile("pdf", file, "");
        }

        @Override
        public void lineFeed(int lines) {
            add("feed " + lines);
        }

        @Override
        public synchronized void finishJob() {
            if (!started)
                messages.append("No print job started\n");
            started = false;
            finished = messages.length() == 0;
        }

        @Override
        public synchronized boolean isJobFinished() {
            return finished;
        }

        @Override
        public boolean isSpooling() {
            return false;
        }

        @Override
        public synchronized String getMessages() {
            return messages.toString();
        }

        @Override
        public synchronized void clear() {
            messages.setLength(0);
            entries.clear();
            started = false;
        }

        private void addFile(String kind, String path, String details) {
            if (path == null || !new File(path).isFile())
                add(kind, kind + " not found: " + path);
            else
                add(kind + " " + path + details);
        }

        private void add(String entry) {
            add(entry, null);
        }

        private synchronized void add(String entry, String failure) {
            if (!started)
                failure = "No print job started: " + entry;
            if (failure != null)
                messages.append(failure).append('\n');
            else
                entries.add(entry);
        }
    }
}
