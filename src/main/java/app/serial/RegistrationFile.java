/*
 * Holds two XML trees for one device serial. The registration tree describes the device itself:
 * load builds or reads it, and save writes it. The list tree holds registered serial numbers:
 * loadList reads it, and isRegistered searches it. The constructor starts both as empty roots, so
 * isRegistered and save work before any file is read, and a failed read leaves the previous tree
 * in place.
 */
package app.serial;

import datetime.DateUtils;

import app.xml.XmlTreeHandler;
import json.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Represents registration config file.
 * 
 */

public class RegistrationFile {

	private JsonObject json = null;
	/**
	 * Children named dev carry a registered serial in their serno attribute.
	 */
	private JsonObject listJson = null;
	private String serial = null;
	
	
	RegistrationFile(String serial){
		listJson = new JsonObject("list", "");
		json = new JsonObject("registration","");
		this.serial = serial;
		
	}
	/**
	 * Upper-cases both serno and serial before comparing, so "ab12" matches "AB12". Only children
	 * named dev are examined, and the first match ends the search.
	 */
	public boolean isRegistered() {
		boolean registered = false;
		if (listJson != null){
			JsonObject[] jsonObjectArray = (JsonObject[]) listJson.getChildren();
			for (JsonObject j: jsonObjectArray) {
				if (j.getName().equals("dev")) {
					String devId = j.getAttributes().getValue("serno");
					if (devId.toUpperCase().equals(serial.toUpperCase())){
						registered = true;
						break;
					}
				}
			}
		}
	
		return registered;
	}

	public void save(File readerFile) throws Exception {
		XmlTreeHandler save = new XmlTreeHandler();
		OutputStream file = null;

		try {
			// Truncates any existing file; unlike the reader methods, this one reports failure by
			// throwing.
			file = new FileOutputStream(readerFile, false/* append */);
			save.write(json, file, "UTF-8");
			file.close();
		} catch (Exception e) {
			throw new Exception("Błąd zapisu pliku xml " + e.toString());
		}

	}
	/**
	 * When the file exists, json is replaced by the parsed tree. Otherwise a registration root is
	 * built with one device element for the serial, whose created and lastUpdate hold the current
	 * time in yyyy-MM-dd HH:mm form.
	 */
	public void load(File readerFile, String deviceInfo) {
		InputStream fis = null;

		if (readerFile != null && readerFile.exists()) {
			System.setProperty("org.xml.sax.driver",
					"org.xmlpull.v1.sax2.Driver");

			// Utworzenie parsera
			XmlTreeHandler readerHandler = new XmlTreeHandler();

			try {
				XMLReader pp = XMLReaderFactory.createXMLReader();

				pp.setContentHandler(readerHandler);
				pp.setErrorHandler(readerHandler);

				fis = new FileInputStream(readerFile); // otwieranie pliku do parsowania

				// jeżeli istnieje pli konfiguracyjny to czytamy zawartość do
				// document

				pp.parse(new InputSource(fis));
				json = (JsonObject) readerHandler.getRoot(); // pobieranie zawartości
														// pliku
			} catch (Exception e) {
				// nieczytelny plik - zostaje dotychczasowa zawartość

			} finally {
				try {
					if (fis != null) {
						fis.close();
					}
				} catch (IOException e) {
				}

			}

		} else {
			json = new JsonObject("registration", "");
			JsonObject jsonObject = new JsonObject("device", "");
			jsonObject.setAttribute("deviceId", serial);
			jsonObject.setAttribute("deviceInfo", deviceInfo);
			jsonObject.setAttribute("created", DateUtils.now().format2("yyyy-MM-dd HH:mm"));
			jsonObject.setAttribute("lastUpdate", DateUtils.now().format2("yyyy-MM-dd HH:mm"));
			json.addChild(jsonObject);
		}

	}
	public void loadList(File readerFile) {
		InputStream fis = null;

		// There is no existence check here. A missing file makes the FileInputStream constructor
		// throw, which is swallowed, so listJson keeps its earlier content, the empty list root on
		// a fresh instance.
		if (readerFile != null) {
			System.setProperty("org.xml.sax.driver",
					"org.xmlpull.v1.sax2.Driver");

			// Utworzenie parsera
			XmlTreeHandler readerHandler = new XmlTreeHandler();

			try {
				XMLReader pp = XMLReaderFactory.createXMLReader();

				pp.setContentHandler(readerHandler);
				pp.setErrorHandler(readerHandler);

				fis = new FileInputStream(readerFile); // otwieranie pliku do parsowania

				// jeżeli istnieje pli konfiguracyjny to czytamy zawartość do
				// document

				pp.parse(new InputSource(fis));
				listJson = (JsonObject) readerHandler.getRoot(); // pobieranie
															// zawartości pliku
			} catch (Exception e) {
				// nieczytelny plik - zostaje dotychczasowa lista

			} finally {
				try {
					if (fis != null) {
						fis.close();
					}
				} catch (IOException e) {
				}

			}

		} 

	}
	/**
	 * Updates the first device element in json, keeping its deviceId and created values and
	 * replacing deviceInfo and lastUpdate. The kept deviceId comes from the tree, not from serial.
	 * A new element with serial and the current time in both date attributes is appended only when
	 * no device element exists.
	 */
	public void registerDevice(String deviceModel) {
		JsonObject jsonObject;

		JsonObject[] jsonObjectArray = (JsonObject[]) json.getChildren();
		for (int i = 0; i < jsonObjectArray.length; i++) {
			String nodeName = jsonObjectArray[i].getName();
			if (nodeName.equals("device")){
				String androidId = jsonObjectArray[i].getAttributes().getValue("deviceId");
				jsonObject = new JsonObject("device", "");
				jsonObject.setAttribute("deviceId", androidId);
				jsonObject.setAttribute("deviceInfo", deviceModel);
				jsonObject.setAttribute("created", jsonObjectArray[i].getAttributes().getValue("created"));
				jsonObject.setAttribute("lastUpdate", DateUtils.now().format2("yyyy-MM-dd HH:mm"));
				jsonObjectArray[i] = jsonObject;
				json.setChildren(jsonObjectArray);
				return;
			}

		}
		jsonObject = new JsonObject("device", "");
		jsonObject.setAttribute("deviceId", serial);
		jsonObject.setAttribute("deviceInfo", deviceModel);
		jsonObject.setAttribute("created", DateUtils.now().format2("yyyy-MM-dd HH:mm"));
		jsonObject.setAttribute("lastUpdate", DateUtils.now().format2("yyyy-MM-dd HH:mm"));
		json.addChild(jsonObject);
	}

}
