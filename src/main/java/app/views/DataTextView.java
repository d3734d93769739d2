/*
 * Shows a data object's property title as a styled label inside a generated layout, sized from its
 * width and height field properties and optionally linkified so links open through
 * ClickableLinkSpan. createView stores the layout inputs into the public fields, takes propName
 * from itemDefinition, runs applyCellStyle and marks the view created. Refresh stores the same
 * inputs and calls refreshContent, which delegates to createView the first time and afterwards
 * re-applies descriptor, style, text and size. The style helpers read those shared fields rather
 * than parameters, so the fields must be set first, and both paths end by telling cellRenderer,
 * when present, whether the text was hidden.
 */
package app.views;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.ViewGroup;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;

import utils.StringUtils;

import errors.ExceptionWrapper;

import java.util.List;

import activitysupport.ActionDispatcher;
import activitysupport.AppContext;
import activitysupport.FloatingView;
import activitysupport.PropertyDescriptor;
import activitysupport.ScreenController;
import activitysupport.WebInteractionListener;

import app.data.AttributeUtils;
import app.data.FieldStyle;
import app.data.LabelProperties;
import app.task.ViewUtils;
import app.ui.callbacks.ClickableLinkSpan;

import layout.LayoutNode;

public final class DataTextView extends BaseTextView implements IXoneView, FloatingView {
	
	/**
	 * Inputs copied in by createView and Refresh and read by every style and sizing helper;
	 * dataObject and itemDefinition are dereferenced without checks in applyCellStyle and
	 * refreshContent, so they must be non-null by then.
	 */
	public WebInteractionListener      cellRenderer;
	public IXoneObject                 dataObject;
	public LayoutNode      			itemDefinition;
	public PropertyDescriptor  cssItem;
	public boolean             forceVisible;
	public boolean                     embedded;
	public String              propName;
	public int                 widthBase;
	public int                 heightBase;
	public int                 widthOffset;
	public int                 heightOffset;
	public int rowIndex;
	public List extraItems;
	
	/**
	 * widthPercent also sets the horizontal text scale, so 80 gives setTextScaleX(0.8f); both
	 * percents are passed to Utils.applyPercent for the layout size.
	 */
	public int                 widthPercent;
	public int                 heightPercent;
	/**
	 * Set only at the end of createView; refreshContent reads it to choose between first-time
	 * creation and an in-place update.
	 */
	public boolean				created;
	/**
	 * Read by the setText override; applyCellStyle sets it from the "autolink" field property
	 * before it sets the title, so the title is linkified on that same call.
	 */
	public boolean				autoLinkEnabled;
	public boolean				floating;
	public Integer				linkColor;
	
	private AppContext getApp() {
		return xoneApp.getInstance();
	}

    public DataTextView(Context context) {
		super(context);
	}

    /**
     * Returns defaultValue instead of failing when there is no data object, no attribute name, an
     * empty stored value or any exception (printed and swallowed); an unset "width" thus yields
     * "-2".
     */
    private String getFieldOrDefault(String attribute, String defaultValue) {
    	if (this.dataObject == null)
    		return defaultValue;

    	if (TextUtils.isEmpty(attribute))
    		return defaultValue;

    	try {
    		final String value = this.dataObject.FieldPropertyValue(this.propName, attribute);

    		if (TextUtils.isEmpty(value))
    			return defaultValue;

    		return value;
    	} catch (Exception e) {
    		e.printStackTrace();
    		return defaultValue;
    	}
 	}
	
	/**
	 * Unlike getFieldOrDefault, failures are rethrown wrapped by ExceptionWrapper rather than
	 * swallowed; an empty value yields null, otherwise the text goes through
	 * StringUtils.parseColor with null as its fallback.
	 */
	private Integer getIntegerProperty(final String attrName) {
		try {
			final String value = this.dataObject.FieldPropertyValue(this.propName, attrName);

			if (TextUtils.isEmpty(value))
				return null;
			
			return StringUtils.parseColor(value, null);
		} catch (Exception e) {
			throw ExceptionWrapper.wrap(e);
		}
	}

