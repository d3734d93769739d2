/*
 * Builds map markers for the objects of a collection on a worker and adds them to an OpenStreetMap
 * view. call first reads which collection properties are flagged as the address, latitude,
 * longitude, description and marker-icon fields. It then either loads the whole collection and
 * walks it by index, or browses it item by item. createMarker turns each object into a MarkerItem,
 * from stored coordinates or else a geocoded address, and each marker is published on its own;
 * onProgressUpdate passes each batch to applyMarkers, which adds the markers to the listener and
 * to the map as overlays. onPostExecute fits the map to the listener's bounds or shows the
 * exception that call returned, and a lost view or an interrupted thread counts as cancellation,
 * checked between steps.
 */
package app.task;

import org.osmdroid.util.GeoPoint;

import android.content.Context;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;
import android.view.View;

import com.pelvera.android.openstreetmap.views.XOneOpenStreetMapView;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import async.AsyncTask2;
import async.AsyncTaskHelper;

import utils.NumberUtils;
import utils.StringUtils;

import errors.ExceptionWrapper;

import geocoding.MissingDataException;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import markers.MarkerIcon;
import item.MarkerItem;
import markers.MarkerProperty;

import app.data.AttributeUtils;

import activitysupport.AppContext;
import activitysupport.ScreenController;
import activitysupport.XmlNode;

import adapter.MarkerLoadListener;

public final class OpenStreetMarkersTask implements AsyncTask2 {

  public final IXoneCollection collection;
  public final WeakReference mapViewRef;
  public final MarkerLoadListener listener;

  /**
   * Holds one MarkerProperty per mapview-description property, in document order. This order sets
   * the line order of each description, and findStyle picks the label from this list.
   */
  public final List markers;

  /**
   * Field names filled in by call from the collection properties. Each is null when nameOf gets no
   * node, which turns off the step that uses it.
   */
  public String addressAttribute;
  public String latitudeAttribute;
  public String longitudeAttribute;
  public String markerIconAttribute;

  /**
   * When true, an object with no usable location is skipped. When false, createMarker throws
   * MissingDataException, which ends the whole load.
   */
  public final boolean ignoreMissing;
  public final float anchorX;
  public final float anchorY;

  /**
   * True only when check-owner is not false, an owner object exists and its id string is empty. A
   * failing id lookup gives false, while a failure reading check-owner is rethrown through
   * ExceptionWrapper. call uses this check to choose loadItems, and loadItems uses it to skip
   * LoadAll.
   */
  public static boolean hasEmptyOwnerId(final IXoneCollection collection) {
    if (collection == null) {
      return false;
    }

    if (!StringUtils.parseBoolean(
        collProperty(collection, "check-owner"), true)) {
      return false;
    }

    if (collection.getOwnerObject() == null) {
      return false;
    }

    try {
      return TextUtils.isEmpty(
          collection.getOwnerObject().GetObjectIdString());
    } catch (Exception e) {
      return false;
    }
  }

  public OpenStreetMarkersTask(
      final XOneOpenStreetMapView mapView,
      final MarkerLoadListener loadListener,
      final IXoneCollection collection,
      final boolean ignoreMissingCoordinates,
      final float anchorX,
      final float anchorY) {

    mapViewRef = new WeakReference(mapView);
    listener = loadListener;
    this.collection = collection;
    this.ignoreMissing = ignoreMissingCoordinates;
    this.markers = new ArrayList();
    this.anchorX = anchorX;
    this.anchorY = anchorY;
  }

  private Context getContext() {
    final View mapView = getMapView();

    if (mapView == null) {
      return null;
    }

    return mapView.getContext();
  }

  public final XOneOpenStreetMapView getMapView() {
    return (XOneOpenStreetMapView) mapViewRef.get();
  }

  /**
   * Casts the view's application context to AppContext; returns null once the map view is gone.
   */
  public final AppContext getApplication() {
	  
    final View mapView = getMapView();

    if (mapView == null) {
      return null;
    }

    return (AppContext) mapView.getContext().getApplicationContext();
  }

