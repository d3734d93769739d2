/*
 * Adapts seek arc callbacks to one SeekArcView: progress changes go to SeekArcView.handleProgress
 * with the owner given at construction, while tracking start and stop pass straight to
 * SeekArcListeners with this forwarder.
 */
package app.slider;

import seekarc.SeekArcChangeListener;
import seekarc.SeekArcListeners;

public final class SeekArcListenerForwarder implements SeekArcChangeListener {

	public final SeekArcView owner;

	public SeekArcListenerForwarder(SeekArcView owner) {
		this.owner = owner;
	}
	
	@Override
	public final void onSeekArcChange(SeekArc seekArc, int progress, boolean fromUser) {
		SeekArcView.handleProgress(this.owner, seekArc, progress, fromUser);
	}

	@Override
	public void onStartTracking(SeekArc seekArc) {
		SeekArcListeners.onStartTracking(this, seekArc);
	}

	@Override
	public void onStopTracking(SeekArc seekArc) {
		SeekArcListeners.onStopTracking(this, seekArc);
	}

}
