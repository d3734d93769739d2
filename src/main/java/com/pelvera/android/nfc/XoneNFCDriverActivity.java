/*
 * Turns a tag dispatched by intent into one call of a reader or writer callback. handleTag reads
 * the pending fields from XoneNFCRuntime (type, write flag, keys, blocks, data, callback node),
 * picks a callback by the stored class name, clears the type and passes the tag on. onCreate
 * handles the launching intent and then finishes; onNewIntent handles later tags and keeps the
 * activity open.
 */
package com.pelvera.android.nfc;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelvera.android.nfc.runtimeobjects.XoneNFCRuntime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import activitysupport.AppContext;
import activitysupport.ScreenController;
import mifare.MifareKeys;
import readers.MifareClassicReadCallback;
import readers.MifareClassicWriteCallback;
import readers.MifareUltralightReadCallback;
import readers.MifareUltralightWriteCallback;
import readers.NdefReadCallback;
import readers.NdefWriteCallback;

/**
 * Receives the tag that the system dispatches by intent and carries out the operation that
 * XoneNFCRuntime stored in its preferences for it (the path used where reader mode is not), then
 * clears it and closes.
 */
public class XoneNFCDriverActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleTag(getIntent());
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleTag(intent);
    }

    private void handleTag(Intent intent) {
        // A null intent, or one without EXTRA_TAG, returns before anything is read or cleared.
        final Tag tag = intent == null ? null : intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        final String type = XoneNFCRuntime.getValue(this, XoneNFCRuntime.NFC_TYPE);
        if (tag == null || TextUtils.isEmpty(type)) {
            return;
        }

        final String node = XoneNFCRuntime.getValue(this, XoneNFCRuntime.CALLBACK_NODE_TAG);
        // Only the exact string "1" selects writing; any other value means a read.
        final boolean write = "1".equals(XoneNFCRuntime.getValue(this, XoneNFCRuntime.NFC_WRITE_CHECK));
        final String sKeys = XoneNFCRuntime.getValue(this, XoneNFCRuntime.MIFARE_KEYS);
        final MifareKeys keys = TextUtils.isEmpty(sKeys) ? null : new MifareKeys(sKeys);
        final String sBlocks = XoneNFCRuntime.getValue(this, XoneNFCRuntime.BLOCKS_TAG);
        // Blocks are a semicolon list, e.g. "4;5;6" gives ["4","5","6"]; an empty value gives an
        // empty list.
        final List<String> blocks = TextUtils.isEmpty(sBlocks) ? new ArrayList<>() : Arrays.asList(sBlocks.split(";"));
        final Object activity = ((AppContext) getApplicationContext()).getFragmentManager();
        // screen stays null unless the returned object is a ScreenController; only the write
        // callbacks receive it.
        final ScreenController screen = activity instanceof ScreenController ? (ScreenController) activity : null;

        final NfcAdapter.ReaderCallback callback;
        if (MifareClassic.class.getName().equals(type)) {
            // One data entry per block: with three blocks, entries 0, 1 and 2 are read, empty ones
            // included.
            callback = write
                    ? new MifareClassicWriteCallback(screen, node, blocks, storedData(blocks.size()), keys)
                    : new MifareClassicReadCallback(this, node, blocks, keys);
        } else if (MifareUltralight.class.getName().equals(type)) {
            // Ultralight writing takes data up to the first empty entry. Reading passes the first
            // block parsed as an int, or 0 without blocks. A non-numeric block throws
            // NumberFormatException before the type is cleared.
            callback = write
                    ? new MifareUltralightWriteCallback(screen, node, storedData(-1))
                    : new MifareUltralightReadCallback(this, node, blocks.isEmpty() ? 0 : Integer.parseInt(blocks.get(0)));
        } else if (Ndef.class.getName().equals(type)) {
            // Ndef is always read, and NdefMessage or NdefFormatable always written, whatever the
            // write flag says.
            callback = new NdefReadCallback(this, node);
        } else if (NdefMessage.class.getName().equals(type) || NdefFormatable.class.getName().equals(type)) {
            callback = new NdefWriteCallback(screen, node, XoneNFCRuntime.getValue(this, XoneNFCRuntime.DATA_TAG));
        } else {
            // An unknown type returns before the clear, so it stays stored.
            return;
        }

        // The stored operation runs once.
        XoneNFCRuntime.setValue(this, XoneNFCRuntime.NFC_TYPE, "");
        // The type is already cleared, so an exception thrown by the callback still consumes the
        // operation.
        callback.onTagDiscovered(tag);
    }

    /** The stored data entries: count of them, or up to the first empty one when count is -1. */
    private List<String> storedData(int count) {
        final List<String> data = new ArrayList<>();
        // A count of -1 loops until an empty entry, and a count of 0 returns an empty list. For
        // example, entries "a", "b", "" give ["a","b"] with -1 but ["a","b",""] with 3.
        for (int i = 0; count < 0 || i < count; i++) {
            final String value = XoneNFCRuntime.getValue(this, XoneNFCRuntime.DATA_TAG, i);
            if (count < 0 && TextUtils.isEmpty(value)) {
                break;
            }
            data.add(value);
        }
        return data;
    }
}
