/*
 * Screen for choosing a Bluetooth device. onCreate either asks for permissions (request code 1000)
 * or starts the scan. The scan turns the adapter on or starts discovery, binds a DeviceListAdapter
 * to the list, and registers a discovery receiver on the application context for found, finished
 * and state-changed broadcasts. onDestroy unregisters that receiver. Errors from any step go
 * through handleError or showError. These show one alert at a time, tracked in currentDialog, and
 * move to the UI thread when called from elsewhere.
 */
package com.pelvera.android.script.activities;

import app.permissions.PermissionsManager;
import app.permissions.PermissionRequest;

import resources.ViewIds;
import resources.Layouts;
import resources.BluetoothState;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvera.android.utils.Utils;

import app.bugreport.ResourceIds;
import app.bugreport.DialogButtonListener;

import common.CameraPermissionException;
import resources.StringResources;

import app.bluetooth.DeviceListAdapter;

import receivers.BluetoothDiscoveryReceiver;

import java.util.HashSet;
import java.util.Set;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatActivity;

public final class BluetoothDeviceSelector extends AppCompatActivity
{
	/**
	 * Records whether discoveryReceiver is registered. It stops a second registration when
	 * startScan runs again, and a second unregister in onDestroy.
	 */
	public boolean receiverRegistered;
	/**
	 * Last error dialog shown. showError and handleError drop a new error while this one is still
	 * showing.
	 */
	public AlertDialog currentDialog;
	/**
	 * Built by requestPermissions and read in onRequestPermissionsResult. That result handler
	 * therefore depends on a request having been made first.
	 */
	public PermissionRequest permissionRequest;
	public DeviceListAdapter deviceAdapter;
	public boolean forceAuthentication;

	/**
	 * Null on devices without Bluetooth; startScan checks this before any other step.
	 */
	public final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	/**
	 * Created once, so the same instance is both registered and unregistered.
	 */
	public final BluetoothDiscoveryReceiver discoveryReceiver = new BluetoothDiscoveryReceiver(this);

	private void setCurrentDialog(AlertDialog currentDialog)
	{
		this.currentDialog = currentDialog;
	}

	/**
	 * Builds the dialog but does not show it. The OK button runs the given listener, or
	 * Utils::dismissDialog when null is passed. The neutral details button gets the full stack
	 * trace through DialogButtonListener.
	 */
	private AlertDialog buildErrorDialog(Throwable throwable, DialogInterface.OnClickListener onClickListener)
	{
		String summary = Utils.getExceptionSummary(throwable);
		String stackTrace = Utils.getStackTraceString(throwable);
		AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(ResourceIds.errorTitle);
		builder.setMessage(summary);
		builder.setPositiveButton("OK", (onClickListener != null) ? onClickListener : Utils::dismissDialog);
		builder.setNeutralButton(ResourceIds.action_details, new DialogButtonListener(this, null, stackTrace));
		AlertDialog dialog = builder.create();
		dialog.setOwnerActivity(this);
		return dialog;
	}

	public static void dismissDialog(DialogInterface dialog, int which)
	{
		dialog.dismiss();
	}

	public static void dismissErrorDialog(DialogInterface dialog, int which)
	{
		dialog.dismiss();
	}

	/**
	 * Runs on the UI thread when posted from showError. It checks for destruction again, because
	 * the activity may be destroyed between posting and running.
	 */
	private void showErrorDialog(Throwable throwable, DialogInterface.OnClickListener onClickListener)
	{
		if (isDestroyedCompat())
		{
			Utils.logMessage("AcmeMobileRuntime", "An exception has happened while the activity was being destroyed");
			return;
		}

		AlertDialog builder = buildErrorDialog(throwable, onClickListener);
		builder.show();
		setCurrentDialog(builder);
	}

	public final void showToast(int resId)
	{
		Toast.makeText(getApplicationContext(), resId, Toast.LENGTH_LONG).show();
	}

	/**
	 * Safe to call from any thread. It drops the error if the activity is destroyed or a dialog is
	 * already up. Otherwise it shows the dialog at once on the main thread, or posts it to the UI
	 * thread.
	 */
	public void showError(Throwable throwable, DialogInterface.OnClickListener onClickListener)
	{
		if (isDestroyedCompat())
		{
			Utils.logMessage("AcmeMobileRuntime", "An exception has happened while the activity was being destroyed");
			return;
		}

		Dialog dialog = currentDialog;
		if (dialog != null && dialog.isShowing())
			return;

		if (Utils.isMainThread())
		{
			AlertDialog builder = buildErrorDialog(throwable, onClickListener);
			builder.show();

			currentDialog = builder;
		}
		else
		{    
			runOnUiThread(() -> showErrorDialog(throwable, onClickListener));
		}
	}

	/**
	 * UI-thread counterpart that handleError posts. Its OK button only dismisses the dialog.
	 */
	public final void showErrorDialogDismissing(Throwable throwable)
	{
		if (isDestroyedCompat())
		{
			Utils.logMessage("AcmeMobileRuntime", "An exception has happened while the activity was being destroyed");
			return;
		}

		AlertDialog builder = buildErrorDialog(throwable, BluetoothDeviceSelector::dismissErrorDialog);
		builder.show();
		setCurrentDialog(builder);
	}

