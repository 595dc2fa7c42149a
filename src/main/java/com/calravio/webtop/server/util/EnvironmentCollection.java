/*
 * Holds environments in memory keyed by id and stores each as one property named
 * ds.connection.<id>. build() reads every property with that prefix and parses it in
 * deserialize(); it also sets the store that delete() and persist() write to, so it must run
 * before either of them. setDefault() supplies the username, password and directory used when a
 * stored entry has too few fields, and it takes effect only for entries parsed after the call.
 * selectBy() returns the sorted display names of the environments a Filter accepts.
 */
package com.calravio.webtop.server.util;

import com.calravio.webtop.util.StringUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.codec.binary.Base64;

/**
 * Manages environments (A Baan environment element containing information)
 * such as Directory, Host, Bse, Username/Password.
 * Each environment is stored as a comma-separated property in the BaanERP category,
 * in the order host, bse, protocol, port, bshell, command, baan version,
 * system message allowed, system message poll, username, password, directory.
 */
public class EnvironmentCollection {

	/**
	 * build() strips this prefix from a property name to recover the environment id.
	 */
	private final static String ENVIRONMENT_PREFIX = "ds.connection.";
	private final static String ERP_CATEGORY = "BaanERP";
	/**
	 * NON_SSO rejects a protocol that contains this value.
	 */
	private final static String SSO_LOGIN_SSL = "jca.baanlogin.ssl";
	/**
	 * NON_SSO rejects a protocol equal to this value.
	 */
	private final static String SSO_LOGIN_CAS = "jca.baanlogin.sso";
	
	
	/**
	 * Keyed by id; create() with an existing id replaces the earlier entry.
	 */
	private final Map<String,PropertiesEnvironment> m_environments;
	
	private String m_defaultDirectory;
	private String m_defaultPassword;
	private String m_defaultUsername;
	private XMLReadWriteProperties m_xml;
	
	public EnvironmentCollection(){
		// Defaults start empty, so entries with fewer fields get "" unless setDefault ran first.
		m_defaultDirectory=m_defaultPassword=m_defaultUsername="";
		m_environments = new HashMap<String,PropertiesEnvironment>();
	}
	public PropertiesEnvironment create(String id){
		PropertiesEnvironment env =  new PropertiesEnvironment(id);
		m_environments.put(id, env);
		return env;
	}
	
	public PropertiesEnvironment get(String id){
		return m_environments.get(id);
	}
	
	/**
	 * Removes the entry from the map and from the store; an unknown id is ignored.
	 */
	public void delete(String id){
		final PropertiesEnvironment e = m_environments.get(id);
		if (e != null) {
			m_environments.remove(id);
			m_xml.deleteProperty(ERP_CATEGORY, e.m_fullName);
		}
	}
	
	/**
	 * Adds to the current map and ignores names without the prefix; e.g. "ds.connection.prod"
	 * gives id "prod", whose stored value is then parsed.
	 */
	public void build(XMLReadWriteProperties properties){
		m_xml=properties;
		final Collection<String> propertyNames = properties.getPropertyNames(ERP_CATEGORY);
		for(String propertyName:propertyNames) {
			if(propertyName.startsWith(ENVIRONMENT_PREFIX)){
				String id = propertyName.substring(ENVIRONMENT_PREFIX.length(),propertyName.length());
				PropertiesEnvironment env = new PropertiesEnvironment(id);
				m_environments.put(id,env);
				env.deserialize();
			}
		}
	}
	
	/**
	 * USERNAME and DIRECTORY are kept as given; PASSWORD is Base64-encoded from its bytes in the
	 * platform charset, e.g. "abc" becomes "YWJj", and is set only when StringUtil.notEmpty(value)
	 * is true; any other key throws.
	 */
	void setDefault(String key,String value){
		if("USERNAME".equals(key)){
			m_defaultUsername=value;
		}else
		if("PASSWORD".equals(key)){
			if(StringUtil.notEmpty(value)){
				m_defaultPassword=Base64.encodeBase64String(value.getBytes());
			}
		}else
		if("DIRECTORY".equals(key)){
			m_defaultDirectory=value;
		}
		else throw new  IllegalArgumentException("Key <"+key+"> not recognized");
	}

	Collection<String> selectBy(Filter filter, String... filterArgs) {
		// TreeSet sorts the names and drops duplicates; filterArgs reach the filter unchanged.
		final Collection<String> displayNames = new TreeSet<String>();
		for(PropertiesEnvironment env:m_environments.values()){
			if(filter.selects(env,filterArgs)){
				displayNames.add(env.m_displayName);
			}
		}
		return displayNames;
	}
	
	enum Filter {
		NONE {
			boolean selects(final PropertiesEnvironment env,final String...args) {
				return true;
			}
		},NON_SSO {
			boolean selects(final PropertiesEnvironment env,final String...args) {
				final String protocol = env.get("PROTOCOL");
				// Rejects CAS protocols by equality and SSL ones by substring.
				return ! (protocol.equals(SSO_LOGIN_CAS) || protocol.contains(SSO_LOGIN_SSL)) ;
			}
		}, PROTOCOL_NAME {
			boolean selects(final PropertiesEnvironment env,final String...args) {
				// Accepts only when the first argument equals PROTOCOL; with no arguments nothing
				// is selected.
				return args.length > 0 && env.get("PROTOCOL").equals(args[0]);
			}
		};
		