  /**
   * Assumes the map view's context is a ScreenController; any other context fails the cast.
   */
  private ScreenController getViewContext() {
	  
    final View mapView = getMapView();

    if (mapView == null) {
      return null;
    }

    return (ScreenController) mapView.getContext();
  }

  private IXoneApp getApp() {
	  
    final AppContext app = getApplication();

    if (app == null) {
      return null;
    }

    return app.getXoneApp();
  }

  @Override
  public void onPreExecute() {
    // Runs before any marker is published, so the listener is reset before this load adds
    // anything.
    listener.reset();
  }

  @Override
  public Exception call() {
    Thread.currentThread().setName("OpenStreetMarkersTask::" + collection.getName());
	  
    try {
      if (isCancelled()) {
        return null;
      }

      // Each lookup below passes the node returned for a flagged prop to nameOf, which gives its
      // name attribute or null.
      final XmlNode properties = collection.getProperties();

      addressAttribute = nameOf(properties.createChildElement("prop", "mapview-address", "true"));

      latitudeAttribute = nameOf(properties.createChildElement("prop", "mapview-latitude", "true"));

      longitudeAttribute = nameOf(properties.createChildElement("prop", "mapview-longitude", "true"));

      Iterable propItems = properties.selectNodesNs("prop", "mapview-description", "true");

      // The list is replaced only when a result comes back; a null result leaves the markers from
      // an earlier run in place.
      if (propItems != null) {
        markers.clear();

        for (final Object item : propItems) {
          markers.add(new MarkerProperty((XmlNode) item));
        }
      }

      markerIconAttribute = nameOf(properties.createChildElement("prop", "mapview-marker-icon", "true"));

      if (isCancelled()) {
        return null;
      }

      // Either loadall or an owner with an empty id takes the load-all path; otherwise the
      // collection is browsed.
      if (StringUtils.parseBoolean(collection.CollPropertyValue("loadall"), false)
          || hasEmptyOwnerId(collection)) {
        loadItems();
      } else {
        browseItems();
      }
	  
    } catch (Exception e) {
    	
        // Returned rather than thrown, so onPostExecute receives it as the result and applyResult
        // reports it. A MissingDataException from createMarker also ends here.
        return e;
    }
	  
    return null;
  }

  @Override
  public void onProgressUpdate(Object[] progress) {
      applyMarkers((MarkerItem[]) progress);
  }

  @Override
  public void onPostExecute(Object result) {
	  
	  Exception error = (Exception) result;
	  
	  applyResult(error);
  }

  /**
   * Auto-fit uses the listener's bounds. The listener is notified only when it holds at least one
   * marker.
   */
  public void applyResult(final Exception error) {

	if (error != null) {
		
		reportError(error);
		
		return;
	}
	
	try {
		
		final XOneOpenStreetMapView mapView = getMapView();
		
		if (mapView == null) {
			return;
		}
	  
		if (!isCancelled()) {
	    
			if (mapView.isAutoFitEnabled()) {
				mapView.fitToBounds(listener.getBounds());
			}
		  
			if (listener.getCount() > 0) {
				listener.notifyDataSetChanged();
			}
		}
	  
	} catch (Exception e) {
		  
		reportError(e);
	}
  }
  
  /**
   * Called both on the worker and from UI callbacks; the interrupt check reads the status of
   * whichever thread calls it.
   */
  private boolean isCancelled() {
    if (getMapView() == null) {
      return true;
    }

    return Thread.currentThread().isInterrupted();
  }

  public void publish(final Object... items) {
    	  
    AsyncTaskHelper.publishProgress(this, items);
  }

