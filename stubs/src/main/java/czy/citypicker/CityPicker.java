/*
 * Stand-in for the city picker library (czy.citypicker: CityPicker, listener.OnPickListener, model.City,
 * HotCity, LocatedCity), which no registry serves. A working dialog: the located city first (tap to
 * pick it, or "重新定位" to ask the host to locate again), then the hot cities it is given; a tap calls
 * onPick with the city and closes the dialog. Its views are built in code, so it needs no resources.
 */
package czy.citypicker;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import czy.citypicker.listener.OnPickListener;
import czy.citypicker.model.City;
import czy.citypicker.model.HotCity;
import czy.citypicker.model.LocatedCity;

public class CityPicker {
    /** Located-row states, as the library numbers them. */
    public static final int LOCATING = 123, SUCCESS = 132, FAILURE = 321;
    private static final String TAG = "czy.citypicker";
    private static final CityPicker INSTANCE = new CityPicker();

    private FragmentManager fragmentManager;
    private boolean animation;
    private LocatedCity locatedCity;
    private int locateState = SUCCESS;
    private List<HotCity> hotCities = new ArrayList<>();
    private OnPickListener listener;
    private PickerDialog dialog;

    public static CityPicker getInstance() {
        return INSTANCE;
    }

    public CityPicker setFragmentManager(FragmentManager fm) {
        this.fragmentManager = fm;
        return this;
    }

    public CityPicker enableAnimation(boolean enable) {
        this.animation = enable;
        return this;
    }

    public CityPicker setLocatedCity(LocatedCity city) {
        this.locatedCity = city;
        this.locateState = city == null ? LOCATING : SUCCESS;
        return this;
    }

    public CityPicker setHotCities(List<HotCity> cities) {
        this.hotCities = cities == null ? new ArrayList<HotCity>() : cities;
        return this;
    }

    public CityPicker setOnPickListener(OnPickListener listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
        if (fragmentManager == null) {
            throw new IllegalStateException("CityPicker: setFragmentManager first");
        }
        dialog = new PickerDialog();
        dialog.show(fragmentManager, TAG);
    }

    /** The host's answer to onLocate: the new located city and the state (SUCCESS or FAILURE). */
    public void locateComplete(LocatedCity city, int state) {
        this.locatedCity = city;
        this.locateState = state;
        if (dialog != null) {
            dialog.fill();
        }
    }

    private void pick(int position, City city) {
        if (listener != null) {
            listener.onPick(position, city);
        }
        if (dialog != null) {
            dialog.dismissAllowingStateLoss();
        }
    }

    /** The picker's dialog: one row per city. */
    public static class PickerDialog extends DialogFragment {
        private LinearLayout list;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog d = new Dialog(getActivity());
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            ScrollView scroll = new ScrollView(getActivity());
            list = new LinearLayout(getActivity());
            list.setOrientation(LinearLayout.VERTICAL);
            list.setBackgroundColor(Color.WHITE);
            scroll.addView(list);
            d.setContentView(scroll);
            if (INSTANCE.animation && d.getWindow() != null) {
                d.getWindow().setWindowAnimations(android.R.style.Animation_InputMethod);
            }
            fill();
            return d;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            if (INSTANCE.dialog == this) {
                INSTANCE.dialog = null;
            }
        }

        void fill() {
            if (list == null) {
                return;
            }
            list.removeAllViews();
            final CityPicker picker = INSTANCE;
            header("当前定位城市");
            LinearLayout located = new LinearLayout(getActivity());
            located.setOrientation(LinearLayout.HORIZONTAL);
            String name = picker.locateState == LOCATING ? "正在定位…"
                    : picker.locateState == FAILURE || picker.locatedCity == null ? "定位失败" : picker.locatedCity.getName();
            TextView city = row(name);
            located.addView(city, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            if (picker.locateState == SUCCESS && picker.locatedCity != null) {
                city.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        picker.pick(0, picker.locatedCity);
                    }
                });
            }
            TextView relocate = row("重新定位");
            relocate.setTextColor(Color.rgb(0x1E, 0x88, 0xE5));
            relocate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    picker.locateState = LOCATING;
                    fill();
                    if (picker.listener != null) {
                        picker.listener.onLocate();
                    }
                }
            });
            located.addView(relocate);
            list.addView(located);
            header("热门城市");
            for (int i = 0; i < picker.hotCities.size(); i++) {
                final int position = i + 1;
                final HotCity hot = picker.hotCities.get(i);
                TextView row = row(hot.getName());
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        picker.pick(position, hot);
                    }
                });
                list.addView(row);
            }
        }

        private void header(String text) {
            TextView header = row(text);
            header.setTextColor(Color.DKGRAY);
            header.setBackgroundColor(Color.rgb(0xEE, 0xEE, 0xEE));
            list.addView(header);
        }

        private TextView row(String text) {
            TextView view = new TextView(getActivity());
            int pad = (int) (12 * getResources().getDisplayMetrics().density);
            view.setPadding(pad, pad, pad, pad);
            view.setGravity(Gravity.CENTER_VERTICAL);
            view.setTextColor(Color.BLACK);
            view.setTextSize(16);
            view.setText(text);
            return view;
        }
    }
}