    // The owner collection's "scale-fontsize" property decides, falling back to the app setting
    private boolean shouldScaleFont(IXoneObject dataObject) {
    	// No data object means no scaling; without an owner collection isInForeground() is
    	// returned directly, and it is also the default handed to parseBoolean for the collection
    	// property.
    	if (dataObject == null)
    		return false;

    	final AppContext app = this.getApp();

    	final IXoneCollection collection = dataObject.getOwnerCollection();

    	if (collection == null)
    		return app.isInForeground();

    	return StringUtils.parseBoolean(collection.CollPropertyValue("scale-fontsize"), app.isInForeground());
    }

    /**
     * Errors go to handleError only when the host is a XoneBaseActivity; in any other context, or
     * with no Activity found, just the stack trace is printed.
     */
    private void showError(Throwable e) {
		final Object host = this.<ScreenController>getActivity();
		final XoneBaseActivity activity = host instanceof XoneBaseActivity ? (XoneBaseActivity)host : null;

		if (activity != null) {
			activity.handleError(e);
		} else {
			e.printStackTrace();
		}
    }

    /**
     * First-time styling, called from createView: chooses or updates the descriptor, applies font,
     * padding and link settings, sets text and size, then notifies cellRenderer.
     */
    private void applyCellStyle() {
        final String propTitle = this.dataObject.PropertyTitle(this.propName);
        
        int labelWidth = 0;

        boolean clearText = false;

	   	// Embedded views skip ViewUtils.isTextHidden, so clearText stays false for them.
	   	if (this.isNotEmbedded()){
	   		clearText =ViewUtils.isTextHidden(this.dataObject, this.itemDefinition, this.propName);
	   	}

		// While the app is active a fresh LabelProperties is built every time, even for embedded
		// views; otherwise an ActionDispatcher descriptor is refreshed in place, a null one
		// becomes LabelProperties or FieldStyle by the embedded flag, and any other descriptor is
		// kept as given.
		if (this.getApp().isActive()) {
            this.cssItem = new LabelProperties(this.dataObject, this.itemDefinition.getProperty(), 1);
        } else {
            if (this.cssItem instanceof ActionDispatcher) {
                AttributeUtils.updateAttributes(this.dataObject, (ActionDispatcher)this.cssItem, this.propName);
            } else {
                if (this.cssItem == null) {
                    if (this.isNotEmbedded())
                        this.cssItem = new LabelProperties(this.dataObject, this.itemDefinition.getProperty(), 1);
                    else {
                        this.cssItem = new FieldStyle(this.dataObject, this.itemDefinition.getProperty(), 1);                       
                    }
                }
            }
        }
        
        // labelWidth comes from the descriptor; if it is neither LabelProperties nor FieldStyle no
        // style is applied and labelWidth stays 0, which clears the text below.
        if (this.cssItem instanceof LabelProperties) {
        	this.setAutoSize(((LabelProperties)this.cssItem).autoFontSize);
        	AttributeUtils.applyLabelStyle(this, (LabelProperties)this.cssItem, this.getApp().isInitialized(), this.shouldScaleFont(this.dataObject));
        	labelWidth = ((LabelProperties)this.cssItem).labelWidthPx;
        } else {
        	if (this.cssItem instanceof FieldStyle) {
        		this.setAutoSize(((FieldStyle)this.cssItem).autoFontSize);
        		AttributeUtils.applyFieldStyle(this, (FieldStyle)this.cssItem, this.getApp().isInitialized(), this.shouldScaleFont(this.dataObject), null);
        		labelWidth = ((FieldStyle)this.cssItem).labelWidth;
        	}
        }
        
        this.setTag(this.propName);
        
        if (this.isNotEmbedded()){
        	this.applyItemStyle();
        }

        // Add link to this datatextview
        if (this.isNotEmbedded()) {
        	// Both link settings are applied before setText below, so the override already sees
        	// autoLinkEnabled; a null "link-color" leaves the link color as it was.
        	this.autoLinkEnabled = StringUtils.parseBoolean(this.dataObject.FieldPropertyValue(this.propName, "autolink"), false);
        	this.linkColor = this.getIntegerProperty("link-color");

        	if (this.autoLinkEnabled) {
        		this.setAutoLinkMask(
                    Linkify.EMAIL_ADDRESSES |
                    Linkify.MAP_ADDRESSES |
                    Linkify.PHONE_NUMBERS |
                    Linkify.WEB_URLS
                );
        	}

        	if (this.linkColor != null) {
        		this.setLinkTextColor(this.linkColor.intValue());
        	}
        }


        // A labelWidth of 0 or a hidden field clears the text; only a shown title of a
        // non-embedded view gets the layout size applied.
        if (labelWidth == 0) {
        	this.setText(null);
        } else if (clearText) {
        	this.setText(null);
        } else {
        	this.setText(propTitle);
        	if (this.isNotEmbedded()){
        		this.applyLayoutSize();
        	}// apply positioning
        }
        	
        // Applied whatever the text outcome: widthPercent 100 keeps normal glyph width, 50
        // squeezes it to half.
        this.setTextScaleX(this.widthPercent / 100.0f);

        // The hidden flag passed on is true when the text was cleared for either reason.
        if (this.cellRenderer != null){
        	this.cellRenderer.openXoneObject(this.getContext(), this, this.dataObject, this.propName, clearText || (labelWidth == 0),this.getVisibility());
        }
    }

