/*
 * A ViewModel holding one untyped MutableLiveData that event observers share.
 */
package app.files;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

public final class EventViewModel extends ViewModel {
    public final MutableLiveData events = new MutableLiveData();
}
