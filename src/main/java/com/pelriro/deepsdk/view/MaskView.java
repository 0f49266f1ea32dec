package com.pelriro.deepsdk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelriro.deepsdk.R;

/**
 * Overlay drawn over a camera view. drawType picks what onDraw paints: 1 is the crop frame with a
 * moving scan line, 2 is a center crosshair, and 3 is the ID field outlines. Any other value,
 * including the default 0, draws nothing.
 */
public class MaskView
        extends View {
    //------------------------------------------
    // region  VARIABLES
    // ------------------------------------------
    public static final String TAG = MaskView.class.getSimpleName();

    // Used to draw shapes, fill colors, etc.
    private Paint paint;
    private int maskColor;
    private int lineColor; // Color of the crosshair
    private final int cornerThickness = 10; // Thickness of the corner lines
    private int cornerLength; // Length of the corner lines (set in pixels)
    private int drawType;
    private final int crosshairLength = 50; // Length of each crosshair line
    private final int cropStrokeWidth = 10;
    private final int scanInset = 5;
    private final int scanSpeed = 5;
    private final int cropLineThickness = 10;
    private Rect cropRect;
    private Rect scanDestRect;
    private Bitmap scanBitmap;
    private int scanY;
    private boolean firstFrame;
    private final int designWidth = 856;
    /**
     * Field boxes below are authored against this 856 x 540 card and scaled to the measured view
     * size, so the view's aspect ratio decides how closely they fit a real card.
     */
    private final int designHeight = 540;

    // Field rectangles in design coordinates (856 x 540)
    private int outlineStrokeWidth = 3;
    private int nameLeftDesign = 60, nameTopDesign = 60, nameWidthDesign = 400, nameHeightDesign = 65;
    private int sexLeftDesign = 60, sexTopDesign = 130, sexWidthDesign = 170, sexHeightDesign = 60;
    private int nationLeftDesign = 230, nationTopDesign = 130, nationWidthDesign = 230, nationHeightDesign = 60;
    private int birthLeftDesign = 60, birthTopDesign = 195, birthWidthDesign = 400, birthHeightDesign = 60;
    private int addressLeftDesign = 60, addressTopDesign = 260, addressWidthDesign = 465, addressHeightDesign = 155;
    private int numberLeftDesign = 60, numberTopDesign = 420, numberWidthDesign = 705, numberHeightDesign = 70;
    /**
     * Each field is stored as left, top, width and height. Right and bottom are derived in
     * layoutRects.
     */
    private int expiryLeftDesign = 530, expiryTopDesign = 80, expiryWidthDesign = 260, expiryHeightDesign = 320;

    // Real-world Rects calculated based on measured view size
    private Rect nameRect, sexRect, nationRect, birthDateRect, addressRect, numberRect, expiryRect;

    //------------------------------------------
    // region  METHODS
    //------------------------------------------

    public MaskView(Context context) {
        super(context);
        initResources();
    }

    public MaskView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initResources();
    }

    private void initResources() {
        paint = new Paint();
        paint.setAntiAlias(true); // Smooth edges
        scanBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.default_scan_line);
        maskColor = 0x60000000; // Semi-transparent black
        lineColor = 0xFF00FF00; // Green color
        // At density 3.0 this gives 60 px.
        cornerLength =  (int) (getContext().getResources().getDisplayMetrics().density*20); // 20dp
        firstFrame =  true;
    }

    // Draw a crosshair in the middle of the view
    private void drawCrosshair(Canvas canvas) {
        paint.setColor(lineColor); // Set the line color to green
        paint.setStrokeWidth(cornerThickness); // Set the thickness of the lines
        int viewWidth = getMeasuredWidth();
        int viewHeight = getMeasuredHeight();

        int centerX = viewWidth / 2;
        int centerY = viewHeight / 2;
        // For center (vertical line)
        canvas.drawLine(centerX, centerY - crosshairLength / 2, centerX, centerY + crosshairLength / 2, paint);

        // Horizontal line (length from centerX - crosshairLength/2 to centerX + crosshairLength/2)
        canvas.drawLine(centerX - crosshairLength / 2, centerY, centerX + crosshairLength / 2, centerY, paint);
    }

    private void updateCropRect() {
        // The crop area is the middle three fifths of the view. A 1080 x 1920 view gives left 216,
        // top 384, right 864 and bottom 1536.
        int viewWidth = getMeasuredWidth();
        int viewHeight = getMeasuredHeight();

        int leftLine = viewWidth / 5;
        int topLine = viewHeight / 5;
        // This is four times leftLine, not viewWidth minus leftLine. With integer division the
        // right margin can be wider by a few pixels.
        int rightLine = leftLine * 4;
        int bottomLine = topLine * 4;
        // Create cropRect if it doesn't exist
        if (cropRect == null) {
            cropRect = new Rect();
        }
        cropRect.left   = leftLine;
        cropRect.right  = rightLine;
        cropRect.top    = topLine;
        cropRect.bottom = bottomLine;
        // Init scan line
        if(scanDestRect == null) {
            scanDestRect = new Rect();
        }
        scanDestRect.left  = cropRect.left + scanInset;
        scanDestRect.right = cropRect.right - scanInset;
        scanDestRect.top    = scanY - scanBitmap.getHeight() / 2;
        scanDestRect.bottom = scanY + scanBitmap.getHeight() / 2;
    }

    private void drawCropOverlay(Canvas canvas) {
        // This must run before the firstFrame check, because cropRect is first allocated here and
        // that check reads cropRect.top.
        updateCropRect();
        if(firstFrame){
            firstFrame = false;
            // A new draw mode restarts the scan line at the top edge of the crop area.
            scanY =  cropRect.top;
        }
        /* Draw a semi-transparent overlay and a green rectangle outline to indicate the crop area */
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        // Fill the mask area with a semi-transparent black color
        paint.setColor(maskColor);
        paint.setStyle(Paint.Style.FILL);
        // Top rectangle (outside crop area)
        canvas.drawRect(0, 0, width, cropRect.top, paint);

        // Left rectangle (outside crop area)
        canvas.drawRect(0, cropRect.top, cropRect.left, cropRect.bottom + 1, paint);

        // Right rectangle (outside crop area)
        canvas.drawRect(cropRect.right + 1, cropRect.top, width, cropRect.bottom + 1, paint);

        // Bottom rectangle (outside crop area)
        canvas.drawRect(0, cropRect.bottom + 1, width, height, paint);
        // Set line color for the crop rectangle
        paint.setColor(lineColor);
        // The corner marks are filled rects because the style is still FILL, so this stroke width
        // has no effect on them.
        paint.setStrokeWidth(cropLineThickness);
        // Top-left corner
        canvas.drawRect(cropRect.left, cropRect.top, cropRect.left + cornerLength, cropRect.top + cornerThickness, paint); // Horizontal
        canvas.drawRect(cropRect.left, cropRect.top, cropRect.left + cornerThickness, cropRect.top + cornerLength, paint); // Vertical

        // Top-right corner
        canvas.drawRect(cropRect.right - cornerLength, cropRect.top, cropRect.right, cropRect.top + cornerThickness, paint); // Horizontal
        canvas.drawRect(cropRect.right - cornerThickness, cropRect.top, cropRect.right, cropRect.top + cornerLength, paint); // Vertical

        // Bottom-left corner
        canvas.drawRect(cropRect.left, cropRect.bottom - cornerThickness, cropRect.left + cornerLength, cropRect.bottom, paint); // Horizontal
        canvas.drawRect(cropRect.left, cropRect.bottom - cornerLength, cropRect.left + cornerThickness, cropRect.bottom, paint); // Vertical

        // Bottom-right corner
        canvas.drawRect(cropRect.right - cornerLength, cropRect.bottom - cornerThickness, cropRect.right, cropRect.bottom, paint); // Horizontal
        canvas.drawRect(cropRect.right - cornerThickness, cropRect.bottom - cornerLength, cropRect.right, cropRect.bottom, paint); // Vertical
        // Move the scan line down each frame and wrap back to the top of the crop area
        scanY += scanSpeed;
        // At 5 px per frame, a 1152 px tall crop area takes about 230 frames to sweep before it
        // wraps.
        if (scanY >= cropRect.bottom) {
            scanY= cropRect.top;
        }
        // scanDestRect was computed in updateCropRect from scanY as it stood before this frame's
        // step.
        canvas.drawBitmap(scanBitmap, null, scanDestRect, paint);
        // Invalidate the view to trigger a redraw and create the animation effect
        postInvalidateDelayed(10); // Redraw every 10 milliseconds
    }

    /**
     * New Rect objects are created on every measure. A Rect handed out earlier by getNumberRect
     * keeps the old coordinates.
     */
    private void layoutRects(int width, int height) {
        // Name: left, right, top, bottom
        nameRect = new Rect();
        nameRect.left = scaleWidth(nameLeftDesign, width);
        nameRect.right = nameRect.left + scaleWidth(nameWidthDesign, width);
        nameRect.top = scaleHeight(nameTopDesign, height);
        nameRect.bottom = nameRect.top + scaleHeight(nameHeightDesign, height);

        // Sex: left, right, top, bottom
        sexRect = new Rect();
        sexRect.left = scaleWidth(sexLeftDesign, width);
        sexRect.right = sexRect.left + scaleWidth(sexWidthDesign, width);
        sexRect.top = scaleHeight(sexTopDesign, height);
        sexRect.bottom = sexRect.top + scaleHeight(sexHeightDesign, height);

        // Nationality: left, right, top, bottom
        nationRect = new Rect();
        nationRect.left = scaleWidth(nationLeftDesign, width);
        nationRect.right = nationRect.left + scaleWidth(nationWidthDesign, width);
        nationRect.top = scaleHeight(nationTopDesign, height);
        nationRect.bottom = nationRect.top + scaleHeight(nationHeightDesign, height);

        // BirthDate: left, right, top, bottom
        birthDateRect = new Rect();
        birthDateRect.left = scaleWidth(birthLeftDesign, width);
        birthDateRect.right = birthDateRect.left + scaleWidth(birthWidthDesign, width);
        birthDateRect.top = scaleHeight(birthTopDesign, height);
        birthDateRect.bottom = birthDateRect.top + scaleHeight(birthHeightDesign, height);

        // Address: left, right, top, bottom
        addressRect = new Rect();
        addressRect.left = scaleWidth(addressLeftDesign, width);
        addressRect.right = addressRect.left + scaleWidth(addressWidthDesign, width);
        addressRect.top = scaleHeight(addressTopDesign, height);
        addressRect.bottom = addressRect.top + scaleHeight(addressHeightDesign, height);

        // Number: left, right, top, bottom
        numberRect = new Rect();
        numberRect.left = scaleWidth(numberLeftDesign, width);
        numberRect.right = numberRect.left + scaleWidth(numberWidthDesign, width);
        numberRect.top = scaleHeight(numberTopDesign, height);
        numberRect.bottom = numberRect.top + scaleHeight(numberHeightDesign, height);

        // Expiry: left, right, top, bottom
        expiryRect = new Rect();
        expiryRect.left = scaleWidth(expiryLeftDesign, width);
        expiryRect.right = expiryRect.left + scaleWidth(expiryWidthDesign, width);
        expiryRect.top = scaleHeight(expiryTopDesign, height);
        expiryRect.bottom = expiryRect.top + scaleHeight(expiryHeightDesign, height);
    }

    // Linear scaling for width (horizontal)
    private int scaleWidth(int designX, int viewWidth) {
        // Truncates toward zero. For example, 60 / 856 * 1080 = 75.7, which gives 75 px.
        return (int) ((designX / (float) designWidth) * viewWidth);
    }

    // Linear scaling for height (vertical)
    private int scaleHeight(int designY, int viewHeight) {
        return (int) ((designY / (float) designHeight) * viewHeight);
    }

    /**
     * The address crop skips the first 17% of the address field and the number crop
     * skips the first 30% of the number field.
     */
    private int addressLeft(){
        // With a 465 px wide field, this is left + 79 and the width is 385, so the crop stays
        // inside the field.
        return (int) (addressRect.left + addressRect.width() * 0.17f);
    }
    private int addressWidth(){
        return (int) (addressRect.width() * 0.83);
    }

    private int numberLeft() {
        return (int) (numberRect.left + numberRect.width() * 0.3f);
    }

    private int numberWidth () {
        return (int) (numberRect.width() * 0.7);
    }

    /**
     * The style is set to STROKE here, so outlines are drawn hollow. Mode 1 sets FILL again before
     * it draws.
     */
    private void drawRectOutlines(Canvas canvas) {
        paint.setStrokeWidth(outlineStrokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        // drawLine ignores the paint style, so the crosshair in mode 2 needs no style of its own.
        paint.setColor(lineColor); // Set green color

        // Draw all the rectangles
        canvas.drawRect(nameRect, paint);
        canvas.drawRect(sexRect, paint);
        canvas.drawRect(nationRect, paint);
        canvas.drawRect(birthDateRect, paint);
        canvas.drawRect(addressRect, paint);
        canvas.drawRect(numberRect, paint);
        canvas.drawRect(expiryRect, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Coordinate calculated from measureWidth and measureHeight
        layoutRects(getMeasuredWidth(), getMeasuredHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        switch (drawType) {
            case CameraView.SCAN_BARCODE:
                drawCropOverlay(canvas);
                break;
            case CameraView.CALIBRATE:
                drawCrosshair(canvas);
                break;
            case CameraView.DETECT_ID:
                drawRectOutlines(canvas);
                break;
        }
    }

    public void setDrawType(int drawType) {
        this.drawType = drawType;
        // Resetting firstFrame makes mode 1 start its scan line at the top of the crop area again.
        firstFrame = true;
        postInvalidateDelayed(10);
    }

    @NonNull
    public final Bitmap cropNameBitmap(@NonNull Bitmap bitmap) {
        // Rect coordinates are in view pixels, so the bitmap must match the measured view size. A
        // rect outside the bitmap makes createBitmap throw IllegalArgumentException.
        return Bitmap.createBitmap(bitmap, nameRect.left, nameRect.top, nameRect.width(), nameRect.height());
    }
    @NonNull
    public final Bitmap cropNationBitmap(@NonNull Bitmap bitmap) {
        return Bitmap.createBitmap(bitmap, nationRect.left, nationRect.top, nationRect.width(), nationRect.height());
    }
    @NonNull
    public final Bitmap cropAddressBitmap(@NonNull Bitmap bitmap) {
        return Bitmap.createBitmap(bitmap, addressLeft(), addressRect.top, addressWidth(), addressRect.height());
    }
    @NonNull
    public final Bitmap cropNumberBitmap(@NonNull Bitmap bitmap) {
        return Bitmap.createBitmap(bitmap, numberLeft(), numberRect.top, numberWidth(), numberRect.height());
    }

    public final Rect getNumberRect() {
        // Returns the internal Rect itself. Changing it alters both the outline and
        // cropNumberBitmap until the next measure.
        return numberRect;
    }
}
