/*
 * Stand-in for the city picker library (czy.citypicker), served by no registry: see CityPicker.
 */
package czy.citypicker.model;

/** The city the device is located in, shown first in the picker. */
public class LocatedCity extends City {
    public LocatedCity(String name, String province, String code) {
        super(name, province, code);
    }
}
