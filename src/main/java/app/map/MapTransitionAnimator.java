/*
 * Moves a map from a start zoom, orientation and center to end values while a ValueAnimator runs.
 * The constructor fixes the start and end values and turns the end orientation into a delta. Each
 * onAnimationUpdate reads the animated fraction, sets whichever of zoom, orientation and center
 * has an end value, and redraws. Start, end and cancel are passed to the MapController, whose
 * MapView is looked up again on every frame.
 */
package app.map;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.MyMath;
import org.osmdroid.util.TileSystem;

import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;

import android.animation.Animator;
import android.animation.ValueAnimator;

//	=============== Animación de tipo Transitión en un mapa ===================
public final class MapTransitionAnimator implements Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener 
{
	/**
	 * One GeoPoint reused as the animated center, overwritten on each frame instead of allocating
	 * a new one.
	 */
	public final GeoPoint 	zeroPoint = new GeoPoint(0.0, 0.0);
    public final MapController       mapHost;

    public final Double    startZoom;
    public final Double    endZoom;
    public final GeoPoint       startCenter;
    public final GeoPoint       endCenter;

    public final Float     startOrientation;
    public final Float     orientationDelta;

    public MapTransitionAnimator(final MapController mapHost, final Double startZoom, final Double endZoom,
                                 final GeoPoint startCenter, final GeoPoint endCenter,
                                 final Float startOrientation, final Float endOrientation,
                                 final Boolean shortestPathON)
    {
        this.mapHost = mapHost;

        this.startZoom = startZoom;
        this.endZoom = endZoom;
        this.startCenter = startCenter;
        this.endCenter = endCenter;

        // A null end orientation turns rotation off. Otherwise startOrientation and shortestPathON
        // must be non-null, or unboxing them for MyMath.getAngleDifference throws
        // NullPointerException.
        if (endOrientation == null) 
        {
            this.startOrientation = null;
            this.orientationDelta = null;
        } 
        else 
        {
            this.startOrientation = startOrientation;
            this.orientationDelta = (float) MyMath.getAngleDifference(startOrientation, endOrientation, shortestPathON);
        }
    }

    @Override
    public void onAnimationEnd(final Animator animation) { this.mapHost.onAnimationEnd(); }

    /**
     * Cancel goes to the same controller callback as a normal end; Android's Animator follows
     * onAnimationCancel with onAnimationEnd, so a cancelled run reaches that callback from both
     * methods.
     */
    @Override
    public void onAnimationCancel(final Animator animation) { this.mapHost.onAnimationEnd(); }

    @Override
    public void onAnimationUpdate(final ValueAnimator animation) 
    {
        // The animator must produce Float values, or this cast throws ClassCastException; each
        // property below is start + (end - start) * f.
        final float f = (float) animation.getAnimatedValue();
        final MapView map = this.mapHost.getMapView();

        if (this.endZoom != null) 
        {
            // Example: startZoom 10, endZoom 14 and f 0.25 give 11. startZoom must be non-null
            // whenever endZoom is set.
            final double indetermidate = this.startZoom + (this.endZoom - this.startZoom) * f;
            map.setZoomLevel(indetermidate);
        }

        if (this.orientationDelta != null) 
        {
        	// Example: start 10, delta 40 and f 0.5 give 30.
        	final float indetermidate = this.startOrientation + this.orientationDelta * f;
            map.setMapOrientation(indetermidate);
        }

        if (this.endCenter != null) 
        {
            TileSystem tileSystem = MapView.getTileSystem();

            // Both ends are cleaned before interpolating and the result is cleaned again, keeping
            // the center inside the tile system's valid longitude and latitude ranges; the path is
            // a straight line in degrees, e.g. longitudes 10 to 30 at f 0.5 give 20.
            double xStart = tileSystem.cleanLongitude(this.startCenter.getLongitude());
            double xEnd = tileSystem.cleanLongitude(this.endCenter.getLongitude());
            double xInterp = xStart + (xEnd - xStart) * f;
            double xLon = tileSystem.cleanLongitude(xInterp);

            double yStart = tileSystem.cleanLatitude(this.startCenter.getLatitude());
            double yEnd = tileSystem.cleanLatitude(this.endCenter.getLatitude());
            double yInterp = yStart + (yEnd - yStart) * f;
            double yLat = tileSystem.cleanLatitude(yInterp);

            // setCoords takes latitude first, then longitude.
            this.zeroPoint.setCoords(yLat, xLon);
            map.setExpectedCenter(this.zeroPoint);
        }

        // Redraws on every frame, even when no end value was set.
        map.invalidate();
    }

    @Override
    public void onAnimationStart(final Animator animation) { this.mapHost.onAnimationStart(); }

    @Override
    public void onAnimationRepeat(final Animator animation) { /* Intentionalmente vacio */ }
}
