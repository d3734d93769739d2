/*
 * Holds at most one open file descriptor and PdfRenderer pair. setFile closes the previous pair
 * before opening the next, and close releases both. getItemCount reads the renderer, so a closed
 * adapter shows no items. listWidth is taken when view holders are created and sets the rendered
 * width. Each bind renders its page afresh into a new bitmap.
 */
package pdfpages;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;

import errors.ExceptionWrapper;

/**
 * The pages of one PDF file, each rendered by the platform's PdfRenderer into an image as wide as
 * the list (or at the page's own size at the screen's density before the list is laid out).
 */
public final class PdfPagesAdapter extends RecyclerView.Adapter<PdfPagesAdapter.PageHolder> {
    public static final class PageHolder extends RecyclerView.ViewHolder {
        public final ImageView imageView;

        public PageHolder(ImageView imageView) {
            super(imageView);
            this.imageView = imageView;
        }
    }

    private final Context context;
    private ParcelFileDescriptor descriptor;
    private PdfRenderer renderer;
    private int listWidth;

    public PdfPagesAdapter(Context context) {
        this.context = context;
    }

    /** Shows the pages of the file, in place of the file shown before. */
    public void setFile(File file) {
        // The old renderer and descriptor are released before the new file is opened.
        close();
        try {
            descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(descriptor);
        } catch (IOException e) {
            // If opening fails, the adapter is left empty and the list is told so before the
            // exception leaves setFile.
            close();
            notifyDataSetChanged();
            throw ExceptionWrapper.wrap(e);
        }
        notifyDataSetChanged();
    }

    public void close() {
        try {
            if (renderer != null)
                renderer.close();
            if (descriptor != null)
                descriptor.close();
        } catch (IOException ignored) {
            // The file was only read.
        }
        // The fields are cleared even when closing the descriptor throws, so a later close or
        // setFile does not close them a second time.
        renderer = null;
        descriptor = null;
    }

    @Override
    public PageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // This is the parent's width when the holder is created. It is 0 before layout, and then
        // renderPage falls back to the page's own size.
        listWidth = parent.getWidth();
        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return new PageHolder(imageView);
    }

    @Override
    public void onBindViewHolder(PageHolder holder, int position) {
        holder.imageView.setImageBitmap(renderPage(position));
    }

    /** The page as a bitmap on a white ground. */
    public Bitmap renderPage(int position) {
        // A PdfRenderer allows only one open page at a time, so the page is closed in finally even
        // when rendering fails.
        PdfRenderer.Page page = renderer.openPage(position);
        try {
            int pageWidth = page.getWidth();
            int pageHeight = page.getHeight();
            // Page sizes are in points (1/72 inch). A 612-point-wide page on a 320 dpi screen
            // therefore renders 612*320/72 = 2720 pixels wide.
            int width = listWidth > 0 ? listWidth
                    : Math.round(pageWidth * context.getResources().getDisplayMetrics().densityDpi / 72f);
            // The height keeps the page's aspect ratio: a 1080-pixel list and a 612x792 page give
            // round(1080*792/612) = 1398. Both the divisor and the result are held at 1 or more.
            int height = Math.max(1, Math.round((float) width * pageHeight / Math.max(1, pageWidth)));
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), height, Bitmap.Config.ARGB_8888);
            // render draws only the page's content, so the white fill gives the page its
            // background.
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            return bitmap;
        } finally {
            page.close();
        }
    }

    @Override
    public int getItemCount() {
        return renderer == null ? 0 : renderer.getPageCount();
    }
}
