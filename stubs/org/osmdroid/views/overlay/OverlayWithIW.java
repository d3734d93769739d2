// Stand-in for org.osmdroid.views.overlay.OverlayWithIW (osmdroid map library): an overlay with an id, a
// title and a snippet.
package org.osmdroid.views.overlay;

/**
 * There is no info window here, unlike osmdroid, which shows the title and snippet in one.
 */
public abstract class OverlayWithIW extends Overlay {

    protected String mId;
    protected String mTitle;
    protected String mSnippet;
    protected Object mRelatedObject;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public void setSnippet(String snippet) {
        mSnippet = snippet;
    }

    public Object getRelatedObject() {
        return mRelatedObject;
    }

    public void setRelatedObject(Object relatedObject) {
        mRelatedObject = relatedObject;
    }
}