	/**
	 * Its signature matches a dialog click listener, so it can serve as the retry button. A
	 * failing retry goes back through handleError.
	 */
	public final void retryPermissionRequest(DialogInterface dialog, int which)
	{
		try
		{
			requestPermissions();
		}
		catch (Exception ex)
		{
			handleError(ex);
		}
	}

	public final void onPermissionsGranted(Set<String> permissionSet)
	{
		startScan();
	}

	/**
	 * Request code 1000 must match the case handled in onRequestPermissionsResult. The retryable
	 * flag makes that handler offer a retry dialog when a permission is denied.
	 */
	public void requestPermissions()
	{
		permissionRequest = new PermissionRequest.Builder2().setRetryable(true).setRequestCode(1000).setRationaleMessage(
				getString(StringResources.bluetoothPermissionsRationale)).setDeniedCallback(this::onPermissionsGranted)
				.setPermissionNames(getRequiredPermissions()).build();

		ActivityCompat.requestPermissions(this, (String[]) permissionRequest.getPermissions().toArray(
				new String[0]), permissionRequest.getRequestCode());
	}

	public void showToastSafely(int resId)
	{
		if (Utils.isMainThread())
			Toast.makeText(getApplicationContext(), resId, Toast.LENGTH_LONG).show();    
		else
			runOnUiThread(() -> showToast(resId));
	}

	/**
	 * The stack trace is printed first, so it still appears when the activity is destroyed and no
	 * dialog is shown.
	 */
	public void handleError(Throwable throwable)
	{
		throwable.printStackTrace();

		if (isDestroyedCompat())
		{
			Utils.logMessage("AcmeMobileRuntime", "An exception has happened while the activity was being destroyed");
			return;
		}

		Dialog dialog = currentDialog;
		if (dialog != null && dialog.isShowing())
			return;

		if (Utils.isMainThread())
		{     
			AlertDialog builder = buildErrorDialog(throwable,
					(dialogInterface, which) -> dismissDialog(dialogInterface, which));
			builder.show();

			currentDialog = builder;
		} 
		else 
		{ 
			runOnUiThread(() -> showErrorDialogDismissing(throwable));
		}
	}

	/**
	 * isDestroyed only exists from API 17. Earlier releases are treated as never destroyed, so
	 * dialogs are still tried there.
	 */
	public boolean isDestroyedCompat() 
	{  
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			return isDestroyed();
		else
			return false;
	}

	/**
	 * A null or empty list counts as granted, and so does any case where skipsPermissionCheck is
	 * true. Otherwise every name must pass isPermissionGranted; the first failure returns false.
	 */
	public boolean hasPermissions(String... permissions) 
	{     
		if (permissions == null)
			return true;
		
		if (permissions.length == 0)
			return true;
		
		if (skipsPermissionCheck()) 
			return true;
		
		for (String allowed : permissions) 
		{
			if (!isPermissionGranted(allowed))
				return false;
		}
		
		return true;
	}

	public void startScan()
	{
		if (bluetoothAdapter == null)
		{
			showToastSafely(BluetoothState.bluetoothNotAvailable);
			finish();
			return;
		}

		// enable() only starts turning the adapter on and returns before it is ready, so discovery
		// then starts when the discovery receiver sees STATE_ON.
		if (!bluetoothAdapter.isEnabled())
		{
			showToastSafely(BluetoothState.enablingBluetooth);

			//Activar el bluetooth
			bluetoothAdapter.enable();
		}
		else
		{
			//Iniciar el descubrimiento de nuevos dispositivos
			bluetoothAdapter.startDiscovery();
		}
		// This toast is shown in both branches, whether the adapter was just enabled or was
		// already on.
		showToastSafely(BluetoothState.searchingDevices);

		Intent intent = getIntent();
		// The flag is read from the launching intent each time a scan starts. The receiver can
		// read it through isForceAuthentication.
		forceAuthentication = intent.getBooleanExtra("forceauthentication", false);

		RecyclerView deviceList = findViewById(ViewIds.deviceList);
		deviceList.setLayoutManager(new LinearLayoutManager(this));

		// Each call builds a new adapter, so devices listed by an earlier scan are dropped.
		deviceAdapter = new DeviceListAdapter(this);
		deviceList.setAdapter(deviceAdapter);

		if (!receiverRegistered)
		{
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(android.bluetooth.BluetoothDevice.ACTION_FOUND); //se notifica por cada dispositivo encontrado
			intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED); // se notifica cuando la búsqueda haya terminado
			intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED); // notified when the adapter switched on above is on

