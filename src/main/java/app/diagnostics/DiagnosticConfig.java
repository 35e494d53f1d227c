/*
 * Turns a diagnostic command file into fixed settings. The constructor parses the XML through a
 * LicenseXmlHandler, reads named values from the resulting JsonNode, and collects repeated
 * CfgParamSet* children into lists. Parse and I/O errors reach the caller, and the input stream is
 * closed whatever happens.
 */
package app.diagnostics;

import datetime.CalendarDate;
import datetime.DateException;
import datetime.DateUtils;
import fiscal.text.StringUtils;
import json.JsonNode;
import xml.LicenseXmlHandler;
import app.xml.XmlHandlerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

class DiagnosticConfig {
  /**
   * These three lists hold the unparsed text of each CfgParamSetString, CfgParamSetInt and
   * CfgParamSetBoolean child, in document order, with duplicates kept.
   */
  final ArrayList<String> stringParams = new ArrayList<>();
  final ArrayList<String> intParams = new ArrayList<>();
  final ArrayList<String> booleanParams = new ArrayList<>();
  final boolean sendLastLog;
  final boolean sendAllLogs;
  /**
   * Null when SendFiscalLogs is absent or is neither "true" nor "false" (case ignored), so callers
   * can tell unset apart from false.
   */
  final Boolean sendFiscalLogs;
  final boolean radLogs;
  final CalendarDate radLogsEndTime;
  final boolean cfgParamsGet;
  final String cfgParamRemove;

  DiagnosticConfig(File configXmlFile) throws IOException, SAXException {
    FileInputStream inp = null;
    try {
      XmlHandlerFactory loader = new XmlHandlerFactory();
      LicenseXmlHandler hnd = loader.createHandler();
      XMLReader reader = XMLReaderFactory.createXMLReader();
      // External general and parameter entities are turned off, so the parser does not load
      // external content that the file refers to.
      reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      reader.setContentHandler(hnd);
      reader.setErrorHandler(hnd);
      inp = new FileInputStream(configXmlFile);
      InputSource input = new InputSource(inp);
      input.setEncoding("UTF-8");
      reader.parse(input);
      JsonNode struct = hnd.getResult();

      // Boolean.parseBoolean returns false for null or any text other than "true", so a missing
      // element means false.
      sendLastLog = Boolean.parseBoolean(struct.get("SendLastLog"));
      sendAllLogs = Boolean.parseBoolean(struct.get("SendAllLogs"));

      Boolean sendFiscalLogs = null;
      String _sendFiscalLogs = struct.get("SendFiscalLogs");
      if (((_sendFiscalLogs != null) && (_sendFiscalLogs.toLowerCase().equals("true")))) {
        sendFiscalLogs = true;
      } else if (((_sendFiscalLogs != null) && (_sendFiscalLogs.toLowerCase().equals("false")))) {
        sendFiscalLogs = false;
      }
      this.sendFiscalLogs = sendFiscalLogs;

      radLogs = Boolean.parseBoolean(struct.get("RadLogs"));
      radLogsEndTime = parseEndTime(struct.get("RadLogsEndTime"));
      cfgParamsGet = Boolean.parseBoolean(struct.get("CfgParamsGet"));
      cfgParamRemove = struct.get("CfgParamRemove");

      for (JsonNode node : struct.getChildren()) {
        if (node.getName().equals("CfgParamSetString")) stringParams.add(node.getValue());
        if (node.getName().equals("CfgParamSetInt")) intParams.add(node.getValue());
        if (node.getName().equals("CfgParamSetBoolean")) booleanParams.add(node.getValue());
      }
    } finally {
      if (inp != null) {
        try {
          // Errors from close are ignored so they cannot replace an exception thrown while
          // parsing.
          inp.close();
        } catch (Exception e2) {
        }
      }
    }
  }


  private CalendarDate parseEndTime(String radLogsEndTimeText) {
    if (radLogsEndTimeText == null) return null;
    // Any non-digit character gives null. An empty string passes this check but then falls to the
    // default branch.
    if (StringUtils.retainChars(radLogsEndTimeText, StringUtils.DIGITS).length() != radLogsEndTimeText.length()) return null;
    // Lengths 8, 12 and 14 are padded to 17 digits before parseCompact. For example, 12 digits
    // plus "59999" gives 17. Any other length returns null.
    switch (radLogsEndTimeText.length()) {
      case 8:
        radLogsEndTimeText += "235959999";
        break;
      case 12:
        radLogsEndTimeText += "59999";
        break;
      case 14:
        radLogsEndTimeText += "999";
        break;
      case 17:
        break;
      default:
        return null;
    }
    try {
      return DateUtils.parseCompact(radLogsEndTimeText);
    } catch (Exception e) {
      return null;
    }
  }
}
