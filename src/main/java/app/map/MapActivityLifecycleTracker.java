/*
 * Forwards pause and resume of one map view's host activity to that view and to its osmdroid
 * MapView. As an Application.ActivityLifecycleCallbacks it hears the lifecycle of every activity,
 * so onActivityPaused and onActivityResumed first resolve the owner view, its MapView and its host
 * activity through getOwnerView, getMapView and getActivity. They act only when the event's
 * activity is that same host. The view is held weakly, so once it is collected every callback does
 * nothing.
 */
package app.map;

import org.osmdroid.views.MapView;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.pelvera.android.openstreetmap.views.XOneOpenStreetMapView;

import java.lang.ref.WeakReference;

import activitysupport.ScreenController;

//	==================== Control del ciclo de vida del mapa ===================
public final class MapActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks 
{
	/**
	 * Weak so the tracker does not keep the view, and through it the activity, from being
	 * collected; get() returns null after that.
	 */
	public final WeakReference<XOneOpenStreetMapView> mapViewRef;
	
	@Override
	public void onActivityCreated(final Activity activity, final Bundle bundle) {}
	
	@Override
	public void onActivityStarted(final Activity activity) {}
	
	@Override
	public void onActivityStopped(final Activity activity) {}
	
	@Override
	public void onActivitySaveInstanceState(final Activity activity, final Bundle bundle) {}
	
	@Override
	public void onActivityDestroyed(final Activity activity) {}
	
	public MapActivityLifecycleTracker(final XOneOpenStreetMapView mapView) 
	{
		mapViewRef = new WeakReference<>(mapView);
    }
	
	/**
	 * Fires for every activity; only the view's own activity notifies the view and runs
	 * mapView.onPause().
	 */
	@Override
	public void onActivityPaused(final Activity activity) 
	{
		if (activity == null) { return; }
		
		final XOneOpenStreetMapView ownerView = this.getOwnerView();
		final MapView mapView = this.getMapView();
		
		if (ownerView != null && mapView != null) 
		{
			final Activity mapActivity = this.getActivity();
			if (mapActivity == null) { return; }
			
			// The owner view is told before the MapView is paused, and onActivityResumed keeps the
			// same order.
			if (mapActivity == activity) { ownerView.onHostActivityPaused(); mapView.onPause(); }
		}
	}
	
	/**
	 * Mirrors onActivityPaused, with mapView.onResume() on the view's own activity's resume.
	 */
	@Override
	public void onActivityResumed(final Activity activity) 
	{
		if (activity == null) { return; }
		
		final XOneOpenStreetMapView ownerView 	= this.getOwnerView();
		final MapView mapView 						= this.getMapView();
		
		if (ownerView != null && mapView != null) 
		{
			final Activity mapActivity 			= this.getActivity();
			if (mapActivity == null) { return; }
			
			if (mapActivity == activity) 
			{
				ownerView.onHostActivityResumed();
				mapView.onResume();
			}
			
		}
	}	
	
	/**
	 * Returns null when the view is gone or its context is a ScreenController that reports
	 * isReleased, so the callbacks skip a released screen. Any other context is cast to Activity
	 * and must be one, or the cast throws ClassCastException.
	 */
	public Activity getActivity() 
	{
		final XOneOpenStreetMapView ownerView = this.getOwnerView();
		if (ownerView == null) 
		{
			return null;
        }
		
		final Context c = ownerView.getContext();		
		if (c instanceof ScreenController) 
		{
			final ScreenController sc = (ScreenController) c;
			if (sc.isReleased()) 
			{
				return null;
            }
		}
		
		return (Activity) c;
	}
	
	public XOneOpenStreetMapView getOwnerView() { return this.mapViewRef.get(); }
	 
	/**
	 * Null if the view has been collected or if getOpenStreetMap itself returns null; the
	 * callbacks act only when both the view and this are non-null.
	 */
	public MapView getMapView() 
	{
		final XOneOpenStreetMapView ownerView = this.getOwnerView();
		if (ownerView == null)
			return null;
		return ownerView.getOpenStreetMap();
	}
}
