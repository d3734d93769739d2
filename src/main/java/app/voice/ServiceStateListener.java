/*
 * Keeps the latest telephony service state in one lazily created, process-wide listener. The first
 * call to getInstance registers a new listener with TelephonyManager for service-state updates.
 * onServiceStateChanged then overwrites the stored state, which getServiceState returns and which
 * is null until the first update. If no TelephonyManager is available, instance stays null,
 * getInstance returns null, and the next call tries again.
 */
package app.voice;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.pelvera.android.framework.xoneApp;

public final class ServiceStateListener extends PhoneStateListener {
    public static ServiceStateListener instance = null;
    
    public ServiceState serviceState = null;
    
    public ServiceState getServiceState() {
        return this.serviceState;
    }
    
    @Override
    public void onServiceStateChanged(ServiceState serviceState) {
        this.serviceState = serviceState;
    }    
    
    public static ServiceStateListener getInstance() {
        if(instance != null) {
            return instance;
        }
            
        ServiceStateListener listener = new ServiceStateListener();
        TelephonyManager tManager = ((TelephonyManager) xoneApp.getContext().getSystemService(Context.TELEPHONY_SERVICE));
        
        // The new listener becomes the shared instance only after registration succeeds.
        if(tManager != null) {
            tManager.listen(listener, PhoneStateListener.LISTEN_SERVICE_STATE);
            instance = listener;
        }
        
        return instance;
    }
}
