/*
 * Stand-in for the city picker library (czy.citypicker), served by no registry: see CityPicker.
 */
package czy.citypicker.model;

/** A city offered in the picker's hot-city list. */
public class HotCity extends City {
    public HotCity(String name, String province, String code) {
        super(name, province, code);
    }
}
