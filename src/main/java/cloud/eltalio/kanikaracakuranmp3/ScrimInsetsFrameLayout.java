/*
 * Frame layout that paints a drawable from the insetForeground attribute over the strips covered
 * by system windows, on top of its children. fitSystemWindows stores the insets and turns drawing
 * on; draw then fills the top, bottom, left and right strips with the same drawable.
 */
package cloud.eltalio.kanikaracakuranmp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
    private Drawable scrimDrawable;
    private Rect insets;
    /**
     * Reused for each strip in every draw call, so drawing allocates no rectangles.
     */
    private Rect tempBounds = new Rect();
    private ScrimInsetsFrameLayout.OnInsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (attributes == null) {
            return;
        }

        // Read the scrim drawable
        this.scrimDrawable = attributes.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        attributes.recycle();

        // Drawing stays off until fitSystemWindows supplies insets, since draw has nothing to
        // paint before then.
        this.setWillNotDraw(true);
    }

    public void draw(Canvas canvas) {
        // super.draw runs first so the scrim lands over the background and children.
        super.draw(canvas);
        int width = this.getWidth();
        int height = this.getHeight();
        if (this.insets != null && this.scrimDrawable != null) {
            int sc = canvas.save();
            // Translating by the scroll offset keeps the strips on the visible edges when the
            // content is scrolled; restoreToCount undoes it.
            canvas.translate(this.getScrollX(), this.getScrollY());
            // Example: a 1080 by 1920 view with a top inset of 63, a bottom inset of 126 and no
            // side insets gets a top strip 0,0 to 1080,63 and a bottom strip 0,1794 to 1080,1920,
            // while both side strips have zero width. The side strips run between the top and
            // bottom strips, so corners are not painted twice.
            this.tempBounds.set(0, 0, width, this.insets.top);
            this.scrimDrawable.setBounds(this.tempBounds);
            this.scrimDrawable.draw(canvas);
            this.tempBounds.set(0, height - this.insets.bottom, width, height);
            this.scrimDrawable.setBounds(this.tempBounds);
            this.scrimDrawable.draw(canvas);
            this.tempBounds.set(0, this.insets.top, this.insets.left, height - this.insets.bottom);
            this.scrimDrawable.setBounds(this.tempBounds);
            this.scrimDrawable.draw(canvas);
            this.tempBounds.set(width - this.insets.right, this.insets.top, width, height - this.insets.bottom);
            this.scrimDrawable.setBounds(this.tempBounds);
            this.scrimDrawable.draw(canvas);
            canvas.restoreToCount(sc);
        }
    }

    protected boolean fitSystemWindows(Rect insets) {
        // Copies the rect rather than keeping the caller's. Returning true reports the insets as
        // consumed.
        this.insets = new Rect(insets);
        this.setWillNotDraw(this.scrimDrawable == null);
        this.postInvalidateOnAnimation();
        return true;
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.scrimDrawable != null) {
            // Registering as callback lets an animated drawable invalidate this view;
            // onDetachedFromWindow clears it so the drawable no longer refers to the view.
            this.scrimDrawable.setCallback(this);
        }
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.scrimDrawable != null) {
            this.scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(ScrimInsetsFrameLayout.OnInsetsCallback onInsetsCallback) {
        this.insetsCallback = onInsetsCallback;
    }

    public interface OnInsetsCallback {
    }
}
