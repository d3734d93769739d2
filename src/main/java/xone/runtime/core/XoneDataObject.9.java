package xone.runtime.core;

import android.os.Parcelable;
import android.text.TextUtils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneObject;

import exceptions.XoneException;
import formulas.DependencyTracker;
import hashing.RequestBuilder;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import app.data2.ExecutionContext;
import app.data2.ValueHolder;
import activitysupport.ResourceLoader;
import utils.Base642;
import utils.CalendarUtils;
import utils.NumberUtils;
import utils.StringUtils;

@ScriptAllowed
public class XoneDataObject implements IRuntimeObject, IXoneObject, Parcelable {
	public boolean valueChanged;
	public boolean creatingNew;
	public boolean isReadOnly;
	public Calendar creationTime;
	public boolean isDirty;
	public boolean loaded;
	public boolean cacheValues;
	public int changeCount = 0;
	public final int instanceId;
	public boolean frozen;
	public long objectId;
	public String idString;
	public ConcurrentHashMap values;
	public ExecutionContext cache;
	public Vector changedFields;
	public Vector childNames;
	public Hashtable collections;
	public XoneDataCollection ownerCollection;
	public ResourceLoader messages;
	public Object lock;
	public Hashtable formulaCache;

	public void putItem(String key, Object value) {
		valueChanged = false;
		try {
			// Incremented before any early return so the decrement in finally always balances it.
			changeCount++;

			if (StringUtils.isEmpty(key)) {
				return;
			}

			if (key.startsWith("#") || key.startsWith("@")) {
				return;
			}

			if (key.startsWith("%")) {
				setBit(key, value);
				return;
			}

			if (!StringUtils.isEmpty(FieldPropertyValue(key, "bit"))) {
				setBit(key, value);
				return;
			}

			if (!StringUtils.isEmpty(FieldPropertyValue(key, "method"))) {
				return;
			}

			boolean validated = true, validationState;
			boolean allowEqualSet = StringUtils.parseBoolean(FieldPropertyValue(key, "volatile"), false);
			boolean notifyListeners = true;

			// busca antes de cambiar de valor, por las dudas que tenga que
			// cambiar el DepFields aunque el padre no cambie.
			Object oldValue, newValue = value;

			if (key.startsWith("MAP_")) {
				notifyListeners = false;
			}

			boolean isStored = false;

			if (values.containsKey(key))
				oldValue = values.get(key);
			else {
				oldValue = null;

				// Only a key not yet in values is added to childNames, so repeated sets do not
				// duplicate it.
				if (!StringUtils.isEmpty(FieldPropertyValue(key, "xlat")))
					childNames.addElement(key);
			}

			// The cache keeps the value held before this call, and only when there was one.
			cache.remove(key);

			if (oldValue != null)
				cache.put(key, oldValue);

			if (value instanceof String) {
				String strValue = value.toString();

				if (StringUtils.parseBoolean(FieldPropertyValue(key, "validate"), false) & !creatingNew) {
					ValueHolder holder = new ValueHolder(strValue);

					validationState = validateField(key, holder);
					if (!validationState) {
						// A disabled holder vetoes the set. Otherwise the value is kept but marked
						// unvalidated, so no change is recorded.
						if (!holder.isEnabled()) {
							return;
						}
						validated = false;
					}
					strValue = holder.getValue().toString();
				}

				String strType = FieldPropertyValue(key, "type");

				String strEncode;

				if (StringUtils.isEmpty(strType)) {
					strType = "T";
				}

				switch (strType) {
				case "TB":
					newValue = strValue = padToCompanyMapLength(strValue);
					break;

				case "X":
					if (!StringUtils.isEmpty(strValue)) {
						String hashType = FieldPropertyValue(key, "hash-type");
						strEncode = FieldPropertyValue(key, "encode");

						if (!StringUtils.isEmpty(hashType)) {
							strValue = hashValue(strValue, RequestBuilder.parse(hashType), strEncode);
						} else {
							strValue = Base642.encode(StringUtils.toBytes(strValue));
						}
						newValue = strValue;
					}
					break;

				case "TM":
					newValue = strValue = normalizePeriod(strValue);
					break;

				case "TD":
					newValue = strValue = normalizeDate(strValue);
					break;

				case "TC":
					newValue = strValue = formatIdShort(normalizeGuid(strValue));
					break;

				case "TN":
					newValue = strValue = strValue.toUpperCase();
					break;

				case "D":
					if (StringUtils.isEmpty(strValue)) {
						newValue = null;
					} else {
						newValue = StringUtils.parseDate(getOwnerApp().getDateFormat(), strValue);
					}
					break;

				default:
					// A plain "N" parses to a long; any longer N type (for example "N2") parses to
					// a double.
					if (strType.startsWith("N")) {
						if (strType.length() == 1) {
							newValue = NumberUtils.toLong(strValue);
						} else {
							newValue = NumberUtils.toDouble(strValue);
						}
					}
					break;
				}

				// Only values still strings are stored here. Parsed numbers and dates are stored
				// by the block below.
				if (newValue instanceof String) {
					if (StringUtils.parseBoolean(FieldPropertyValue(key, "protect"), false)) {
						String strSize = FieldPropertyValue(key, "size");
						if (!StringUtils.isEmpty(strSize)) {
							notSupported(strValue, NumberUtils.toInt(strSize));
						}
					}

					if (validated) {
						cache.put(key, oldValue);

						if (!key.startsWith("MAP_"))
							notifyListeners = !cacheValues || creatingNew;

						values.put(key, newValue);
						isStored = true;
					}
				}
			}

			if (!(newValue instanceof String) && !isStored) {

				// A numeric ID of 0 counts as no ID and is stored as null.
				if (key.equals("ID") && CalendarUtils.isNumber(newValue) && NumberUtils.toLong(newValue) == 0) {
					newValue = null;
				}

				if (StringUtils.parseBoolean(FieldPropertyValue(key, "validate"), false) && !creatingNew) {
					ValueHolder holder = new ValueHolder(newValue);
					validationState = validateField(key, holder);
					if (!validationState) {
						return;
					}
					newValue = holder.getValue();
				}

				// A "volatile" field is stored even when validation fails.
				if (validated || allowEqualSet) {

					if (oldValue != null)
						cache.put(key, oldValue);
					else
						cache.remove(key);

					// A null value removes the key, because ConcurrentHashMap rejects null values.
					// An empty "D" string and an ID of 0 end here.
					if (newValue == null) {
						values.remove(key);
					} else
						values.put(key, newValue);
				}
			}

			boolean equal = CalendarUtils.areEqual(oldValue, newValue);

			// Equal values count as a change only for "volatile" fields. While caching, nothing
			// counts unless an object is being created.
			if ((!equal || allowEqualSet) && (!cacheValues || creatingNew) && validated) {

				// MAP_ keys change the value without marking the object modified.
				if (notifyListeners) {
					setModified(true);

					if (!changedFields.contains(key)) {
						changedFields.addElement(key);
					}
				}

				valueChanged = true;

				if (isReadOnly) {
					Date now = new Date();

					if (creationTime == null) {
						creationTime = Calendar.getInstance();
					} else {
						creationTime.setTime(now);
					}
				}

				// Disparo el evento tipo DepFields
				synchronized (lock) {
					// Formulas that depend on this key are only flagged here. They are
					// recalculated when the outermost call finishes.
					if (formulaCache != null) {
						Enumeration e = formulaCache.keys();
						String formulaCacheKey;

						while (e.hasMoreElements()) {
							formulaCacheKey = (String) e.nextElement();

							DependencyTracker tracker = (DependencyTracker) formulaCache.get(formulaCacheKey);

							if (tracker.getDependencies().contains(key)) {
								tracker.invalidate();
							}
						}
					}
				}
			}

			if (isDirty && frozen && (ownerCollection.getOwnerObject() != null)) {
				ownerCollection.getOwnerObject().setModified(isDirty);
			}

			if (valueChanged) {

				// With numeric ids the id field is mirrored into objectId.
				if (key.equals(getIdFieldName()) && !ownerCollection.hasStringIds()) {
					objectId = NumberUtils.toLong(newValue);
				}

				String updates = FieldPropertyValue(key, "updates");

				if (!StringUtils.isEmpty(updates)) {
					SetPropertyValue(updates, transformValue(key, updates, newValue));
				}

				if (!cacheValues && ownerCollection != null) {
					if (!restoreMappedFields(key)) {
						String msg = messages.fetch("SYS_MSG_OBJ_PUTITEMFAIL", "{0} failed. Cannot update mapped fields.");

						msg = msg.replace("{0}", "CXoneDataObject::PutItem");
						throw new XoneException(-23231, msg);
					}

					fireOnChange(key);
				}

				// OBJTIMESTAMP and MAP_ keys are excluded so the nested putItem cannot recurse
				// again.
				if (isReadOnly && !key.equals("OBJTIMESTAMP") && !key.startsWith("MAP_") && ((creatingNew) || (!cacheValues))) {
					putItem("OBJTIMESTAMP", creationTime);
				}

				// The nested OBJTIMESTAMP putItem resets valueChanged at its start, so this call's
				// result is set again here.
				valueChanged = true;
			}

			scheduleNotify(key);

		} catch (XoneException e) {
			throw e;
		} catch (Exception e) {
			String msg = e.getMessage();

			String err = messages.fetch("SYS_MSG_GENERALFAIL", "{0} failed. ").replace("{0}", "CXoneDataObject::PutItem");

			if (!TextUtils.isEmpty(msg))
				err += msg;

			throw new XoneException(-10101, e, err);
		} finally {
			changeCount--;

			// Outermost call: recalculate the formulas whose dependencies changed
			if (changeCount <= 0) {
				synchronized (lock) {
					changeCount = 0;
					if (formulaCache != null) {
						String formulaCacheKey;

						Enumeration keys = formulaCache.keys();
						DependencyTracker tracker;

						while (keys.hasMoreElements()) {
							formulaCacheKey = (String) keys.nextElement();

							tracker = (DependencyTracker) formulaCache.get(formulaCacheKey);

							if (tracker.isInvalid()) {
								try {
									tracker.recalculate();
								} catch (Exception e) {
									String msg = e.getMessage();

									String err = messages.fetch("SYS_MSG_GENERALFAIL", "{0} failed. ")
											.replace("{0}", "CXoneDataObject::PutItem");

									if (!TextUtils.isEmpty(msg)) {
										err += msg;
									}

									// Throwing from finally replaces any exception already leaving
									// the try block, so a recalculation failure hides the original
									// error.
									throw new XoneException(-10108, e, err);
								}
							}
						}
					}
				}
			}
		}
	}

	public void setLoaded(boolean load) {
		// Previous state, so unloading an object that was never loaded keeps its id.
		boolean doAutoLoad = loaded;
		loaded = load;

		if (load) {
			// The id is read before values are cleared below.
			Object id = getProperty(getIdFieldName());
			idString = StringUtils.asString(id);

			if (ownerCollection.hasStringIds()) {
				// String ids have no numeric form, so objectId is set to -1.
				objectId = -1;
			} else {
				objectId = NumberUtils.toLong(id);
			}

			Enumeration e = collections.keys();
			while (e.hasMoreElements()) {
				XoneDataCollection curColl = (XoneDataCollection) collections.get(e.nextElement());
				
				curColl.Clear();
				curColl.setFilter(null);
			}

			values.clear();
			cache.clear();
			clearVariables();
			setModified(false);
			
			try {
				// An afterLoad failure is only printed; the object still counts as loaded.
				afterLoad();
			} catch (XoneException e3) {
				e3.printStackTrace();
			}
		} else {
			if (doAutoLoad) {
				objectId = 0;
				idString = null;
			}
		}
	}

}
