/*
 * Advances a chronometer by one second per run. Each run moves the begin calendar, stores a copy
 * in the host's data object under the host's property name, and posts the formatted time to the
 * host's text view. Unless the end is reached, it then sleeps a second and submits the host's tick
 * to the host's executor with the same arguments.
 */
package activitysupport;

import android.text.TextUtils;
import android.view.View;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneObject;

import errors.ExceptionWrapper;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class ChronometerTicker
{
    /**
     * Tick for chronometers.
     */
    public static void tick(final ChronometerHost chrono, final Calendar dtBeginDate, final Calendar dtEndDate,
                            final SimpleDateFormat formatter, final boolean blnCountDown)
    {
        try
        {
            final ScreenController activity = chrono.getActivity();

            // The chain stops when no activity is returned or when it reports isSelected.
            if (activity==null || activity.isSelected())
                return;

            final View view = chrono.getRealTextView();
            final IXoneObject object = chrono.getDataObject();
            final String strDestination = chrono.getPropName();
            final ExecutorService executor = chrono.getChronometerExecutor();

            if (view==null || object==null || TextUtils.isEmpty(strDestination) || executor == null)
                return;

            int second = dtBeginDate.get(Calendar.SECOND);

            if (blnCountDown)
            {
                second--;
            }
            else
            {
                second++;
            }

            // A lenient Calendar, the default, rolls an out-of-range second into the minute, so
            // 10:00:59 counting up becomes 10:01:00.
            dtBeginDate.set(Calendar.SECOND, second);

            final Calendar dt = Calendar.getInstance();

            // The copy is needed because dtBeginDate itself keeps changing on later ticks.
            dt.setTimeInMillis(dtBeginDate.getTimeInMillis());
            object.put(strDestination, dt);

            final String strText = formatter.format(dtBeginDate.getTime());
            // Weak, so the queued post does not keep the view alive.
            final WeakReference<View> viewRef = new WeakReference<>(view);

            view.post(() -> Utils.setTextSafely(viewRef, strText));

            // A null end counts forever; otherwise the begin time must equal the end exactly to
            // the millisecond.
            if ((dtEndDate==null) || (dtBeginDate.getTimeInMillis() != dtEndDate.getTimeInMillis()))
            {
                TimeUnit.SECONDS.sleep(1);
                executor.submit(() -> chrono.tick(dtBeginDate, dtEndDate, formatter, blnCountDown));
            }
        }
        catch(Exception ex)
        {
            // This also covers the InterruptedException that sleep can throw.
            throw ExceptionWrapper.wrap(ex);
        }
    }
}
