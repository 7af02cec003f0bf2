package com.qualara.ac.output.gsar.data.maplayer;

import java.util.ArrayList;
import java.util.List;

/**
 * The events of a map layer: their ids, one point each.
 */
public class MapLayerObjects {
    private final List<Long> eventId = new ArrayList<Long>();

    public void addEvent(Long id) {
        eventId.add(id);
    }

    public List<Long> getEventId() {
        return eventId;
    }

    public int countPoint() {
        return eventId.size();
    }
}
