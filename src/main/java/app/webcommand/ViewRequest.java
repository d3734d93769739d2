package app.webcommand;

import android.view.View;

/**
 *
 * This class represents a request to the View object to perform some action.
 *
 * **/
public final class ViewRequest
{
    public View view;
    public String text;
    public String action;
    public String target;
    public int offsetX;
    public int offsetY;

    /**
     * Stores every argument as given; no null or range checks are made, and all fields stay
     * publicly writable.
     */
    public ViewRequest(View view, String text, String action, String target,
                int offsetX, int offsetY)
    {
        this.view = view;
        this.text = text;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.action = action;
        this.target = target;
    }
}
