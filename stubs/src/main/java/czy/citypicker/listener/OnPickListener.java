/*
 * Stand-in for the city picker library (czy.citypicker), served by no registry: see CityPicker.
 */
package czy.citypicker.listener;

import czy.citypicker.model.City;

public interface OnPickListener {
    /** A city was tapped: position 0 is the located city, then the hot cities in order. */
    void onPick(int position, City data);

    /** The located row asks to locate again; answer with CityPicker.locateComplete. */
    void onLocate();
}
