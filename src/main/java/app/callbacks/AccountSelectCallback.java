/*
 * Handles the result of an account-picker activity and hands the chosen account to script code. On
 * RESULT_OK it reads the account name and type from the result extras, looks the account up
 * through AccountManager, wraps it as a ScriptAccount and passes it to accountCallback. Any other
 * result code invokes failureCallback with no arguments.
 */
package app.callbacks;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.pelvera.android.script.runtimeobjects.ScriptAccount;
import com.pelvera.android.script.runtimeobjects.ScriptAccountManager;

import activitysupport.ActivityResultListener;
import activitysupport.ScriptRuntime2;
import intents.IntentExtras;

public final class AccountSelectCallback implements ActivityResultListener {

	public final Context context;
	public final ScriptRuntime2 scope;
	public final AccountManager accountManager;
	public final Object accountCallback;
	public final Object failureCallback;

	public AccountSelectCallback(Context context, ScriptRuntime2 scope, AccountManager accountManager, Object accountCallback, Object failureCallback) {
		this.context = context;
		this.scope = scope;
		this.accountManager = accountManager;
		this.accountCallback = accountCallback;
		this.failureCallback = failureCallback;
	}

	@Override
	public int getRequestCode() {
		// Fixed request code that lets activity results be matched to this listener.
		return 38701;
	}

	@Override
	public void onActivityResult(final int resultCode, final Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			// Missing extras default to an empty string rather than null.
			String authAccount = IntentExtras.getStringExtra(data, AccountManager.KEY_ACCOUNT_NAME, "");
			String accountType = IntentExtras.getStringExtra(data, AccountManager.KEY_ACCOUNT_TYPE, "");

			final Account[] accountsByType = accountManager.getAccountsByType(accountType);
			ScriptAccount scriptAccount = null;

			// There is no break, so if several accounts of the type share the name the last one
			// wins; if none match, scriptAccount stays null and the callback receives null.
			for (Account account : accountsByType) {
				if (TextUtils.equals(authAccount, account.name)) {
					scriptAccount = new ScriptAccount(account, scope);
				}
			}

			ScriptAccountManager.invokeCallback(context, accountCallback, scriptAccount);
		} else {
			ScriptAccountManager.invokeCallback(context, failureCallback);
		}
	}
}
