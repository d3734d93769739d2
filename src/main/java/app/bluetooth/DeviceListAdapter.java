/*
 * Shows Bluetooth devices in a RecyclerView list and handles a tap on a row. A tapped device is
 * either sent a pairing request or has its name and address saved to the Bluetooth preferences,
 * after which the selector activity is closed. addOrUpdateDevice and clear change the backing list
 * and send the matching insert, change or range-removed notifications. onCreateViewHolder attaches
 * a click listener that routes taps to onDeviceClicked, and bindDevice fills each row from the
 * list. Errors raised during a click go to the selector, or are only printed once it is destroyed.
 */
package app.bluetooth;

import resources.BluetoothState;
import holders.DeviceViewHolder;
import views.DeviceItemView;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvera.android.script.activities.BluetoothDeviceSelector;
import com.pelvera.android.script.runtimeobjects.BluetoothSerialPort;

import helpers.ReflectionUtils;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DeviceListAdapter extends RecyclerView.Adapter {
   
   public final BluetoothDeviceSelector selector;
   public final List devices;
   public final BluetoothAdapter adapter;

   public DeviceListAdapter(BluetoothDeviceSelector selector) {
      super();

      this.selector = selector;
      // A copy-on-write list gives every iteration its own snapshot, so a concurrent add or clear
      // cannot break the for-each in indexOfAddress with a ConcurrentModificationException.
      this.devices = new CopyOnWriteArrayList();
      this.adapter = BluetoothAdapter.getDefaultAdapter();
   }

   /**
    * Reports through the selector only while it is alive; after destruction the stack trace is
    * just printed.
    */
   private void handleError(Throwable error) {
      if (!this.selector.isDestroyedCompat())
         this.selector.handleError(error);
      else
         error.printStackTrace();
   }

   /**
    * Devices are keyed by address. A second report for an address already listed replaces the
    * entry at that index and refreshes only that row, so this method never adds two entries for
    * one address.
    */
   public synchronized void addOrUpdateDevice(BluetoothDevice bDevice) {
      final int index = indexOfAddress(bDevice.getAddress());
      if (index == -1) {
         this.devices.add(bDevice);
         // The device was appended, so its position is the last index, size minus one.
         this.notifyItemInserted(this.devices.size() - 1);
      } else {
         this.devices.set(index, bDevice);

         this.notifyItemChanged(index);
      }
   }

   /**
    * Linear search comparing addresses with TextUtils.equals, which also accepts null on both
    * sides; returns -1 when no entry matches.
    */
   public final int indexOfAddress(String address) {
      for (Object item: this.devices) {
         BluetoothDevice bDevice = (BluetoothDevice)item;
         if (TextUtils.equals(bDevice.getAddress(), address))
            return this.devices.indexOf(bDevice);
      }

      return -1;
   }
   
   public void bindDevice(DeviceViewHolder holder, int position) {
      DeviceItemView view = (DeviceItemView)holder.itemView;
      BluetoothDevice bDevice = (BluetoothDevice)this.devices.get(position);
      String sName = bDevice.getName();
      String sAddress = bDevice.getAddress();
      // A null or empty name is shown as "Unknown" while the address is always shown.
      if (TextUtils.isEmpty(sName))
         sName = "Unknown"; //$NON-NLS$1

      view.getName().setText(sName);
      view.getAddress().setText(sAddress);
      // Passes the device object to the row view; onDeviceClicked later reads the device back from
      // the view.
      view.setPosition(bDevice);
   }

   @Override
   public int getItemCount() {
      return this.devices.size();
   }

   @Override
   public long getItemId(int position) {
      // The id is just the position, so ids follow rows rather than devices.
      return position;
   }

   @Override
   public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      this.bindDevice((DeviceViewHolder)holder, position);
   }

   @Override
   public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View view = new DeviceItemView(this.selector);
      view.setOnClickListener(v -> {
    	  this.onDeviceClicked(v);
      });
      return new DeviceViewHolder(view);
   }

   /**
    * Ignores clicks from other views or after the selector is destroyed; otherwise it either
    * requests pairing or saves the choice and closes.
    */
   public final void onDeviceClicked(View v) {
	   if (!(v instanceof DeviceItemView))
		   return;

	   if (this.selector.isDestroyedCompat())
		   return;

	   try {
		   BluetoothDevice device = ((DeviceItemView)v).getBluetoothDevice();
		   // With forced authentication the device must appear in the adapter's bonded set, and
		   // addresses are compared ignoring case.
		   if (this.selector.isForceAuthentication()) {
			   String address = device.getAddress();
			   final Set bondedDevices = this.adapter.getBondedDevices();
			   Iterator deviceIterator = bondedDevices.iterator();
			   boolean isBonded = false;
			   while(deviceIterator.hasNext()) {
				   BluetoothDevice deviceInList = (BluetoothDevice)deviceIterator.next();
				   String deviceAddress = deviceInList.getAddress();
				   if (deviceAddress.compareToIgnoreCase(address) == 0) {
					   isBonded = true;
					   break;
				   }
			   }

			   // Not paired yet: request pairing and keep the selector open
			   if (!isBonded) {
				   // createBond is public from KITKAT on; older versions look it up by reflection
				   // and skip the call if the lookup returns null.
				   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					   device.createBond();
				   } else {
					   Method createBondMethod = ReflectionUtils.getMethod(BluetoothDevice.class, "createBond"); //$NON-NLS$1
					   if (createBondMethod != null)
						   ReflectionUtils.invoke(device, createBondMethod);
				   }

				   this.selector.showToastSafely(BluetoothState.PAIRING_REQUESTED);
				   // Returning without finish keeps the list open, so the user can tap the device
				   // again once pairing is done.
				   return;
			   }
		   }

		   SharedPreferences sharedPref = BluetoothSerialPort.getBluetoothPreferences(this.selector);
		   SharedPreferences.Editor e = sharedPref.edit();
		   e.putString("name", device.getName()); //$NON-NLS$1
		   e.putString("address", device.getAddress()); //$NON-NLS$1
		   // commit writes synchronously, so the name and address are stored before the selector
		   // finishes.
		   e.commit();
		   this.selector.finish();
	   } catch(Exception ex) {
		   this.handleError(ex);
	   }
   }

   /**
    * Nothing is notified for an empty list; otherwise the old count is captured first, because
    * after clear the size is zero.
    */
   public synchronized void clear() {
      int itemCount = this.devices.size();
      if (itemCount == 0)
         return;

      this.devices.clear();

      this.notifyItemRangeRemoved(0, itemCount);
   }
}