		abstract boolean selects(final PropertiesEnvironment env,final String...args);
	}

	/**
	 * In memory representation of an environment.
	 */
	public class PropertiesEnvironment{
		
		/**
		 * Property name under which persist() writes and deserialize() reads this environment.
		 */
		private final String m_fullName;
		private final String m_displayName;//Currently "m_displayName" and id are synonymous
		private final Map<String,String> m_properties;

		private PropertiesEnvironment(String id){
			m_properties= new HashMap<String,String>();
			m_displayName=id;
			m_fullName=ENVIRONMENT_PREFIX+id;
		}
		
		public String getName(){
			return m_displayName;
		}
		
		public String get(String key){
			return m_properties.get(key);
		}

		public void put(String key, String value) {
			// The change reaches the store only when persist() runs.
			m_properties.put(key, value);
		}
	
		public void persist() {
			// Needs build() to have set m_xml; the old property is deleted before the new value is
			// written.
			m_xml.deleteProperty(ERP_CATEGORY, m_fullName);
			m_xml.changeProperty(ERP_CATEGORY, m_fullName, getPropertiesSerialized());
		}
		
		/**
		 * Copies the properties into a Hashtable.
		 * @return A hash containing a map to represent the properties
		 */
		Hashtable<String,String> getPropertiesAsHashTable(){
			// The copy is separate, so changes to the table do not reach this environment.
			final Hashtable<String,String> propertiesHash = new Hashtable<String,String>();
			final Collection<String> propertyNames = m_properties.keySet();
			for(String propertyName:propertyNames){
				propertiesHash.put(propertyName, m_properties.get(propertyName));
			}
			return propertiesHash;
		}


		/**
		 * Writes twelve fields in the order deserialize() reads them; a missing key is written as
		 * "null", and a value with a comma would shift every later field.
		 */
		private String getPropertiesSerialized(){
			final StringBuilder serialized = new StringBuilder();
			serialized.append(m_properties.get("HOST")).append(',');
			serialized.append(m_properties.get("BSE")).append(',');
			serialized.append(m_properties.get("PROTOCOL")).append(',');
			serialized.append(m_properties.get("PORT")).append(',');
			serialized.append(m_properties.get("BSHELL")).append(',');
			serialized.append(m_properties.get("COMMAND")).append(',');
			serialized.append(m_properties.get("BAANVERSION")).append(',');
			serialized.append(m_properties.get("SYSTEMMESSAGEALLOWED")).append(',');
			serialized.append(m_properties.get("SYSTEMMESSAGEPOLL")).append(',');
			serialized.append(m_properties.get("USERNAME")).append(',');
			serialized.append(m_properties.get("PASSWORD")).append(',');
			serialized.append(m_properties.get("DIRECTORY"));
			return serialized.toString();
		}
	
		private void deserialize(){
			final String prop = m_xml.getProperty(ERP_CATEGORY, m_fullName);
			// The first six fields are required, and split drops trailing empty strings, so
			// "h,b,p,1,sh,cmd,,,,,," yields six values and the defaults below apply.
			final String[] values = prop.split(",");
			
			m_properties.put("HOST", values[0].trim());
			m_properties.put("BSE", values[1].trim());
			m_properties.put("PROTOCOL", values[2].trim());
			m_properties.put("PORT", values[3].trim());
			m_properties.put("BSHELL", values[4].trim());
			m_properties.put("COMMAND", values[5].trim());
			if(values.length>6){
				m_properties.put("BAANVERSION", values[6].trim());
			}else{
				// A missing version falls back to "BaanERP"; e.g. a six-field entry also gets
				// "true", "60" and the collection's default username, password and directory.
				m_properties.put("BAANVERSION", ERP_CATEGORY);
			}
			if(values.length>7){
				m_properties.put("SYSTEMMESSAGEALLOWED", values[7].trim());
			}else{
				m_properties.put("SYSTEMMESSAGEALLOWED", "true");
			}
			if(values.length>8){
				m_properties.put("SYSTEMMESSAGEPOLL", values[8].trim());
			}else{
				m_properties.put("SYSTEMMESSAGEPOLL", "60");
			}
			if(values.length>9){
				m_properties.put("USERNAME", values[9].trim());
			}else{
				m_properties.put("USERNAME", m_defaultUsername);
			}
			if(values.length>10){
				m_properties.put("PASSWORD", values[10].trim());
			}else{
				m_properties.put("PASSWORD", m_defaultPassword);
			}
			if(values.length>11){
				m_properties.put("DIRECTORY", values[11].trim());
			}else{
				m_properties.put("DIRECTORY", m_defaultDirectory);
			}
		}
		
	}
		
}
