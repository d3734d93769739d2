/*
 * Prompts for credentials when a web view asks for HTTP authentication, and answers the stored
 * HttpAuthHandler. onCreate inflates the layout, shows the host, and wires the OK and Cancel
 * buttons and the dialog's cancel listener. OK passes the entered values to proceed. Cancel, or a
 * cancel by the system, calls cancel on the handler, and both cancel paths clear the input fields.
 */
package dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.google.android.material.textfield.TextInputEditText;
import com.pelvera.android.framework.ResIds;
import com.pelvera.android.framework.ResLayouts;

public final class HttpAuthDialog extends AlertDialog{

    public final HttpAuthHandler authHandler;
    public final String host;

    public HttpAuthDialog(final Context context, final String host, HttpAuthHandler authHandler) {
        super(context);
        this.host = host;
        this.authHandler = authHandler;
    }

    public final void onCancelled(final DialogInterface dialog) {
        clearFields();
        authHandler.cancel();
    }

    public final void onCancelClicked(final View view) {
        authHandler.cancel();
        // dismiss does not fire the cancel listener, so on this path the handler is cancelled only
        // once.
        clearFields();
        dismiss();
    }

    public final void clearFields(){
        final TextInputEditText username = findViewById(ResIds.auth_username);
        final TextInputEditText password = findViewById(ResIds.auth_password);
        if(username != null) username.setText("");
        if(password != null) password.setText("");
    }

    public final void onOkClicked(final View view) {

        final TextInputEditText username = findViewById(ResIds.auth_username);
        final TextInputEditText password = findViewById(ResIds.auth_password);
        CharSequence usernameVal = "";
        CharSequence passwordVal = "";

        if(username != null) usernameVal = username.getText();
        if(password != null) passwordVal = password.getText();
        // A missing field or null text becomes an empty string, so proceed always receives two
        // non-null values.
        if(usernameVal == null) usernameVal = "";
        if(passwordVal == null) passwordVal = "";

        authHandler.proceed(usernameVal.toString(), passwordVal.toString());
        dismiss();
    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        setContentView(ResLayouts.http_auth);

        final TextView aHost = findViewById(ResIds.auth_host);
        // The layout must contain the host label and both buttons, since they are used without
        // null checks.
        final AppCompatButton okButton = findViewById(ResIds.auth_ok);
        final AppCompatButton cancelButton = findViewById(ResIds.auth_cancel);

        okButton.setOnClickListener(this::onOkClicked);
        cancelButton.setOnClickListener(this::onCancelClicked);

        aHost.setText(host);

        this.setOnCancelListener(this::onCancelled);
    }
}
