/*
 * Supplies what ChronometerTicker.tick needs from a chronometer: its screen, text view, data
 * object, property name and executor, plus the tick method that is submitted to that executor for
 * the next second.
 */
package activitysupport;

import android.widget.TextView;

import com.pelvera.interfaces.IXoneObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;

public interface ChronometerHost
{
    void tick(Calendar dtBeginDate, Calendar dtEndDate,SimpleDateFormat formatter, boolean blnCountDown);

    ExecutorService getChronometerExecutor();

    <T extends ScreenController> T getActivity();

    TextView getRealTextView();

    IXoneObject getDataObject();

    String getPropName();
}