  /**
   * Each non-null item goes to the listener first and then becomes an overlay; null items come
   * from cancelled or skipped objects. An exception is handed to the view's handleError and drops
   * the rest of the batch.
   */
  public void applyMarkers(MarkerItem... markerItems) {
    if (isCancelled()) {
      return;
    }

    final XOneOpenStreetMapView mapView = getMapView();

    if (mapView == null) {
      return;
    }

    if (mapView.getOpenStreetMap() == null) {
      return;
    }

    try {
      for (final MarkerItem markerItem : markerItems) {
        if (markerItem == null) {
          continue;
        }

        if (isCancelled()) {
          return;
        }

        listener.addMarker(markerItem);

        mapView.addOverlay(markerItem.createOverlay(mapView));
      }
    } catch (Exception e) {
      mapView.handleError(e);
    }
  }

  private void browseItems() {
	  
    if (getMapView() == null) {
      return;
    }

    if (isCancelled()) {
      return;
    }

    collection.StartBrowse();

    IXoneObject object = collection.getCurrentItem();

    // From here on, EndBrowse in the finally closes the browse even when createMarker throws or a
    // cancel breaks the loop.
    try {
      while (object != null) {
    	
    	MarkerItem createdMarker = createMarker(object);
    	
        // Passing a MarkerItem[] to the Object... parameter hands over that array itself. It keeps
        // the runtime type that the cast in onProgressUpdate needs, and a null marker is published
        // too and skipped later.
        publish(new MarkerItem[] { createdMarker });

        // Cancellation is checked after moving to the next item, and createMarker checks it again
        // between its lookups.
        if (!collection.MoveNext()) {
          break;
        }

        object = collection.getCurrentItem();

        if (isCancelled()) {
          break;
        }
      }
    } finally {
      collection.EndBrowse();
    }
  }

  /**
   * Returns null when there is no application, no icon field, no app or an empty icon value; a
   * null object throws only after those checks pass.
   */
  public final String resolveIconPath(final IXoneObject itemObject) {
    if (getApplication() == null) {
      return null;
    }

    if (TextUtils.isEmpty(markerIconAttribute)) {
      return null;
    }

    final IXoneApp app = getApp();

    if (app == null) {
      return null;
    }

    if (itemObject == null) {
      throw new NullPointerException("Empty data object");
    }

    final String iconName = rawField(itemObject, markerIconAttribute);

    if (TextUtils.isEmpty(iconName)) {
      return null;
    }

    return Utils.getResolvedPath(
        app.getApplicationName(),
        app.getAppPath(),
        iconName,
        false,
        2);
  }

  /**
   * Returns the first marker property marked as a label, or null; its field supplies the text
   * drawn on the icon.
   */
  public final MarkerProperty findStyle() {
    if (markers.isEmpty()) {
      return null;
    }

    for (final Object item : markers) {
      final MarkerProperty markerProperty = (MarkerProperty) item;

      if (markerProperty.isLabel()) {
        return markerProperty;
      }
    }

    return null;
  }

  /**
   * Returns null when cancelled, or when no location is found and ignoreMissing is set. Without a
   * location and with ignoreMissing false, it throws MissingDataException carrying the address.
   */
  public final MarkerItem createMarker(final IXoneObject itemObject) {
    final String address = rawField(itemObject, addressAttribute);

    // stored coordinates first, the address is geocoded only when they are missing
    GeoPoint geoPoint = coordinatesOf(itemObject);

    if (isCancelled()) {
      return null;
    }

    if (geoPoint == null) {
      geoPoint = geocodeAddress(address);
    }

    if (isCancelled()) {
      return null;
    }

    if (geoPoint == null) {
      if (!ignoreMissing) {
        throw new MissingDataException(address);
      } else {
        return null;
      }
    }

    final Context context = getContext();

    final String imagePath = resolveIconPath(itemObject);

    MarkerIcon markerIcon = buildMarker(context, itemObject);

    // Builds one line per description property, joined with newlines; two properties whose fields
    // hold A and B give A, a newline, then B.
    final StringBuilder description = new StringBuilder();

    for (final Object item : markers) {
      final MarkerProperty markerProperty = (MarkerProperty) item;

      if (description.length() > 0) {
        description.append("\n");
      }

      description.append(getFieldValue(itemObject, markerProperty.getFieldName()));
    }

    final MarkerItem marker = new MarkerItem.PoiItemBuilder()
        .setDataObject(itemObject)
        .setAddress(address)
        .setPosition(geoPoint)
        .setIcon(context, imagePath, markerIcon)
        .setDescription(description.toString())
        .setAnchorX(anchorX)
        .setAnchorY(anchorY)
        .build();

    return marker;
  }

