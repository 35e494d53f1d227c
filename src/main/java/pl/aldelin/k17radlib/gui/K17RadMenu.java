/*
 * Shows a menu described by a JSON string from the launching intent's "data" extra, and sends the
 * user's choice back through K17RadBridge as a "resp_show_menu" response. onCreate parses the JSON
 * into parallel title and description lists and builds list rows from them. It also saves the
 * current context held by K17RadSupport and sets this activity as current. Picking a row, the
 * close button or back restores the saved context, sends the response and finishes the activity.
 */
package pl.aldelin.k17radlib.gui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.aldelin.k17radlib.K17RadSupport;
import pl.aldelin.k17radlib.bridge.K17RadBridge;

public class K17RadMenu extends Activity {

    /**
     * Context that was current before onCreate replaced it with this activity; it is put back on
     * every exit path.
     */
    private Context contextPrevious = null;
    List<String> titles;
    List<String> descriptions;
    String title;
    TextView subtitle;
    String sMenuJson;
    private ListView listView;
    private ArrayList<Map<String, ?>> rows;
    private Map<String, Object> rowData;

    /**
     * Builds {"result": cancelOrChoice1, "selected": selected} and sends it. Returns 1 once sent,
     * or 0 if building the JSON fails, in which case nothing is sent. The close path passes (0, 1)
     * and a row click passes (row index, 0).
     */
    public int sendShowMenuResponse(int selected, int cancelOrChoice1) {

        JSONObject respShowMenu = new JSONObject();

        try {
            respShowMenu.put("result", cancelOrChoice1); // 0 menu was closed; 1 menu was canceled;
            respShowMenu.put("selected", selected);   // response content

        } catch (JSONException e) {
            e.printStackTrace();
            K17RadSupport.logger.log(Level.SEVERE, "Błąd parsowania json dla respShowMenu- treść: " + e.getMessage());
            return 0;
        }

        new K17RadBridge().sendResponse("resp_show_menu", respShowMenu);

        return 1;
    }

    /**
     * Expects {"req_show_menu": {"title": ..., "positions": [{"position": [rowTitle, line, line,
     * ...]}, ...]}}. Returns 1 on success and 0 on any exception; after a failure the lists keep
     * the entries added before the error.
     */
    public int parseMenu(String sMenuJson) {

        this.sMenuJson = sMenuJson;

        titles = new ArrayList<>();
        descriptions = new ArrayList<>();

        JSONObject jsonObj;
        JSONObject jsonRoot = new JSONObject();
        JSONArray positions;
        positions = new JSONArray();

        try {
            jsonRoot = new JSONObject(sMenuJson);
            jsonObj = jsonRoot.getJSONObject("req_show_menu");
            title = jsonObj.getString("title");
            positions = jsonObj.getJSONArray("positions");
            String aDesc = "";

            for (int i = 0, size = positions.length(); i < size; i++) {

                JSONObject jsonObja;
                JSONArray posDet;
                jsonObja = positions.getJSONObject(i);
                posDet = jsonObja.getJSONArray("position");
                titles.add(i, posDet.getString(0));

                if (posDet.length() > 0) {
                    // Elements after the first become description lines, each ending in a newline;
                    // for example ["Card", "Visa", "1234"] gives title "Card" and description
                    // "Visa\n1234\n".
                    for (int j = 1; j < posDet.length(); j++) {
                        aDesc += posDet.getString(j);
                        aDesc += "\n";
                    }
                }
                descriptions.add(i, aDesc);
                // Reset so the next position's description does not start with this one's lines.
                aDesc = "";
            }

            return 1;

        } catch (Exception e) {
            e.printStackTrace();
            Log.d("błąd", "Błąd parsowania json dla parse- " + sMenuJson + " treść: " + e.getMessage());
            K17RadSupport.logger.log(Level.SEVERE, "Błąd parsowania json dla parse- " + sMenuJson + " treść: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Needs parseMenu to have filled titles and descriptions and onCreate to have set listView.
     * Each row's "title" and "desc" keys map to android.R.id.title and android.R.id.text1 in the
     * row layout.
     */
    public void populateList() {
        rows = new ArrayList<Map<String, ?>>();
        // titles and descriptions are filled in step, so the same index gives a row's title and
        // description.
        for (int i = 0; i < titles.size(); i++) {
            rowData = new HashMap<String, Object>();
            rowData.put("title", titles.get(i));
            rowData.put("desc", descriptions.get(i));
            rows.add(rowData);
            rowData = new HashMap<String, Object>();
        }

        MenuListAdapter adapter = new MenuListAdapter(this, rows, K17RadSupport.menuRowLayout,
                new String[]{"title", "desc"},
                new int[]{android.R.id.title, android.R.id.text1});

        listView.setAdapter(adapter);

        // Call notifyDataSetChanged() to force the ListView to update itself:
        ((MenuListAdapter) listView.getAdapter()).notifyDataSetChanged();

    }

    @Override
    public void onBackPressed() {
        // Back is reported as a cancel rather than only closing the screen.
        onClickClose(null);
    }


    /**
     * The context is restored before finish so K17RadSupport does not keep this finishing activity
     * as current.
     */
    public void onClickClose(View view) {
        K17RadSupport.setCurrentContext(contextPrevious);
        sendShowMenuResponse(0, 1);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so the layout is inflated with
        // it.
        if (K17RadSupport.theme > 0) {
            setTheme(K17RadSupport.theme);
        }
        super.onCreate(savedInstanceState);
        setContentView(K17RadSupport.menuLayout);

        listView = (ListView) findViewById(android.R.id.list);
        subtitle = (TextView) findViewById(android.R.id.text2);
        // The intent must carry the menu JSON under the "data" extra; if parsing fails the title
        // and list stay empty.
        parseMenu(getIntent().getExtras().getString("data"));
        subtitle.setText(title);
        populateList();

        //zapamietaj poprzedni kontekst i ustaw biezacy
        contextPrevious = K17RadSupport.getCurrentContext("K17RadMenu.onCreate() save previousContext");
        K17RadSupport.setCurrentContext(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // itemNr is the zero-based row position, which matches the index in "positions"
            // because rows are added in that order.
            public void onItemClick(AdapterView<?> a, View v, int itemNr, long id) {

            K17RadSupport.logger.log(Level.SEVERE, "RADLIB: K17RadMenu list menu onClick; restore previus context [" + contextPrevious.toString() + "]");
                K17RadSupport.setCurrentContext(contextPrevious);

                sendShowMenuResponse(itemNr, 0);
                K17RadMenu.this.finish();
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    //nothing
                }
            }

        });
    }
}
