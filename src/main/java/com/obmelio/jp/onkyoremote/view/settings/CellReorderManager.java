/*
 * Lets the user drag a list row to a new place: each touch listener this object makes starts,
 * moves and ends a drag, and they all share this object's state, so only one drag runs at a time.
 * On touch down, a bitmap copy of the row with a shadow is added to the activity's content
 * FrameLayout and the real row is dimmed. Each move then slides the copy vertically with the
 * finger, keeping its left edge fixed. On release the copy is removed and the drop index is worked
 * out from the visible rows' centers; the delegate is told only when that index differs from the
 * starting one.
 */
package com.obmelio.jp.onkyoremote.view.settings;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.obmelio.jp.onkyoremote.R;

class CellReorderManager<T> {
    interface Delegate {
        /**
         * Called once per finished drag with the row's starting index and its index after the
         * move, where the second is already corrected for the row being taken out.
         */
        void onMoveObject(int srcIndex, int dstIndex);
    }

    private Activity _activity;
    private ListView _listView;
    private DisplayMetrics _dm;
    private Delegate _delegate;

    private FrameLayout _contentRoot;
    private ImageView _dragImage;
    /**
     * True from a successful drag start until release or cancel; every listener made by this
     * object reads it, so no second row can start a drag meanwhile.
     */
    private boolean _reordering;
    /**
     * Left margin of the drag image in root coordinates, fixed for the whole drag.
     */
    private int _cellX;
    /**
     * Vertical distance from the finger to the drag image's top in root coordinates, so the image
     * keeps its grip point as the finger moves.
     */
    private int _cellYOffset;

    public CellReorderManager(Activity activity, ListView listView, Delegate delegate) {
        _activity = activity;
        _listView = listView;
        _delegate = delegate;

        _dm = activity.getResources().getDisplayMetrics();
    }