  /**
   * Yields null, meaning no custom icon, unless a context, the object, the application, a label
   * property and non-empty label text are all present. The style comes from properties of the
   * label field. The defaults are black text, a white background, a black border and font size 3.
   */
  public final MarkerIcon buildMarker(
      final Context context,
      final IXoneObject itemObject) {
    if (context == null) {
      return null;
    }

    if (itemObject == null) {
      return null;
    }

    final AppContext application = getApplication();

    if (application == null) {
      return null;
    }

    final MarkerProperty markerProperty = findStyle();

    if (markerProperty == null) {
      return null;
    }

    final String fieldName = markerProperty.getFieldName();

    final String descriptionText = getFieldValue(itemObject, fieldName);

    if (TextUtils.isEmpty(descriptionText)) {
      return null;
    }

    String fontName = fieldProperty(itemObject, fieldName, "marker-fontname");

    // A font name is turned into a path under the application's files before it is used.
    if (!TextUtils.isEmpty(fontName)) {
      fontName = Utils.getResourcePath(
          application.getAppName(),
          application.getAppFilesPath(),
          fontName);
    }

    final int textColor = StringUtils.parseColor(
        fieldProperty(itemObject, fieldName, "marker-forecolor"), Color.BLACK);

    final int fontSize = NumberUtils.parseInt(
        fieldProperty(itemObject, fieldName, "marker-fontsize"),
        3);

    final int backgroundColor = StringUtils.parseColor(
        fieldProperty(itemObject, fieldName, "marker-bgcolor"), Color.WHITE);

    final int borderColor = StringUtils.parseColor(
        fieldProperty(itemObject, fieldName, "marker-bordercolor"), Color.BLACK);

    return new MarkerIcon.MarkerIconBuilder()
        .setText(descriptionText)
        .setFontName(fontName)
        .setTextColor(textColor)
        .setTypeface(AttributeUtils.createTypeface(context, fontSize, application.isInForeground()))
        .setBackgroundColor(backgroundColor)
        .setBorderColor(borderColor).build();
  }

  public final GeoPoint geocodeAddress(final String address) {
    if (getMapView() == null) {
      return null;
    }

    if (TextUtils.isEmpty(address)) {
      return null;
    }

    return geocode(address);
  }

  /**
   * Empty values become 0 and unparseable ones become 0.0; when both end up as 0.0, the object
   * counts as having no coordinates. For example, an empty latitude and an empty longitude give
   * null, so createMarker geocodes the address. A latitude of 40.4 with an empty longitude gives
   * the point 40.4, 0.0.
   */
  public final GeoPoint coordinatesOf(final IXoneObject itemObject) {
    if (TextUtils.isEmpty(latitudeAttribute)
        || TextUtils.isEmpty(longitudeAttribute)) {
      return null;
    }

    String latitude = rawField(itemObject, latitudeAttribute);
    String longitude = rawField(itemObject, longitudeAttribute);

    if (TextUtils.isEmpty(latitude)) {
      latitude = String.valueOf(0);
    }

    if (TextUtils.isEmpty(longitude)) {
      longitude = String.valueOf(0);
    }

    double latitudeDouble = NumberUtils.parseDouble(latitude, 0.0);
    double longitudeDouble = NumberUtils.parseDouble(longitude, 0.0);

	if ((latitudeDouble == 0.0) && (longitudeDouble == 0.0)) {
      return null;
    }

    return new GeoPoint(latitudeDouble, longitudeDouble);
  }

  public String getFieldValue(final IXoneObject itemObject, final String fieldName) {
    try {
      return itemObject.GetRawStringField(fieldName);
    } catch (Exception e) {
      throw ExceptionWrapper.wrap(e);
    }
  }

