/*
 * A ShapeDrawable that fills a shape and strokes its border, either around the whole shape or as
 * separate straight lines per side. onDraw uses the per-side lines when any side width is zero or
 * less, drawing only the sides whose width is positive. When all four widths are positive it fills
 * and strokes the shape with antialiasing using strokeWidth.
 */
package app.ui.drawable;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;
import android.os.Build;

public final class BorderDrawable extends ShapeDrawable {
   
   public final int fillColor;
   public final int strokeWidth;
   public final int strokeColor;
   public final int leftWidth;
   public final int topWidth;
   public final int rightWidth;
   public final int bottomWidth;
   
   public BorderDrawable(
         Shape shape,
         int strokeColor,
         int fillColor,
         int strokeWidth,
         int topWidth,
         int rightWidth,
         int bottomWidth)
   {
      super(shape);
      this.strokeColor = strokeColor;
      this.fillColor = fillColor;
      this.strokeWidth = strokeWidth;
      // There is no separate left argument, so the left side always uses strokeWidth.
      this.leftWidth = strokeWidth;
      this.topWidth = topWidth;
      this.rightWidth = rightWidth;
      this.bottomWidth = bottomWidth;
   }
   
   /**
    * On API 31 and up, or for any width other than exactly 1, the width is applied unchanged.
    */
   public final void applyStrokeWidth(Paint paint, float strokeWidth) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S || strokeWidth != 1.0f)
         paint.setStrokeWidth(strokeWidth);
      else
         // Below API 31 a width of exactly 1 is slightly increased
         paint.setStrokeWidth(strokeWidth + 0.01f);
   }
  
   @Override
   public Drawable mutate() {
      // Below API 21, make sure a padding is set before mutating
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
         Rect paddingRect = new Rect();
         // When getPadding reports no padding, an all-zero padding rect is set.
         if (!getPadding(paddingRect))
            setPadding(paddingRect);
      }
      
      return super.mutate();
   }
   
   @Override
   public void onDraw(Shape shape, Canvas canvas, Paint paint) {
      // A fresh Paint is built on each draw, so the paint passed in is never used.
      Paint borderPaint = new Paint();
      // The bottom padding is taken into account when drawing the bottom border
      Rect paddingRect = new Rect();
      getPadding(paddingRect);
      float height = shape.getHeight();
      float width = shape.getWidth();
      // Example: left 2, top 0, right 2, bottom 2 takes this branch, fills the shape, then draws
      // the left, right and bottom lines and skips the top.
      if ((leftWidth <= 0) || (topWidth <= 0) || (rightWidth <= 0) || (bottomWidth <= 0)) {
         borderPaint.setColor(fillColor);
         borderPaint.setStyle(Paint.Style.FILL);
         borderPaint.setStrokeWidth(1f);
         shape.draw(canvas, borderPaint);
         
         borderPaint.setColor(strokeColor);
         borderPaint.setStyle(Paint.Style.STROKE);
         
         if (leftWidth > 0) {
            applyStrokeWidth(borderPaint, leftWidth);
            
            // Lines run along the shape's own edges, so half of each stroke falls outside the
            // shape.
            canvas.drawLine(0f, 0f, 0f, height, borderPaint);
         }
         
         if (topWidth > 0) {
            applyStrokeWidth(borderPaint, topWidth);
            
            canvas.drawLine(0f, 0f, width, 0f, borderPaint);
         }
         
         if (rightWidth > 0) {
            applyStrokeWidth(borderPaint, rightWidth);
            
            canvas.drawLine(width, 0f, shape.getWidth(), height, borderPaint);
         }
   
         if (bottomWidth > 0) {
            applyStrokeWidth(borderPaint, bottomWidth);
            
            // The bottom line is raised by the bottom padding; a height of 100 with a bottom
            // padding of 10 draws it at y = 90.
            canvas.drawLine(0f, height - paddingRect.bottom, width, height - paddingRect.bottom, borderPaint);
         }
      }
      else {
         // Reached only when all four side widths are positive; the per-side widths are then
         // ignored and strokeWidth is used for both passes.
         borderPaint.setAntiAlias(true);
         borderPaint.setColor(fillColor);
         borderPaint.setStyle(Paint.Style.FILL);
         borderPaint.setStrokeWidth(strokeWidth);
         shape.draw(canvas, borderPaint);
         
         borderPaint.setColor(strokeColor);
         borderPaint.setStyle(Paint.Style.STROKE);
         borderPaint.setStrokeWidth(strokeWidth);
         shape.draw(canvas, borderPaint);
      }   
   }
}