			// Registered on the application context, so it must be unregistered on that same
			// context. onDestroy does this; without it the receiver would outlive the activity.
			getApplicationContext().registerReceiver(discoveryReceiver, intentFilter);
			receiverRegistered = true;
		}

		//Botón para limpiar la lista
		Button deleteButton = (Button) findViewById(ViewIds.deleteButton);
		deleteButton.setOnClickListener(this::onDeleteListClicked);
	}

	public DeviceListAdapter getDeviceAdapter()
	{
		return deviceAdapter;
	}

	/**
	 * A set is used so duplicate names collapse. Which of the three candidates end up in it is
	 * decided by PermissionsManager.addGrantedPermissions.
	 */
	public final String[] getRequiredPermissions()
	{
		Context context = getApplicationContext();
		Set<String> permissions = new HashSet<>();

		PermissionsManager.addGrantedPermissions(context, permissions,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		
		return permissions.toArray(new String[0]);
	}

	/**
	 * The fallback value 7 is below M (23), so skipsPermissionCheck then returns true.
	 */
	public int getTargetSdkVersion()
	{
		ApplicationInfo appInfo = getApplicationContext().getApplicationInfo();
		if (appInfo == null)
		{
			Utils.logMessage("AcmeMobileRuntime", "Error in Utils.getTargetSdkVersion(Context context), cannot obtain application info. Returning default targetSdkVersion 7 (Android 2.1).");
			return 7;
		}
		return appInfo.targetSdkVersion;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(Layouts.bluetoothDeviceSelector);

		try
		{
			// Scanning starts here only when permissions are already held; otherwise it waits for
			// the permission result.
			if (!hasPermissions(getRequiredPermissions()))
				requestPermissions();
			else
				startScan();
		}
		catch (Exception ex)
		{
			handleError(ex);
		}
	}

	@SuppressLint("NotifyDataSetChanged")
	public void onDeleteListClicked(View view)
	{
		try
		{
			// The list is emptied and fully redrawn. A failure shows an error dialog instead of
			// crashing.
			deviceAdapter.clear();
			deviceAdapter.notifyDataSetChanged();
		}
		catch (Exception ex)
		{
			handleError(ex);
		}
	}

	@Override
	public void onDestroy()
	{
		try
		{
			//Dejar de recibir los eventos del descubrimiento
			if (receiverRegistered)
			{
				// Unregistering happens before super.onDestroy. An error here still lets
				// super.onDestroy run.
				getApplicationContext().unregisterReceiver(discoveryReceiver);
				receiverRegistered = false;
			}
		}
		catch (Exception ex)
		{
			handleError(ex);
		}

		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantedResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantedResults);

		// Every permission in the result is marked as requested, whatever the request code.
		PermissionsManager.markAsRequested(this, permissions);

		switch (requestCode)
		{
			case 1000:
			{
				// permissions and grantedResults are parallel arrays. For example, [A, B] with
				// results [GRANTED, DENIED] gives denied = {B}. An empty result array, as after a
				// cancelled request, leaves the set empty.
				Set<String> deniedPermissions = new HashSet<>();

				if (grantedResults != null)
				{
					for (int i = 0; i < grantedResults.length; i++)
					{
						if (grantedResults[i] != PackageManager.PERMISSION_GRANTED)
							deniedPermissions.add(permissions[i]);
					}
				}

				try
				{
					if (deniedPermissions.isEmpty())
						permissionRequest.notifyDenied(Utils.toSet(permissions));
					else
					{
						// The rationale text becomes the exception message, so the error dialog
						// shows it. Its OK button calls retryPermissionRequest.
						StringBuilder sMessages = new StringBuilder(permissionRequest.getRationaleMessage());

						if (permissionRequest.isRetryable())
						{
							showError(new CameraPermissionException(
											sMessages), (dialog, which) -> retryPermissionRequest(dialog, which));
						}

						permissionRequest.showRationale(deniedPermissions);
					}
				}
				catch (Exception ex)
				{
					handleError(ex);
				}

				break;
			}
			default: break;
		}
	}

	public boolean isForceAuthentication()
	{
		return forceAuthentication;
	}

	/**
	 * A name unknown to this device's PackageManager counts as granted. CHANGE_NETWORK_STATE also
	 * counts as granted when the release string is exactly "6.0". Everything else must be granted
	 * by checkSelfPermission.
	 */
	public boolean isPermissionGranted(String permission)
	{
		PackageManager pm = getPackageManager();

		try
		{
			pm.getPermissionInfo(permission, 0);
		}
		catch (PackageManager.NameNotFoundException ex)
		{
			Utils.logMessage("AcmeMobileRuntime", "Permission " + permission + " not found on this device, ignoring it");
			return true;
		}

		if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED)
			return true;

		if (permission.equals(Manifest.permission.CHANGE_NETWORK_STATE))
		{
			// En Android 6.0 este permiso se da por concedido
			if (Build.VERSION.RELEASE.equals("6.0"))
				return true;
		}

		Utils.logMessage("AcmeMobileRuntime", "Permission not granted yet: " + permission);

		return false;
	}

	/**
	 * Runtime permissions begin at API 23 (M). Below that, or when the target SDK is under 23, the
	 * check is skipped. For example, a device on API 29 running an app that targets 22 returns
	 * true.
	 */
	public boolean skipsPermissionCheck()
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return true;

		return getTargetSdkVersion() >= Build.VERSION_CODES.M ? false : true;
	}

}
