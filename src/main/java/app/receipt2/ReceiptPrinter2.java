/*
 * Builds receipt content as JSON line objects and sends it to a printer service bound over IPC.
 * Callers first bind with bindService. They then compose one list from the build methods: wrapped
 * text lines, two-column lines, spacers and header or address blocks. printLines wraps that list
 * in a content envelope, sends it, and blocks until the service callback reports success or error.
 * release disconnects and releases the service client. printerService is volatile because the
 * binder callbacks set it from a thread other than the one that waits for it.
 */
package app.receipt2;

import android.content.Context;
import android.os.IBinder;

import fiscal.printer2.FiscalPrinter;
import fiscal.settings.FiscalSettings;
import fiscal.text.StringUtils;

import java.util.ArrayList;
import java.util.List;

import app.util.AndroidUtils;
import ipc.ServiceClient;
import ipc.ServiceListener;

import app.printer.ipc.PrinterApi;
import app.printer.ipc.PrinterIpc;

import app.printer.ipc.PrintCallback;

import app.display.Field2.Alignment;
import app.printer.ipc.PrintResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceiptPrinter2 {

    private final ServiceClient serviceConnection;
    private volatile PrinterApi printerService;
    /**
     * Widths used for wrapping: big-font text wraps at smallLineWidth (21) and small-font text at
     * bigLineWidth (42), see buildTextLines. Both are static, so every instance shares them.
     */
    private static int bigLineWidth = 42;
    private static int smallLineWidth = 21;

    public ReceiptPrinter2(Context context) {
        // Only the client is obtained here; printerService stays null until bindService installs
        // its listener and onServiceConnected delivers the binder.
        this.serviceConnection = PrinterIpc.instance.bindPrinterService(context);
    }

    /**
     * Used before strings go into JSON, because org.json drops a key whose value is null; mapping
     * null to an empty string keeps every content entry present.
     */
    private String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    public void release() {
        // Disconnect comes before release; the null check covers a factory call that returned no
        // client.
        if (serviceConnection != null) {
            serviceConnection.disconnect();
            serviceConnection.release();
        }
    }
    public int getSmallLineWidth() {
        return smallLineWidth;
    }

    public int getBigLineWidth() {
        return bigLineWidth;
    }
    /**
     * Binding is asynchronous and reported on the main thread; off it, this waits up to 10 s for
     * onServiceConnected to set printerService. On the main thread it cannot wait, so
     * printerService stays null until the connection arrives after this returns.
     */
    public void bindService() {
        serviceConnection.setListener(new ServiceListener() {

            @Override
            public void onServiceDisconnected() {
                printerService = null;
            }

            @Override
            public void onServiceConnected(IBinder service) {
                printerService = PrinterApi.PrinterApiStub.asInterface(service);
            }
        });
        serviceConnection.connect();
        // 200 rounds of 50 ms give the 10 s bound. The volatile read of printerService lets this
        // loop see the value written by the callback thread and stop early.
        for (int i = 0; i < 200 && printerService == null && !AndroidUtils.isMainThread(); i++) {
            StringUtils.sleep(50);
        }
    }

    /**
     * Returns a one-element list, {"space":{"value":"15"}}, so it can be appended with addAll like
     * the other builders. A JSONException would leave the list empty.
     */
    public List<JSONObject> buildSpacer() {
        List<JSONObject> spaceLines = new ArrayList<>();
        try {
            JSONObject space = new JSONObject();
            JSONObject spaceContent = new JSONObject();
            spaceContent.put("value", "15");
            space.put("space", spaceContent);
            spaceLines.add(space);
        } catch (JSONException ignored) {
        }
        return spaceLines;
    }

    /**
     * Builds a centered header block: the name in big font, three small centered lines, then a
     * spacer. A null card gives an empty list. Any exception stops the block early but keeps the
     * lines already added. A null getter value becomes the text "null" in the concatenated lines.
     */
    public List<JSONObject> buildCardInfo(FiscalSettings card) {
        List<JSONObject> cardInfo = new ArrayList<>();
        if (card != null) {
            try {
                cardInfo.addAll(buildTextLines(card.getName(), true, true));
                cardInfo.addAll(buildTextLines(card.getTimezone(), false, true));
                cardInfo.addAll(buildTextLines(card.getTrailer() + " " + card.getHeader(), false, true));
                cardInfo.addAll(buildTextLines("NIP: " + card.getWebsite(), false, true));
                cardInfo.addAll(buildSpacer());
            } catch (Exception ignored) {
            }
        }
        return cardInfo;
    }

    /**
     * Builds a left-aligned small-font address block followed by a spacer; a null totalizer gives
     * an empty list. Unlike buildCardInfo, exceptions are not caught here. Concatenation turns a
     * null zip code, city or NIP into the text "null".
     */
    public List<JSONObject> buildSummary(FiscalPrinter.Address totalizer) {
        List<JSONObject> summaryLines = new ArrayList<>();
        if (totalizer != null) {
            summaryLines.addAll(buildSmallLine(totalizer.getName()));
            summaryLines.addAll(buildSmallLine(totalizer.getStreetBuildingApartment()));
            summaryLines.addAll(buildSmallLine(totalizer.getZipCode() + " " + totalizer.getCity()));
            summaryLines.addAll(buildSmallLine("NIP: " + totalizer.getNip()));
            summaryLines.addAll(buildSpacer());
        }
        return summaryLines;
    }

    public List<JSONObject> buildSmallLine(String text) {
        return buildTextLines(text, false, false);
    }

    public List<JSONObject> buildTwoColumnSmallLine(String left, String right) {
        return buildTwoColumnLine(left, right, false);
    }

    /**
     * Right-aligns each value in a 10-character field behind a space, making a right column 22
     * characters wide. For example, "2" and "3.50" give "          2       3.50". Longer values
     * are not cut, and null values print as "null".
     */
    public List<JSONObject> buildFormattedLine(String label, String value1, String value2) {
        String val1 = String.format(" %10s %10s", value1, value2);
        return buildTwoColumnSmallLine(label, val1);
    }

    /**
     * Emits one object keyed twoTextsInBigLine or twoTextsInSmallLine, holding {"content":[left,
     * right]}. Only the small-font branch maps null to an empty string; the big-font branch stores
     * both values unchanged.
     */
    public List<JSONObject> buildTwoColumnLine(String left, String right, boolean bigFont) {
        List<JSONObject> lines = new ArrayList<>();
        try {
            JSONObject line;
            JSONObject lineContent;
            JSONArray lineContentArray;
            String name;
            if (bigFont) {
                name = "twoTextsInBigLine";
                line = new JSONObject();
                lineContent = new JSONObject();
                lineContentArray = new JSONArray();

                lineContentArray.put(left);
                lineContentArray.put(right);

                lineContent.put("content", lineContentArray);
                line.put(name, lineContent);
                lines.add(line);
            } else {
                name = "twoTextsInSmallLine";
                line = new JSONObject();
                lineContent = new JSONObject();
                lineContentArray = new JSONArray();

                lineContentArray.put(nullToEmpty(left));
                lineContentArray.put(nullToEmpty(right));

                lineContent.put("content", lineContentArray);
                line.put(name, lineContent);
                lines.add(line);
            }
        } catch (JSONException ignored) {
        }
        return lines;
    }

    /**
     * Splits text with StringUtils.wrapText and emits one object per piece, keyed bigLine or
     * smallLine, each holding {"align":..., "content":...}. Big font wraps at getSmallLineWidth
     * (21) and small font at getBigLineWidth (42), so the same text yields more lines in big font.
     */
    public List<JSONObject> buildTextLines(String text, boolean bigFont, boolean centerAlign) {
        List<JSONObject> lines = new ArrayList<>();
        try {
            String name;
            String[] wrapped;

            if (bigFont) {
                name = "bigLine";
                wrapped = StringUtils.wrapText(text, getSmallLineWidth());
                for (String line : wrapped) {
                    JSONObject jsonLine = new JSONObject();
                    JSONObject jsonLineContent = new JSONObject();

                    jsonLineContent.put("align", centerAlign ? Alignment.CENTER : Alignment.LEFT);
                    jsonLineContent.put("content", nullToEmpty(line));

                    jsonLine.put(name, jsonLineContent);
                    lines.add(jsonLine);
                }
            } else {
                name = "smallLine";
                wrapped = StringUtils.wrapText(text, getBigLineWidth());
                for (String line : wrapped) {
                    JSONObject jsonLine = new JSONObject();
                    JSONObject jsonLineContent = new JSONObject();

                    jsonLineContent.put("align", centerAlign ? Alignment.CENTER : Alignment.LEFT);
                    jsonLineContent.put("content", nullToEmpty(line));

                    jsonLine.put(name, jsonLineContent);
                    lines.add(jsonLine);
                }
            }
        } catch (JSONException ignored) {
        }
        return lines;
    }
    /**
     * Sends the lines as {"content":{"content":[lines...]}} and blocks the calling thread, polling
     * every 50 ms, until the callback sets a flag. If printerService is still null, the call fails
     * with a NullPointerException, which is rethrown like any other failure.
     */
    public void printLines(List<JSONObject> lines) throws Exception {
        try {
            // One-element arrays let the anonymous callback store its outcome where the waiting
            // loop below can read it; the callback may run on a binder thread.
            final boolean[] wasSuccess = {false};
            final boolean[] wasError = {false};
            final String[] errorMessage = new String[1];

            PrintCallback callback = new PrintCallback.Stub() {
                @Override
                public void onSuccess() {
                    wasSuccess[0] = true;
                }

                @Override
                public void onError(PrintResult printResult) {
                    wasError[0] = true;
                    errorMessage[0] = printResult.getMessage();
                }
            };

            JSONObject all = new JSONObject();
            JSONObject allContent = new JSONObject();
            JSONArray bodyLines = new JSONArray();

            for (JSONObject line : lines) {
                bodyLines.put(line);
            }

            allContent.put("content", bodyLines);
            all.put("content", allContent);

            printerService.print(all.toString(), callback);

            // wait until the print service reports a result
            while (!wasSuccess[0] && !wasError[0]) {
                StringUtils.sleep(50);
            }

            if (wasError[0]) {
                // Falls back to a fixed message when the service reported an error without a text.
                String error = errorMessage[0] == null ? "Błąd wydruku" : errorMessage[0];

                throw new Exception(error);
            }
        } catch (Throwable throwable) {
            // Every failure, including the print error thrown just above, is rethrown as a plain
            // Exception carrying only the message; the original type and cause are dropped.
            throw new Exception(throwable.getLocalizedMessage());
        }
    }
}
