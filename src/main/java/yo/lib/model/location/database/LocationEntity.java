package yo.lib.model.location.database;

import yo.lib.mp.model.location.LocationInfo;

/** One row of the location table: the location id and its info. */
public class LocationEntity {
    public String locationId;
    public LocationInfo locationInfo;
    public boolean savePending;
}