    public View.OnTouchListener makeReorderTouchListener(final View cell, final int position) {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (!_reordering) {
                            onTouchBegin(cell, v, event, position);
                        }
                        // Down is consumed even while another drag runs, so this view keeps
                        // receiving the gesture's later events.
                        return true;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        if (_reordering) {
                            onTouchEnd(cell, v, event, position);
                            return true;
                        }
                        break;

                    case MotionEvent.ACTION_MOVE:
                    // Outside events are handled the same as moves.
                    case MotionEvent.ACTION_OUTSIDE:
                        if (_reordering) {
                            onTouchMove(cell, v, event, position);
                            return true;
                        }
                        break;
                }
                return false;
            }
        };
    }

    private void onTouchBegin(View cell, View touchTarget, MotionEvent event, final int targetPosition) {
        if (_contentRoot == null) {
            _contentRoot = getContentRoot();
        }
        // With no FrameLayout content view there is nowhere to float the image, so no drag starts
        // and later events fall through unhandled.
        if (_contentRoot == null) {
            return;
        }

        // Stops the ListView from taking the gesture over as a scroll while the row is dragged.
        cell.getParent().requestDisallowInterceptTouchEvent(true);
        calcCellOffset(cell, touchTarget, event);
        _reordering = true;

        _dragImage = makeCellImageView(cell);
        _contentRoot.addView(_dragImage);

        cell.setAlpha(0.3f);

        // Places the image at once, so it is not drawn at the frame's top-left until the first
        // move.
        onTouchMove(cell, touchTarget, event, targetPosition);
    }

    private void onTouchMove(View cell, View touchTarget, MotionEvent event, final int targetPosition) {
        setCellImageLocation(touchTarget, event);
    }

    private void onTouchEnd(View cell, View touchTarget, MotionEvent event, final int targetPosition) {
        _reordering = false;

        // _contentRoot is non-null here because _reordering only turns true after it was found.
        _contentRoot.removeView(_dragImage);
        cell.setAlpha(1.0f);
        cell.getParent().requestDisallowInterceptTouchEvent(false);

        int pos = calcMovePosition(cell, touchTarget, event, targetPosition);
        if (pos != targetPosition) {
            _delegate.onMoveObject(targetPosition, pos);
        }
    }

    private int calcMovePosition(View cell, View touchTarget, MotionEvent event, final int targetPosition) {
        // Y of the drag image's vertical middle in list coordinates: the finger's y plus the grip
        // offset gives the image's top, and half the row height is added to that.
        int[] loc = mapLocation(_listView, touchTarget, 0, (int)event.getY() + _cellYOffset + cell.getHeight() / 2);

        int t = _listView.getFirstVisiblePosition();
        int e = _listView.getLastVisiblePosition();

        int p = -1;

        // The first visible row whose center lies below that point is the insertion index;
        // getChildAt counts from the first visible row, hence i - t.
        for (int i = t; i <= e; ++i) {
            View child = _listView.getChildAt(i - t);
            Rect childBounds = mapBounds(_listView, child);

            if (loc[1] < childBounds.centerY()) {
                p = i;
                break;
            }
        }

        // The point is past every visible row, so the drop goes after the last visible one; when
        // that is the list's last row, the drop means "append".
        if (p == -1) {
            p = e + 1;
        }

        // Positions after the source shift down by one once it is taken out. With rows 0-9
        // visible, dragging row 2 below row 5's center but above row 6's stops the loop at 6,
        // which becomes 5, so onMoveObject(2, 5) follows; a drop between rows 2 and 3's centers
        // gives 3, then 2, so nothing moves.
        if (p > targetPosition) {
            p--;
        }

        return p;
    }

    private void calcCellOffset(View cell, View touchTarget, MotionEvent event) {
        int[] cellPos = toRootViewPos(cell);
        int[] touchPos = toRootViewPos(touchTarget, event);

        // The image sits 4dp left of and above the row; at density 2.0 that is 8 pixels.
        _cellX = cellPos[0] - dp(4);
        _cellYOffset = cellPos[1] - dp(4) - touchPos[1];
    }

    private void setCellImageLocation(View touchTarget, MotionEvent event) {
        int[] touchPos = toRootViewPos(touchTarget, event);

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) _dragImage.getLayoutParams();
        lp.leftMargin = _cellX;
        // Only the vertical position follows the finger.
        lp.topMargin = touchPos[1] + _cellYOffset;
        _dragImage.setLayoutParams(lp);
    }

    private FrameLayout getContentRoot() {
        View view = _activity.getWindow().getDecorView().findViewById(android.R.id.content);
        if (view != null && view instanceof FrameLayout) {
            view = (FrameLayout)view;
        } else {
            view = null;
        }
        return (FrameLayout)view;
    }

    private ImageView makeCellImageView(View cell) {
        //// drag to move image view
        NinePatchDrawable shadow = (NinePatchDrawable) _activity.getResources().getDrawable(R.drawable.table_reorder_shadow);
        Rect pad = new Rect();
        shadow.getPadding(pad);
        // The bitmap is the row size plus the shadow's padding; the shadow is stretched over all
        // of it, then the row is drawn at the top-left with a one-pixel gray outline around the
        // row's area.
        Bitmap image = Bitmap.createBitmap(cell.getWidth() + pad.width(), cell.getHeight() + pad.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        shadow.setBounds(0, 0, image.getWidth(), image.getHeight());
        shadow.draw(canvas);
        cell.draw(canvas);

        Paint p = new Paint();
        p.setColor(Color.GRAY);
        p.setStrokeWidth(1);
        p.setStyle(Paint.Style.STROKE);
        canvas.drawRect(0, 0, cell.getWidth(), cell.getHeight(), p);

        ImageView ret = new ImageView(_activity);
        ret.setImageBitmap(image);
        // Only the size is set here; setCellImageLocation supplies the margins that place it.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(image.getWidth(), image.getHeight());
        ret.setLayoutParams(lp);
        ret.setAlpha(0.94f);
        return ret;
    }


    private int[] toRootViewPos(View view, MotionEvent event) {
        return mapLocation(_contentRoot, view, (int)event.getX(), (int)event.getY());
    }

    private int[] toRootViewPos(View view) {
        return mapLocation(_contentRoot, view);
    }

    private Rect mapBounds(View toView, View fromView) {
        int[] loc = mapLocation(toView, fromView, 0, 0);
        return new Rect(loc[0], loc[1], loc[0] + fromView.getWidth(), loc[1] + fromView.getHeight());
    }

    private int[] mapLocation(View toView, View fromView) {
        return mapLocation(toView, fromView, 0, 0);
    }

    /**
     * Converts point (x, y) from fromView's coordinates into toView's using the difference of
     * their window locations: a list at window y 200 and a row at 350 map y 10 to 160.
     */
    private int[] mapLocation(View toView, View fromView, int x, int y) {
        int[] tp = new int[2];
        int[] fp = new int[2];

        toView.getLocationInWindow(tp);
        fromView.getLocationInWindow(fp);

        fp[0] -= tp[0];
        fp[1] -= tp[1];

        fp[0] += x;
        fp[1] += y;

        return fp;
    }

    /**
     * Converts dp to pixels, truncating any fraction.
     */
    private int dp(int dp) {
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, _dm);
    }
}
