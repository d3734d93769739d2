/*
 * Shows a message box whose title, text, buttons and optional input field are set for each call,
 * then reports the pressed button to the global user interface. The constructor picks a watch or
 * standard layout and binds the views once. showMessage configures them from a numeric style,
 * marks the app to skip updates, and plays the configured sound on a separate thread. onClick
 * sends the input text and the button's numeric tag to XoneGlobalUI, clears the skip flag and
 * dismisses.
 */
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvera.android.framework.ResIds;
import com.pelvera.android.framework.ResLayouts;
import com.pelvera.android.framework.ResStrings;
import com.pelvera.android.framework.XoneGlobalUI;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;

import sound.SoundBuilder;
import sound.SoundManager2;

@SuppressWarnings({"unused", "WeakerAccess"})
public final class MessageBoxDialog extends Dialog implements View.OnClickListener {
    public final TextView titleView, messageView;
    public final Button positiveButton, negativeButton, neutralButton;
    public final EditText inputField;
    public boolean inputMode;

    public MessageBoxDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);

        Window window = getWindow();
        // The window is used below, so a missing window fails construction with a
        // NullPointerException.
        if (window == null) {
            throw new NullPointerException("Cannot obtain MessageBoxDialog window!");
        }

        // Watch devices get a tablet or regular watch layout that fills the screen; other devices
        // get a box sized to its content; both are centred.
        if (Utils.hasWatchFeature(getContext())) {
            if (Utils.isTabletResource(getContext()))
                setContentView(ResLayouts.messagebox_watch_tablet);
            else
                setContentView(ResLayouts.messagebox_watch);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            setContentView(ResLayouts.messagebox);
            window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        window.setGravity(Gravity.CENTER);

        titleView = findViewById(ResIds.messagebox_title);
        messageView = findViewById(ResIds.messagebox_message);

        // make sure that title and message are scrollable
        if (titleView != null) {
            titleView.setMaxLines(5);
            titleView.setMovementMethod(new ScrollingMovementMethod());
        }
        if (messageView != null) {
            messageView.setMaxLines(15);
            messageView.setMovementMethod(new ScrollingMovementMethod());
        }
        inputField = findViewById(ResIds.messagebox_input);

        // The buttons container and all three buttons must exist in each layout; only the title,
        // message and input field may be absent.
        LinearLayout buttonsView = findViewById(ResIds.messagebox_buttons);
        positiveButton = buttonsView.findViewById(ResIds.messagebox_positive);
        negativeButton = buttonsView.findViewById(ResIds.messagebox_negative);
        neutralButton = buttonsView.findViewById(ResIds.messagebox_neutral);

        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);
        neutralButton.setOnClickListener(this);
    }

    public static void hideButton(Button button) {
        if (button != null && button.getVisibility() != View.GONE) {
            button.setVisibility(View.GONE);
        }
    }

    public static void sendRequest(final SoundBuilder builder) {
        try {
            SoundManager2 soundInstance = SoundManager2.getSecondaryInstance();
            soundInstance.configure(builder);
            soundInstance.playFirst();
            soundInstance.vibrate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showButton(Button button) {
        if (button != null && button.getVisibility() != View.VISIBLE)
            button.setVisibility(View.VISIBLE);
    }

    // Visibility is only set when it differs from VISIBLE, the same rule showButton applies to a
    // single button.
    public static void showButtons(Button... buttons) {
        for (final Button btn : buttons) {
            if (btn != null && btn.getVisibility() != View.VISIBLE)
                btn.setVisibility(View.VISIBLE);
        }
    }

    public final void adjustButtonMargins() {
        // Visible negative and neutral buttons get a 16-pixel left margin; the positive button's
        // margin is never changed.
        if (negativeButton.getVisibility() == View.VISIBLE) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) negativeButton.getLayoutParams();
            if (layoutParams != null)
                layoutParams.leftMargin = 16;
        }

        if (neutralButton.getVisibility() == View.VISIBLE) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) neutralButton.getLayoutParams();
            if (layoutParams != null)
                layoutParams.leftMargin = 16;
        }
    }

    public void showMessage(int style, final SoundBuilder builder, CharSequence title, CharSequence message) {
        // The skip flag stays set until onClick clears it after a button press.
        xoneApp.getInstance().setSkipUpdate(true);

        // style 10 asks the user for a text input
        inputMode = (style == 10);

        if (titleView != null) {
            // Scrolling back to the top keeps a reused dialog from opening at the scroll offset of
            // its previous text.
            titleView.scrollTo(0, 0);
            titleView.setText(title);
        }
        if (messageView != null) {
            messageView.scrollTo(0, 0);
            messageView.setText(message);
        }

        if (!inputMode) {
            if (inputField != null)
                inputField.setVisibility(View.GONE);
            // Traced outcomes: style 0 shows OK (tag 1) only; style 1 shows OK and Cancel (tag 2);
            // style 3 shows Yes (6), No (7) and Cancel; style 4 shows Yes and No without Cancel.
            if (style == 0 || style == 1) {
                positiveButton.setText(ResStrings.ok);
                positiveButton.setTag("1");
                hideButton(negativeButton);
                showButton(positiveButton);

                if (style == 1)
                    showButton(neutralButton);
                else
                    hideButton(neutralButton);
            }

            if (style == 3 || style == 4) {
                showButtons(positiveButton, negativeButton);

                positiveButton.setText(ResStrings.yes);
                positiveButton.setTag("6");

                negativeButton.setText(ResStrings.no);
                negativeButton.setTag("7");
            }

            // Style 5 configures only the Cancel button here; the other two keep the visibility
            // and text they already had.
            if (style == 1 || style == 5 || style == 3) {
                showButton(neutralButton);
                neutralButton.setText(ResStrings.cancel);
                neutralButton.setTag("2");
            } else {
                hideButton(neutralButton);
            }
        } else {
            // Input mode, style 10, shows OK (tag 1) and Cancel (tag 2) with the text field, and
            // hides the No button.
            showButtons(positiveButton, neutralButton);
            hideButton(negativeButton);
            positiveButton.setText(ResStrings.ok);
            positiveButton.setTag("1");

            neutralButton.setText(ResStrings.cancel);
            neutralButton.setTag("2");

            if (inputField != null) {
                inputField.setVisibility(View.VISIBLE);
            }
        }

        // Margins are adjusted after visibility is settled, since only visible buttons are
        // changed.
        adjustButtonMargins();

        // Sound setup, playback and vibration run off the calling thread; any exception there is
        // printed and does not affect the dialog.
        new Thread(() -> sendRequest(builder)).start();
    }

    @Override
    public void onClick(View view) {
        xoneApp appInstance = xoneApp.getInstance();
        IXoneApp appData = xoneApp.getAppData();
        // Without app data the click is ignored: the dialog stays open and the skip flag stays
        // set.
        if (appData == null) return;
        try {
            XoneGlobalUI ui = (XoneGlobalUI) appData.getUserInterface();
            if (inputMode) {
                // In input mode the text is sent before the button code, for both OK and Cancel.
                CharSequence inputText = Utils.getTextOf(findViewById(ResIds.messagebox_input));
                ui.setMessageBoxText(inputText);
            }
            // The tag is parsed as an int, for example "6" for Yes. A missing tag reports 0. A
            // non-numeric tag throws, the error is printed, and the dialog still closes.
            if (!TextUtils.isEmpty((String)view.getTag()))
                ui.setMessageBoxButtonClick(Integer.parseInt((String)view.getTag()));
            else
                ui.setMessageBoxButtonClick(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        appInstance.setSkipUpdate(false);
        dismiss();
    }
}
