/*
 * Stand-in for the city picker library (czy.citypicker), served by no registry: see CityPicker.
 */
package czy.citypicker.model;

public class City {
    private final String name;

    /** The picker shows and hands back the name alone; province and code are what callers pass. */
    public City(String name, String province, String code) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
