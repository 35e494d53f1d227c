/*
 * Parses a semicolon-separated index in which each record is a pipe-separated list of tagged
 * fields, and keeps complete records keyed by id along with the list of groups. Each load replaces
 * the previous map and group list, so the index reflects only the latest text, and contains
 * answers from that map.
 */
package image.cache;

import datetime.CalendarDate;
import datetime.DateException;
import datetime.DateUtils;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

class IndexParser implements CacheIndex {
    @Override
    public boolean contains(String id) {
        return entries.containsKey(id);
    }

    @Override
    public void load(String data) throws CacheException {
        // Fresh collections are assigned before the null check, so loading null empties the index.
        entries = new ConcurrentHashMap<>();
        ids = new ArrayList<>();

        if(data == null) {
            return;
        }

        // String.split drops trailing empty pieces; the isEmpty check below skips empty ones
        // elsewhere, such as those from leading or doubled semicolons.
        String[] lines = data.split(";");

        for(String line: lines) {
            if(!line.isEmpty()) {
                String[] parts = line.split("\\|");

                String group = null;
                String id = null;
                CalendarDate date = null;
                String uid = null;

                // Unknown tags are ignored, and a repeated tag keeps its last value.
                for(String part: parts) {

                    if(part.startsWith("g:")) {
                        group = part.substring(2);
                    } else if(part.startsWith("id:")) {
                        id = part.substring(3);
                    } else if(part.startsWith("d:")) {
                        try {
                            // A date that fails to parse aborts the load with CacheException,
                            // leaving the records read so far in place.
                            date = DateUtils.parseCompact(part.substring(2));
                        } catch (Exception e) {
                            throw new CacheException(e.getMessage(), e);
                        }
                    } else if(part.startsWith("map:")) {
                        uid = part.substring(4);
                    }
                }

                // A record missing any of the four fields is dropped; for example "g:a|id:x|map:m"
                // has no date and adds nothing. A repeated id overwrites the earlier entry.
                if(group != null && id != null && date != null && uid != null) {
                    entries.put(id, new IndexEntry(group, date, uid));

                    // Each group is recorded once, in first-seen order.
                    if(!ids.contains(group)) {
                        ids.add(group);
                    }
                }
            }
        }
    }

    private ConcurrentHashMap<String, IndexEntry> entries;
    private ArrayList<String> ids;

    private class IndexEntry {
        private String group;
        private CalendarDate date;
        private String mapName;

        public IndexEntry(String group, CalendarDate date, String mapName) {
            this.group = group;
            this.date = date;
            this.mapName = mapName;
        }
    }
}
