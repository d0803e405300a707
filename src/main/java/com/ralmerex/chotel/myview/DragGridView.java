/*
 * A long press stores dragPosition and asks the ImageChoiceAdapter to hide that cell. While
 * dragPosition is set, onTouchEvent takes every event and moves the item whenever the finger
 * enters another cell. On release it either removes the image (finger outside the grid) or just
 * ends the drag, then resets dragPosition and calls showView.
 */
package com.ralmerex.chotel.myview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.ralmerex.chotel.adapter.ImageChoiceAdapter;
import com.ralmerex.chotel.bean.ImageBean;

/**
 * 可拖动排序的图片网格：长按一张图片后拖动改变顺序，拖出网格松手即删除该图片。
 * 第 0 格（计数格）不可拖动。
 */
public class DragGridView extends GridView {

    private ImageChoiceAdapter.OnDeleteListener deleteListener;
    private int dragPosition = INVALID_POSITION;

    public DragGridView(Context context) {
        super(context);
        init();
    }

    public DragGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setOnDeleteListener(ImageChoiceAdapter.OnDeleteListener listener) {
        this.deleteListener = listener;
    }

    private void init() {
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning false leaves the long press unhandled, so cell 0 and any other adapter
                // never start a drag.
                if (position == 0 || !(getAdapter() instanceof ImageChoiceAdapter)) {
                    return false;
                }
                dragPosition = position;
                ((ImageChoiceAdapter) getAdapter()).hideView(position);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragPosition == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        ImageChoiceAdapter adapter = (ImageChoiceAdapter) getAdapter();
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                int target = pointToPosition(x, y);
                // Each move hands one step to the adapter and dragPosition follows the item:
                // dragging from cell 3 over cell 5 calls onItemMoved(3, 5), and dragPosition
                // becomes 5.
                if (target != INVALID_POSITION && target != 0 && target != dragPosition) {
                    adapter.onItemMoved(dragPosition, target);
                    dragPosition = target;
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Event coordinates are relative to this view, so a negative value or one beyond
                // its size means the finger has left the grid.
                boolean outside = x < 0 || y < 0 || x > getWidth() || y > getHeight();
                // A cancelled gesture never deletes; it only ends the drag.
                if (outside && ev.getAction() == MotionEvent.ACTION_UP) {
                    ImageBean image = adapter.getImageBean(dragPosition);
                    // The image is taken out of the adapter's list here, and the listener hears of
                    // it afterwards.
                    adapter.getImages().remove(image);
                    if (deleteListener != null) {
                        deleteListener.onDelete(image);
                    }
                }
                dragPosition = INVALID_POSITION;
                adapter.showView();
                return true;
        }
        // Other actions are also swallowed while a drag is under way.
        return true;
    }
}
