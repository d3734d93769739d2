package app.map;

import Sb.C_2;
import Sb.h_2;
import Sb.t_2;

import Tb.g_2;
import Tb.i_2;

import android.animation.Animator;
import android.animation.ValueAnimator;

//	=============== Animación de tipo Transitión en un mapa ===================
public final class MapTransitionAnimator implements Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener 
{
	/**
	 * Reused and mutated on every frame instead of allocated, so the map gets the same center
	 * instance each time.
	 */
	public final h_2 	zeroPoint = new h_2(0.0, 0.0);
    public final g_2       mapHost;

    public final Double    startZoom;
    public final Double    endZoom;
    public final h_2       startCenter;
    public final h_2       endCenter;

    public final Float     startOrientation;
    public final Float     orientationDelta;

    /**
     * A null end zoom, orientation or center leaves that property untouched; when an end is given,
     * its start must be non-null or unboxing throws during updates.
     */
    public MapTransitionAnimator(final g_2 mapHost, final Double startZoom, final Double endZoom,
                                 final h_2 startCenter, final h_2 endCenter,
                                 final Float startOrientation, final Float endOrientation,
                                 final Boolean shortestPathON)
    {
        this.mapHost = mapHost;

        this.startZoom = startZoom;
        this.endZoom = endZoom;
        this.startCenter = startCenter;
        this.endCenter = endCenter;

        if (endOrientation == null) 
        {
            this.startOrientation = null;
            this.orientationDelta = null;
        } 
        else 
        {
            this.startOrientation = startOrientation;
            this.orientationDelta = (float) t_2.d(startOrientation, endOrientation, shortestPathON);
        }
    }

    /**
     * Cancel takes the same path as end, so the host is told either way.
     */
    @Override
    public void onAnimationEnd(final Animator animation) { this.mapHost.o(); }

    @Override
    public void onAnimationCancel(final Animator animation) { this.mapHost.o(); }

    @Override
    public void onAnimationUpdate(final ValueAnimator animation) 
    {
        // The animator must produce floats, normally 0 to 1: zoom 10 to 14 at f = 0.25 gives 11.
        final float f = (float) animation.getAnimatedValue();
        final i_2 map = this.mapHost.m();

        if (this.endZoom != null) 
        {
            final double indetermidate = this.startZoom + (this.endZoom - this.startZoom) * f;
            map.L(indetermidate);
        }

        if (this.orientationDelta != null) 
        {
        	final float indetermidate = this.startOrientation + this.orientationDelta * f;
            map.setMapOrientation(indetermidate);
        }

        // Both axes are blended after passing through the tile system and passed through it again
        // before becoming the center.
        if (this.endCenter != null) 
        {
            C_2 tileSystem = i_2.getTileSystem();

            double xStart = tileSystem.g(this.startCenter.h());
            double xEnd = tileSystem.g(this.endCenter.h());
            double xInterp = xStart + (xEnd - xStart) * f;
            double xLon = tileSystem.g(xInterp);

            double yStart = tileSystem.f(this.startCenter.e());
            double yEnd = tileSystem.f(this.endCenter.e());
            double yInterp = yStart + (yEnd - yStart) * f;
            double yLat = tileSystem.f(yInterp);

            this.zeroPoint.i(yLat, xLon);
            map.setExpectedCenter(this.zeroPoint);
        }

        map.invalidate();
    }

    @Override
    public void onAnimationStart(final Animator animation) { this.mapHost.p(); }

    @Override
    public void onAnimationRepeat(final Animator animation) { /* Intentionalmente vacio */ }
}