    /**
     * Applies the width and height field properties to the layout params
     */
    private void applyLayoutSize() {
    	// Each dimension is converted to pixels from its field string with its base and offset,
    	// then scaled by its percent through Utils.applyPercent.
    	final AppContext app = this.getApp();

    	String widthProp = this.getFieldOrDefault("width", "-2");
    	String heightProp = this.getFieldOrDefault("height", "-2");

    	int  width = Utils.toPixels(this.getContext(), widthProp,app.getThemeId(),this.widthBase,this.widthOffset);
        int height = Utils.toPixels(this.getContext(), heightProp,app.getVersionCode(),this.heightBase,this.heightOffset);

        // Existing params are changed in place so a parent-specific subclass and its other fields,
        // such as margins, are kept; a plain ViewGroup.LayoutParams is made only when none exist.
        ViewGroup.LayoutParams params = this.getLayoutParams();

        width = Utils.applyPercent(width, this.widthPercent);
        height = Utils.applyPercent(height, this.heightPercent);
        
        if (params == null) {
        	params = new ViewGroup.LayoutParams(width, height);
        } else {
        	params.width = width;
        	params.height = height;
        }
        	
    	// Called even when the params object was reused, so the new width and height cause a new
    	// layout pass.
    	this.setLayoutParams(params);  
    }
    
    @Override
    public void Refresh(Context context,
            AppContext app,
            WebInteractionListener renderer,
            IXoneObject dataObject,
            LayoutNode itemDefinition,
            Boolean forceVisible,
    		PropertyDescriptor descriptor,
    		int baseWidth,
    		int baseHeight,
    		int baseWidthOffset,
    		int baseHeightOffset,
    		int index,
    		List js,
            int widthPercent,
            int heightPercent
		) {
    	// Only stores inputs; propName is recomputed inside refreshContent, and forceVisible is
    	// unboxed, so a null Boolean throws NullPointerException.
    	this.cellRenderer = renderer;
        this.dataObject = dataObject;
        this.itemDefinition = itemDefinition;
        this.forceVisible = forceVisible;
        this.cssItem = descriptor;
        
        this.widthBase 		= baseWidth;
        this.heightBase 	= baseHeight;
        this.widthOffset 	= baseWidthOffset;
        this.heightOffset 	= baseHeightOffset;
        this.rowIndex 		= index;
        this.extraItems 	= js;
        this.widthPercent 	= widthPercent;
        this.heightPercent 	= heightPercent;
    	
    	this.refreshContent();
    }

    @Override
    public void createView(Context context,
            AppContext app,
            WebInteractionListener renderer,
            IXoneObject dataObject,
            LayoutNode itemDefinition,
            Boolean isScrolling,
            Boolean isFixedItem,
            Boolean isCheckItem,
            Boolean forceVisible,
            PropertyDescriptor descriptor,
            int widthBase,
            int heightBase,
            int widthOffset,
            int heightOffset,
            int index,
            List items,
            int widthPercent,
            int heightPercent
		) {
        // Gravity is set only on creation; Refresh does not reset it.
        super.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        
        this.cellRenderer = renderer;
        this.dataObject = dataObject;
        this.itemDefinition = itemDefinition;
        this.forceVisible = forceVisible;
        this.cssItem = descriptor;
        this.widthBase 		= widthBase;
        this.heightBase 	= heightBase;
        this.widthOffset 	= widthOffset;
        this.heightOffset 	= heightOffset;
        this.rowIndex 		= index;
        this.extraItems = items;
        this.widthPercent 	= widthPercent;
        this.heightPercent 	= heightPercent;
        
        
        // Resolved before applyCellStyle, which uses propName for every property lookup.
        this.propName = this.itemDefinition.getProperty().getName();
        
        this.applyCellStyle();
        // Marked only after styling returns, so an exception in applyCellStyle leaves the view to
        // be created again on the next refreshContent.
        this.created = true;
    }

