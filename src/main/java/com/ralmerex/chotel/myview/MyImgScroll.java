/*
 * start is the single entry point. It stops any pending turn, copies the views, loads pictures,
 * wires clicks, builds the dots, sets a fresh adapter and page listener, and schedules turning.
 * The nextPage runnable advances one page and posts itself again, so scheduleNextPage both starts
 * and restarts the cycle. Touches and window attach or detach only stop or reschedule that
 * runnable, while markDot follows onPageSelected.
 */
package com.ralmerex.chotel.myview;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralmerex.chotel.bean.ImageBean;
import com.ralmerex.chotel.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Picture carousel: one page per view, each ImageView showing its image's small picture, a row
 * of dots marking the page shown, a tap reporting the page's position, and (with a scroll time
 * above 0) a turn to the next page every scroll time, paused while a finger is down.
 */
public class MyImgScroll extends ViewPager {

    public interface OnSingleTouchListener {
        void onSingleTouch(int position);
    }

    private static final int PAGE_TURN_MS = 600;

    private final List<View> pages = new ArrayList<View>();
    private final List<View> dots = new ArrayList<View>();
    private int focusedDot;
    private int normalDot;
    private int scrollTime;
    private OnSingleTouchListener singleTouchListener;

    private final Runnable nextPage = new Runnable() {
        @Override
        public void run() {
            if (pages.size() > 1) {
                // The modulo wraps from the last page to the first: with 3 pages, page 2 turns to
                // 0.
                setCurrentItem((getCurrentItem() + 1) % pages.size(), true);
            }
            // Reposting keeps the cycle running every scrollTime ms; with a single page it keeps
            // ticking without turning.
            scheduleNextPage();
        }
    };

    public MyImgScroll(Context context) {
        super(context);
    }

    public MyImgScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSingleTouchListener(OnSingleTouchListener listener) {
        singleTouchListener = listener;
    }

    /**
     * Shows the views as pages with the images' small pictures; builds one dot each in dotsLayout
     * from dotLayoutId (its view dotViewId takes the focused or normal drawable); turns the page
     * every scrollTime milliseconds when that is above 0.
     */
    public void start(Context context, List<View> views, int scrollTime, LinearLayout dotsLayout,
                      int dotLayoutId, int dotViewId, int focusedDot, int normalDot, List<ImageBean> images) {
        // Clears any turn left pending by an earlier start before scrollTime is replaced.
        stopScroll();
        pages.clear();
        pages.addAll(views);
        this.scrollTime = scrollTime;
        this.focusedDot = focusedDot;
        this.normalDot = normalDot;

        for (int i = 0; i < pages.size(); i++) {
            View page = pages.get(i);
            // Only ImageView pages that have an image at the same index get a picture; other pages
            // are shown as given.
            if (page instanceof ImageView && images != null && i < images.size()) {
                ImageLoader.loadImage(context, images.get(i).getSmallPic(), (ImageView) page);
            }
            // A final copy of i lets each listener report its own page index.
            final int position = i;
            page.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (singleTouchListener != null) {
                        singleTouchListener.onSingleTouch(position);
                    }
                }
            });
        }

        dots.clear();
        if (dotsLayout != null) {
            dotsLayout.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(context);
            for (int i = 0; i < pages.size(); i++) {
                // The dot is inflated against dotsLayout for its layout parameters but attached by
                // hand. The list keeps the inner dotViewId view, which markDot skips if it is
                // null.
                View item = inflater.inflate(dotLayoutId, dotsLayout, false);
                dotsLayout.addView(item);
                dots.add(item.findViewById(dotViewId));
            }
        }

        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = pages.get(position);
                // A view can have only one parent, so a page still held by an old container is
                // detached first, for example after start is called again with the same views.
                if (page.getParent() instanceof ViewGroup) {
                    ((ViewGroup) page.getParent()).removeView(page);
                }
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // Removes every page listener, including any added elsewhere, so repeated starts don't
        // stack dot listeners.
        clearOnPageChangeListeners();
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                markDot(position);
            }
        });
        // The new adapter opens on page 0, so the first dot is lit before any page change arrives.
        markDot(0);

        if (scrollTime > 0) {
            new ViewPagerScroller(context).attachTo(this, PAGE_TURN_MS);
            scheduleNextPage();
        }
    }

    /** Stops turning the pages. */
    public void stopScroll() {
        removeCallbacks(nextPage);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        // This runs before the children see the event, so a finger down pauses turning even when a
        // child handles the touch, and a lift or cancel restarts the full delay.
        if (action == MotionEvent.ACTION_DOWN) {
            stopScroll();
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            scheduleNextPage();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes turning when the pager is shown again; with scrollTime 0, scheduleNextPage only
        // clears.
        scheduleNextPage();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the posted runnable so it doesn't keep turning pages of a detached pager.
        stopScroll();
        super.onDetachedFromWindow();
    }

    private void scheduleNextPage() {
        // Removing first keeps at most one turn pending, however often this is called.
        removeCallbacks(nextPage);
        if (scrollTime > 0) {
            postDelayed(nextPage, scrollTime);
        }
    }

    private void markDot(int position) {
        for (int i = 0; i < dots.size(); i++) {
            if (dots.get(i) != null) {
                dots.get(i).setBackgroundResource(i == position ? focusedDot : normalDot);
            }
        }
    }
}
