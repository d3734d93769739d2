package activityresult;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;

/**
 * An activity result contract whose subclasses build the intent in toIntent.
 */
public abstract class ResultContract extends ActivityResultContract<Object, Object> {

    public abstract Intent toIntent(Context ctx, Object input);

    @Override
    public Intent createIntent(Context context, Object input) {
        return toIntent(context, input);
    }
}