    @Override
    public boolean isFloating() {
    		return this.floating;
    }
    
    /**
     * sets the embedded flag
     */
    public void setEmbedded(boolean isEmbedded){
    	this.embedded = isEmbedded;
    }
    
    public boolean isNotEmbedded(){
    	return !this.embedded;
    }
    /**
     * Gets the activity behind this in the hierarchy
     */
    @SuppressWarnings("unchecked")
	public <T extends ScreenController> T getActivity() {
        Context context = this.getContext();

        // Fast path: the context is already a XoneBaseActivity
        if (context instanceof XoneBaseActivity)
            return (T)context;

        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (T)context;
            }

            // Walk up the context hierarchy until an Activity is found
            context = ((ContextWrapper)context).getBaseContext();
        }

        // No Activity in the chain: null is returned.
        return null;
    }

    @Override
    public void setExternalEnabled(boolean isEnable) {
    }
    
    @Override
	public PropertyDescriptor getCssItem() {
		return this.cssItem;
	}

	@Override
	public IXoneObject getDataObject() {
		return this.dataObject;
	}

	@Override
	public void setFloating(boolean floating) {
		this.floating = floating;
		
	}

	@Override
	public String getPropName() {
		return this.propName;
	}
	
	@Override
	public boolean isCreated() {
		return this.created;
	}

	/**
	 * overrides the setText to replace the URL spans with clickable link spans
	 */
	@Override
	public void setText(CharSequence text, BufferType type) {
		// The base text is set first so getText() returns what TextView stored, including any
		// URLSpans added through the auto-link mask.
		super.setText(text, type);
		if(this.autoLinkEnabled){
			// ClickableLinkSpan needs the data object and property name, so without them the plain
			// URLSpans stay.
			if (this.dataObject == null || TextUtils.isEmpty(this.propName))
				return;
			CharSequence str = this.getText();			
			try {
				// Only a SpannableString is rewritten; other text types keep the links as TextView
				// made them.
				if (str instanceof SpannableString) {
					SpannableString buffer = (SpannableString) str;
					URLSpan[] spans = buffer.getSpans(0, buffer.length(),URLSpan.class);
					for (URLSpan span : spans) {
						
						// The range is read before removal because getSpanStart and getSpanEnd
						// return -1 once a span is detached; the replacement covers the same
						// range.
						int start = buffer.getSpanStart(span);
						int end = buffer.getSpanEnd(span);
						buffer.removeSpan(span);

						String theUrl = span.getURL();

						ClickableLinkSpan sp = new ClickableLinkSpan(this.getContext(), theUrl, this.dataObject, this.propName);
						buffer.setSpan(sp, start, end, 0);
					}
				}
			} catch (Exception ex) {
				// Failures are reported through showError instead of escaping setText.
				this.showError(ex);
			}
		}
	}

	public final void applyItemStyle() {

		final AppContext app = this.getApp();

		// Layout is always applied; padding follows only for a LabelProperties or FieldStyle
		// descriptor.
		ViewUtils.applyItemLayout(this, this.dataObject, this.itemDefinition.getProperty().getName(),
				this.widthBase, this.heightBase, this.widthOffset,
				this.heightOffset, this.widthPercent, this.heightPercent);

		if (this.cssItem instanceof LabelProperties) {

			LabelProperties labelProps = ((LabelProperties) this.cssItem);

			// Padding runs when at least one side is set; with only labelPadTop set, all four
			// values are still passed, the empty ones included.
			if (!(TextUtils.isEmpty(labelProps.labelPadLeft) && TextUtils
					.isEmpty(labelProps.labelPadTop)
					&& TextUtils.isEmpty(labelProps.labelPadRight) && TextUtils
					.isEmpty(labelProps.labelPadBottom))) {

				ViewUtils.applyPadding(
						app,
						this.getContext(),
						this,
						labelProps.labelPadLeft,
						labelProps.labelPadTop,
						labelProps.labelPadRight,
						labelProps.labelPadBottom,
						this.widthBase,
						this.heightBase,
						this.widthOffset,
						this.heightOffset);

			}

		} else {
			if (this.cssItem instanceof FieldStyle) {
				FieldStyle fs = ((FieldStyle) this.cssItem);
				if (!(TextUtils.isEmpty(fs.leftPadding)
						&& TextUtils.isEmpty(fs.topPadding)
						&& TextUtils.isEmpty(fs.rightPadding) && TextUtils
							.isEmpty(fs.bottomPadding))) {

					ViewUtils.applyPadding(
						app,
						this.getContext(),
						this,
						fs.leftPadding,
						fs.topPadding,
						fs.rightPadding,
						fs.bottomPadding,
						this.widthBase,
						this.heightBase,
						this.widthOffset,
						this.heightOffset);
				}
			}
		}
		
	}

	/**
	 * The first call delegates to createView with false for the three flags and returns, so
	 * styling is not applied twice; later calls update style and text in place.
	 */
	public final void refreshContent() {
		if (!this.isCreated()) {
			final Context context = this.getContext();
			final AppContext app = this.getApp();

	        this.createView(
	            context,
	            app,
	            this.cellRenderer,
	            this.dataObject,
	            this.itemDefinition,
	            false,
	            false,
	            false,
				this.forceVisible,
	            this.cssItem,
	            this.widthBase, this.heightBase,
	            this.widthOffset, this.heightOffset,
	            this.rowIndex,
	            this.extraItems,
	            this.widthPercent, this.heightPercent);
			
			return; // Done... bail out.
		}

        this.propName = this.itemDefinition.getProperty().getName();

        final String propTitle = this.dataObject.PropertyTitle(this.propName);
        // Here labelWidth comes from the "labelwidth" field property with 10 passed as default, so
        // a stored "0" hides the title.
        final int 	labelWidth = Utils.toInt(this.dataObject.FieldPropertyValue(this.propName, "labelwidth"), 10);
        // Unlike applyCellStyle, the hidden check also runs for embedded views.
        final boolean clearText = ViewUtils.isTextHidden(this.dataObject, this.itemDefinition, this.propName);
        
        // Same descriptor rules as applyCellStyle, but without the rebuild while the app is
        // active.
        if (this.cssItem instanceof ActionDispatcher) {
            AttributeUtils.updateAttributes(this.dataObject, (ActionDispatcher)this.cssItem, this.propName);
        } else {
            if (this.cssItem == null) {
            	if (this.isNotEmbedded())
            		this.cssItem = new LabelProperties(this.dataObject, this.itemDefinition.getProperty(), 1);
            	else
            		this.cssItem = new FieldStyle(this.dataObject, this.itemDefinition.getProperty(), 1);
            }
        }
       
        
        if (this.cssItem instanceof LabelProperties){
        	AttributeUtils.applyLabelStyle(this, (LabelProperties)this.cssItem, this.getApp().isInitialized(), this.shouldScaleFont(this.dataObject));
        }else{
        	if (this.cssItem instanceof FieldStyle) {
        		AttributeUtils.applyFieldStyle(this, (FieldStyle)this.cssItem, this.getApp().isInitialized(), this.shouldScaleFont(this.dataObject), null);        		
        	}
        }
                
        // Text scale is refreshed only when the title is shown, and layout size and item style
        // only when it is shown in a non-embedded view.
        if (labelWidth == 0) {
        	this.setText(null);
        } else {
			if (clearText) {
				this.setText(null);
			} else {
				this.setText(propTitle);
				this.setTextScaleX(this.widthPercent / 100.0f);
				if (this.isNotEmbedded()) {
					this.applyLayoutSize();
					this.applyItemStyle();
				}
			}
        }
        // Skipped when cellRenderer is null, as in applyCellStyle.
        if (this.cellRenderer != null) {
        	this.cellRenderer.openXoneObject(this.getContext(), this, this.dataObject, this.propName, clearText || (labelWidth == 0), this.getVisibility());
        }
    }
	
}
