package com.branerix.pim.synchronizer.erpln;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 * Class to convert raw time zones as written in property file timezone.properties to the 
 * translated time zones as recognized by the ERP-LN and the PIM. 
 * <br>This class is itself independent of the ERP-LN and PIM.
 * <br><br>This is designed to be a Singleton as it should only be initialized once per JVM. 
 * Call <code>getInstance</code> then <code>convert</code> to do the conversion. 
 */
public class TimeZoneConverter {

	private static final String TIME_ZONE_FILE_NAME = "timezone.properties";
	private static final Logger LOGGER = ESAPI.getLogger(TimeZoneConverter.class);
	
	private static final String RAW_KEY = "rawKey";
	private static final String MAPPING_KEY = "mappingKey";
	
	private static String fileName;
	
	//ensures every put is thread-safe
	private Hashtable<String, String> timeZoneMapping = new Hashtable<String, String>();
	
	/**
	 * Translates the passed-in raw time zone to the translated time zone
	 * as defined in {@value com.branerix.pim.synchronizer.erpln.TimeZoneConverter#TIME_ZONE_FILE_NAME}
	 * @param timeZone The time zone to be translated.
	 * @return The time zone as translated (as defined in the time zone properties file).
	 * If the timeZone was not defined, simply return the timeZone unconverted.<br><br>
	 */
	public String convert(String timeZone) {
		// A null timeZone makes Hashtable.get throw NullPointerException.
		String convertedTimeZone = timeZoneMapping.get(timeZone);
		if (convertedTimeZone != null) {
			LOGGER.debug(Logger.EVENT_UNSPECIFIED, "TimeZoneConverter.convert - Converted time '" + timeZone + "' to '" + convertedTimeZone + "'");
			return convertedTimeZone;
		}
		LOGGER.debug(Logger.EVENT_UNSPECIFIED, "TimeZoneConverter.convert - Did not convert value '" + timeZone + "'.");
		return timeZone;
	}
		
	/**
	 * Default constructor.
	 */
	private TimeZoneConverter() {
		init(TIME_ZONE_FILE_NAME);
	}
	    
	/**
	 * Creates a converter that loads its mappings from the given resource file.
	 */
	TimeZoneConverter(String fileName) {
		init(fileName);
	}
	
	private void init(String fileName) {
		// Static field, so the latest init from any instance decides the file name shown in the
		// translation error message.
		TimeZoneConverter.fileName = fileName;
		Properties timeZoneProps = new Properties();
		
		// If the resource is absent, getResourceAsStream returns null and load throws
		// NullPointerException, caught below; the mapping then stays empty and convert returns
		// every input unchanged.
		try (InputStream iStream = this.getClass().getClassLoader().getResourceAsStream(fileName)) {
			timeZoneProps.load(iStream);
			loadHashTable(timeZoneProps);
		} catch (FileNotFoundException fnfe) {
			LOGGER.error(Logger.EVENT_FAILURE, "File " + TIME_ZONE_FILE_NAME + " could not be found.", fnfe);
		} catch (IOException ioe) {
			LOGGER.error(Logger.EVENT_FAILURE, "IOException thrown attempting to read from file " + TIME_ZONE_FILE_NAME, ioe);
		}  catch (NullPointerException npe) {
			LOGGER.error(Logger.EVENT_FAILURE, "NullPointerException thrown attempting to read from file " + TIME_ZONE_FILE_NAME, npe);
		}
	}
	
	private void loadHashTable(Properties timeZoneProps) {
		for (Object key : timeZoneProps.keySet()) {
			String rawKey = (String) key;
			String timeZone = timeZoneProps.getProperty(rawKey);
			if (key != null && rawKey.startsWith(RAW_KEY)) {
				String finalTimeZone = getRawKeyTranslation(timeZoneProps, rawKey);
				// Chains that end in no value or an empty value are left out, so convert passes
				// those zones through unchanged.
				if (finalTimeZone != null && !finalTimeZone.isEmpty()) {
					// Keyed by the raw zone value, not the property name; if two raw keys share a
					// value, the one iterated last wins, and property iteration order is
					// unspecified.
					timeZoneMapping.put(timeZone, finalTimeZone);
				}
			}
		}
	}
	
	private String getRawKeyTranslation(Properties timeZoneProps, String rawKey) {
		String keyNumber = getMappingKeyFromRawKey(rawKey);
		String mappingKey = timeZoneProps.getProperty(keyNumber);
		if (mappingKey != null && !mappingKey.isEmpty()) {
			// The mapping key's value names a further property, and that property's value is the
			// final zone: rawKey1=A, mappingKey1=B, B=C maps A to C.
			return (String) timeZoneProps.get(mappingKey);
		}
		LOGGER.error(Logger.EVENT_FAILURE, "Do not have a time zone translation entry for raw key '" + rawKey + "'. Final translation in property file " + fileName + " not found.");
		return null;
	}
	    
	private String getMappingKeyFromRawKey(String rawKey) {
		  // Only the first occurrence is stripped: rawKey12 yields "12", giving mappingKey12.
		  String rawKeyNumber = rawKey.replaceFirst(RAW_KEY, "");
		  //if key is rawKey1 then return mappingKey1
		  return MAPPING_KEY + rawKeyNumber;
	}
	
	/*
	 * Holder class initializes time zone converter lazily and in thread-safe fashion.
	 */
	private static class ConverterHolder {
	        /**
	         * The JVM initializes this holder on the first getInstance call only, so the default
	         * file is loaded once even with concurrent callers.
	         */
	        private static final TimeZoneConverter converter = new TimeZoneConverter();
	}

	/**
	 * Lazily initialize the time zone converter in thread-safe way.
	 * @return one and only instance of time zone converter.
	 */
	public static TimeZoneConverter getInstance() {
	        return ConverterHolder.converter;
	}
	
	public void printTimeZoneOutput() {
		LOGGER.debug(Logger.EVENT_UNSPECIFIED, "Contents of file " + TIME_ZONE_FILE_NAME + ":");
		for (Object key : timeZoneMapping.keySet()) {
			LOGGER.debug(Logger.EVENT_UNSPECIFIED, key + " " + timeZoneMapping.get(key));
		}
	}	
}
