/*
 * Redraws a view when message 0 arrives on this handler's thread; clearView drops the reference,
 * so messages still queued after it do nothing.
 */
package ui.view;

import android.os.Handler;
import android.os.Message;
import android.view.View;

public final class ViewRefreshHandler extends Handler {
	public View view;

	public ViewRefreshHandler(View view) {
		this.view = view;
	}

	public void clearView() {
		this.view = null;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case 0:
				if (view != null) {
					view.invalidate();
				}
				break;
		}
	}
}