  /**
   * Asks Geocoder for at most one match and uses the first. No match, or an IOException, gives
   * null, which createMarker treats as a missing location.
   */
  public final GeoPoint geocode(final String address) {
    final Context context = getContext();

    if (context == null) {
      return null;
    }

    try {
      if (!Geocoder.isPresent()) {
        return geocodeFallback(context, address);
      }

      final Geocoder geocoder = new Geocoder(context);

      final List<Address> addresses = geocoder.getFromLocationName(address, 1);

      if (addresses == null || addresses.isEmpty()) {
        return null;
      }

      final Address singleAddress = addresses.get(0);

      return new GeoPoint(
          singleAddress.getLatitude(),
          singleAddress.getLongitude());
    } catch (IOException e) {
      e.printStackTrace();
    }

    return null;
  }

  public static GeoPoint geocodeFallback(Context context, String address) {
    throw new UnsupportedOperationException("Not implemented");
  }

  /**
   * LoadAll runs only when the collection is not yet full, its owner id is not empty and
   * manual-load is not true. Objects are then read by position, up to the count taken after
   * loading.
   */
  private void loadItems() {
    if (getMapView() == null) {
      return;
    }

    if (isCancelled()) {
      return;
    }

    if (!collection.getFull()) {

      if (!hasEmptyOwnerId(collection)) {
        boolean keepManualControl = StringUtils.parseBoolean(
            collProperty(collection, "manual-load"), false);

        if (!keepManualControl) {
          collection.LoadAll();
        }
      }
    }

    if (isCancelled()) {
      return;
    }

    final long objectCount = collection.getCount();

    // Cancellation is checked after each publish; createMarker also returns null when it is
    // cancelled partway through an object.
    for (int i = 0; i < objectCount; i++) {
      publish(new MarkerItem[] {
          createMarker(
              collection.get(i)) });

      if (isCancelled()) {
        return;
      }
    }
  }

  /**
   * A cancelled task only prints the error; otherwise the screen hosting the map shows it.
   */
  private void reportError(final Exception error) {
    if (error == null) {
      return;
    }

    if (isCancelled()) {
      error.printStackTrace();

      return;
    }

    final ScreenController screenController = getViewContext();

    if (screenController != null) {
      screenController.showError(error);
    } else {
      error.printStackTrace();
    }
  }

  public static String nameOf(XmlNode xmlNode) {
    if (xmlNode == null) {
      return null;
    }

    return xmlNode.getAttribute("name");
  }

  /**
   * This helper and the two below rethrow through ExceptionWrapper, so a failure reaches call's
   * catch and becomes its returned result.
   */
  public static String rawField(IXoneObject itemObject, String fieldName) {
    try {
      return itemObject.GetRawStringField(fieldName);
    } catch (Exception e) {
      throw ExceptionWrapper.wrap(e);
    }
  }

  public static String fieldProperty(IXoneObject itemObject, String fieldName, String attrName) {
    try {
      return itemObject.FieldPropertyValue(fieldName, attrName);
    } catch (Exception e) {
      throw ExceptionWrapper.wrap(e);
    }
  }

  public static String collProperty(IXoneCollection collection, String attrName) {
    try {
      return collection.CollPropertyValue(attrName);
    } catch (Exception e) {
      throw ExceptionWrapper.wrap(e);
    }
  }

  /**
   * Each of the four runners passes this task to the matching AsyncTaskHelper method.
   */
  @Override
  public Future runSerially() {
    return AsyncTaskHelper.runSerially(this);
  }

  @Override
  public Future runSeriallyAsyncTask() {
    return AsyncTaskHelper.runSeriallyAsyncTask(this);
  }

  @Override
  public Future runExecutor(ExecutorService executor) {
    return AsyncTaskHelper.runExecutor(this, executor);
  }

  @Override
  public Future postToUiThread(Runnable runnable) {
    return AsyncTaskHelper.postToUiThread(this, runnable);
  }

}
