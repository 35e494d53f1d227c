package app.zenlelin;

import android.content.SharedPreferences;
import android.util.SparseArray;

public class KitchenServerConfig {

    public static SparseArray<PrinterEndpoint> loadKitchenServers(SharedPreferences preferences) {
        SparseArray<PrinterEndpoint> result = new SparseArray<>();

        int[] serverIds = readServerIds(preferences);
        for (int id : serverIds) {
            String ipAddress = preferences.getString("KitchenServer_" + id + "_IpAddress", "192.168.0.17").trim();
            // Each server falls back to defaults derived from its id, for example id 2 gives
            // instance 2, config 2 and broker port 8101; the port falls back to 8001.
            PrinterEndpoint server = new PrinterEndpoint(id, ipAddress, preferences.getInt("KitchenServer_" + id + "_PortNumber", 8001), preferences.getInt("KitchenServer_" + id + "_InstanceId", id), preferences.getInt("KitchenServer_" + id + "_ConfigNumber", id), preferences.getInt("KitchenServer_" + id + "_MessageBrokerPort", id + 8099));

            result.put(id, server);
        }

        return result;
    }

    // Server ids are numbered from 1
    private static int[] readServerIds(SharedPreferences preferences) {
        // With no stored count a single server with id 1 is assumed; a count of zero yields no
        // servers.
        final int serverCount = preferences.getInt("KitchenServersCount", 1);

        int[] result = new int[serverCount];
        for (int index = 0; index < serverCount; index++) {
            result[index] = index + 1;
        }

        return result;
    }
}
