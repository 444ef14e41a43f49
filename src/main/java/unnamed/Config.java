package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;

import ui.Main;

/**
 * Config reads configurable elements of the system from the application descriptor and from
 * 'key: value' files bundled with the application, falling back to default values.
 */
public final class Config 
{
		/**
		 * Number of entries in EnabledCommunities, which sets the size of the statusPatterns
		 * cache.
		 */
		private static int communityCount;
		
        /**
         * Negative defaults keep disabled communities distinct from each other, from valid
         * indexes, and from -1 (general).
         */
        public static int msnIndex = -2;
        public static int yahooIndex = -3;
        public static int icqIndex  = -4;
        public static int aimIndex = -5;
        
        private static Hashtable appConfig = null;
        private static Hashtable keyMapConfig = null;
        private static Hashtable appProperties = null;
        private static Hashtable communityConfigs = new Hashtable();
            
        private static String[] alertSoundLabels = null;
        private static final Runtime runtime = Runtime.getRuntime();
        
        /**
         * Loads definitions of communities from 'appConfig.txt'
         */
        public static void loadCommunities() 
		{
        	String key = "EnabledCommunities";
        	String defaultCommunities = "MSN,YAHOO,ICQ";
			String communities = getProperty(key, defaultCommunities);
            
            // With the default "MSN,YAHOO,ICQ" this is 3, giving msnIndex 0, yahooIndex 1,
            // icqIndex 2, and leaving aimIndex at -5.
            communityCount = TextUtil.countSeparated(communities, ',');
		
            for (int i = 0; i < communityCount; ++i) 
			{
                // getField is passed a 1-based field number, hence i+1.
                String token = TextUtil.getField(communities, ',', i+1);
                if (Main.equalsIgnoreCase(token, "MSN"))
				{
                    msnIndex = i;
                }
				else if (Main.equalsIgnoreCase(token, "YAHOO"))
				{
                    yahooIndex = i;
                }
				else if (Main.equalsIgnoreCase(token, "ICQ")) 
				{
                    icqIndex = i;
                }
				else if (Main.equalsIgnoreCase(token, "AIM")) 
				{
                    aimIndex = i;
                }
            }
        }
        
        /**
         * @param communityId
         * @return name of the community where all labels, resources and files specific to this community are stored
         */
        private static String communityName(int communityId) 
		{
            if (communityId == msnIndex) 
			{
            	return "MSN";
            } 
			else if (communityId == yahooIndex) 
			{
            	return "YAHOO";
            } 
			else if (communityId == icqIndex) 
			{
            	return "ICQ";
            } 
			else if (communityId == aimIndex) 
			{
            	return "AIM";
            } 
			else if (communityId == -1) 
			{
                return "GENERAL";
            } 
			else 
			{
                // Unknown ids map to "", so communityFolder returns "//".
                return "";
            }
        }
        
        /**
         * @param communityId 
         * @return path to the community folder
         */
        public static String communityFolder(int communityId) 
		{
            return "/" + communityName(communityId) + "/";
        }
		
        private Config() {}
        
        /**
         * @param key
         * @param def
         * @return key value from appConfig.txt file
         * as hex integer
         */
        public static int getHexIntProperty(String key, int def) 
		{
            // The default is formatted in hex, as values are read; non-hex values throw
            // NumberFormatException.
            return Integer.parseInt(getProperty(key, Integer.toString(def, 16)), 16);
        }

        public static int getIntProperty(String key, int def) 
		{
            return Integer.parseInt(getProperty(key, "" + def));
        }

        public static boolean getBooleanProperty(String key, boolean def)
		{
            // Only the exact lowercase string "true" counts as true.
            return getProperty(key, "" + def).equals("true");
        }
        
        public static String getStringProperty(String key, String def) 
		{
            return getProperty(key, def);
        }
        
        public static long getLongProperty(String key, long def) 
		{
            return Long.parseLong(getProperty(key, "" + def));
        }
        
        /**
         * @param key
         * @param def
         * @return key from application descriptor or from 'appConfig.txt' file
         */
        private static String getProperty(String key, String def) 
		{
        	// make sure appConfig is loaded.
        	if (appConfig==null) 
			{
	            // The first lookup of any property loads the general config and creates
	            // appProperties.
	            String configFilePath = communityFolder(-1) + "appConfig.txt";
	            appConfig = loadConfigFile(configFilePath);
	            if (appConfig == null) 
				{
	                // an absent or unreadable file has no values: the descriptor and defaults hold
	                appConfig = new Hashtable();
	            }
	            cacheProperties(appConfig, -1);
        	}
        	
            String appConfigValue = null;
            
            // appProperties are returned with no prefix
            appConfigValue = (String)appProperties.get(key);
            
            // A descriptor value found here is cached under the bare key.
            if ((appConfigValue == null || appConfigValue.length() == 0)
                	&& (appConfigValue = Main.instance.getAppProperty(key)) != null) 
			{
                 // add to cache
            	 appProperties.put(key, appConfigValue);
            }
            
            // A cached "" counts as missing, so the file value and then def are tried.
            if (appConfigValue == null) 
			{
                if (appConfig != null) 
				{
                    appConfigValue = (String)appConfig.get(key);
                }
                if (appConfigValue == null || appConfigValue.length() == 0) 
				{
                    appConfigValue = def;
                }
            }
            return appConfigValue;
        }
        
        /**
         * descriptor keys for a community carry the suffix "_" + community name, e.g. key_MSN
         * @param key
         * @param def
         * @return key value from application descriptor or from 'config.txt' file
         */
        public static boolean getCommunityBooleanProperty(int communityId, 
				                                                 String key,
				                                                 boolean def) 
		{
            return getCommunityProperty(communityId, key, "" + def).equals("true");
        }
        
        /**
         * as hex integer
         * @param key
         * @param def
         * @return key value from the community's config.txt file
         */
        public static int getCommunityHexIntProperty(int communityId, 
				                                            String key, 
				                                            int def) 
		{
            return Integer.parseInt(getCommunityProperty(communityId, key, Integer.toString(def, 16)), 16);
        }
        
        public static int getCommunityIntProperty(int communityId, 
				                                         String key,
				                                         int def) 
		{
            return Integer.parseInt(getCommunityProperty(communityId, key, "" + def));
        }
        
        /**
         * @param key
         * @param def
         * @return key value from the community's config.txt file
         */
        public static String getCommunityStringProperty(int communityId, 
				                                               String key,  
				                                               String def) 
		{
            return getCommunityProperty(communityId, key, def);
        }
		
        /**
         * Values from the application descriptor, looked up with the key suffixed by
         * "_" + communityName(communityId), take precedence over values from the community config file.
         * 
         * @param communityId
         * @param key
         * @param def
         * @return key value from application descriptor or community config file
         */
        static String getCommunityProperty(int communityId, String key, String def) 
		{
            Hashtable config = null;
            String value = null;
           
            // Load community configs for new community
            Integer intCommunityId = new Integer(communityId);
            // Each community's config file is loaded and cached once.
            if ((config = (Hashtable)communityConfigs.get(intCommunityId)) == null) 
			{
                String path = communityFolder(communityId) + "config.txt";
            	config = loadConfigFile(path);
            	if (config == null) 
				{
            	    // a community without its config.txt takes the descriptor and defaults
            	    config = new Hashtable();
            	}
            	communityConfigs.put(new Integer(communityId), config);
            	cacheProperties(config, communityId);
            }
            
            // First try to obtain value from app descriptor
            if ((value = (String)appProperties.get(communityKey(key, communityId))) == null || value.length() == 0) 
			{
                String appConfigKey = communityKey(key, communityId);
				if ((value = Main.instance.getAppProperty(appConfigKey)) != null) 
				{
                	// add to cache, under the suffixed key it is looked up by
                	appProperties.put(appConfigKey, value);
				}
            }
            
            // If value is not there try to obtain value from configuration file
            if (value == null && ((value = (String)config.get(key)) == null || value.length() == 0)) 
			{
            	value = def;
            }
            
            return value;
        }
		
        /**
         * Returns the next non-comment, non-blank line of resourceChars, or null at the end, at
         * which point the buffer is released.
         */
        private static String readConfigLine() 
		{
            // Under 50000 bytes free, a collection is requested before more strings are allocated.
            if (runtime.freeMemory() < 50000) 
			{
                System.gc();
            }
            
            while (resourcePos < resourceLength) 
			{
                if (resourceChars[resourcePos] == '\n' || resourcePos == resourceLength-1) 
				{
                    // '#' means a commented line
                    if (resourceChars[resourceStart] == '#') 
					{
                        // this is a commented line -> goes to next line immediately
                        resourceStart = resourcePos + 1;
                    } 
					else 
					{
                        // A line of one character before '\n' is skipped as empty.
                        if (resourcePos - resourceStart - 1 == 0) 
						{
                            resourceStart = ++resourcePos;
                        } 
						else 
						{
                            // the end of a line is reached -> new string for this line
                            String aNewLine; 
                            
                            // Excluding '\n' characters from endIndex
                            int endIndex;
                            if (resourcePos == resourceLength -1) 
							{ 
                                // reached end of the file; a final line without '\n' keeps
                                // its last character (a '\r' left is trimmed by the caller)
                                for (endIndex = resourceLength - resourceStart; 
                                	 resourceChars[resourceStart+endIndex-1] == '\n'; 
                                	 --endIndex) {}
                            }
							else 
							{  // resourcePos is at a line end
                            	endIndex = resourcePos - resourceStart - 1;
                            }
                            // Here endIndex is the line's length.
                            aNewLine = new String(resourceChars, resourceStart, endIndex);
                            resourceStart = ++resourcePos;
                            return aNewLine;
                        }
                    }
                }
                resourcePos++;
            }
            resourceChars = null;
            return null;
        }
        
        static private char[] resourceChars = null;
        static private int resourceLength;        
        static private int resourceStart = 0;
        static private int resourcePos = 0;  
        
        /**
         * @param resourcePath
         * @return hash table with key value pairs from configuration file located at 'resourcePath'
         */
        static Hashtable loadConfigFile(String resourcePath) 
		{
            Hashtable configPairsHashtable = null;
            String line;

            // Read file
            try 
			{
  		      InputStream is = null;
  		      InputStreamReader isr = null;
  		      try 
				  {
  		    	  is = (new Object()).getClass().getResourceAsStream(resourcePath);
  		    	  // available() sizes the buffer; the char count read from UTF-8 never exceeds the
  		    	  // byte count.
  		    	  resourceChars = new char[is.available()];
  		    	  isr = new InputStreamReader(is, "UTF-8");
  		    	  resourceLength = 0;
  		    	  int increment = 0;
  		    	  while ((increment = isr.read(resourceChars, resourceLength, resourceChars.length
                          -resourceLength)) > 0 && ((resourceLength += increment) < resourceChars.length)) 
						{}
  		      } 
				catch(IOException ioe) 
				{
  		    	  resourceChars = null;
  		    	  resourceLength = -1;
  		          // Caught below, so a missing or unreadable resource yields null.
  		          throw new IOException("could not read the resource [" + resourcePath + "]");
  		      } 
				finally 
				{
  		          try 
					  {
                        isr.close();
  		          } 
					catch(Exception e) {}
   		          if (is != null) 
				  {
  		            try 
					{
                        is.close();
  		            } 
					catch(Exception e) {}
  		          }
  		      }
  		  } 
			catch (Exception e) 
			{
				return null;
			}

            // Parse to build key value mappings
            configPairsHashtable = new Hashtable();
            int indexOfSeparator;

            line = null;
            // The reader state is static and shared, so parsing is not reentrant.
            resourceStart = 0;
            resourcePos = 0;

            while ((line = readConfigLine()) != null) 
			{	
                indexOfSeparator = line.indexOf(':');
                // A line without ':' gives indexOf -1 and substring throws.
                configPairsHashtable.put(line.substring(0,indexOfSeparator).trim(),
                          line.substring(indexOfSeparator+1, line.length()).trim());
            }
            return configPairsHashtable;
        }
		
        private static void cacheProperties(Hashtable config, int communityId) 
		{
            // Add values to properties but use new keys that have "_<Community>" suffix to indicate community specificity
            if (appProperties == null) 
			{
            	appProperties = new Hashtable();
            }
            
            String key;
            String value;
            Enumeration e = config.keys();
            while (e.hasMoreElements()) 
			{            	
              key = (String)e.nextElement();
              if (communityId != -1) 
			  {
                  key = communityKey(key, communityId);
              }
              
              // Read application property for some key from config file
              if ((value = Main.instance.getAppProperty(key)) == null) 
			  {
            	  // "" records that the descriptor was checked and had no value.
            	  value = ""; // make sure we can cache nulls
              }
              appProperties.put(key, value);
            }
        }
       
        /**
         * @param key
         * @param communityId
         * @return key with "_" and the community name appended
         */
        private static String communityKey(String key, int communityId) 
		{
            return key + "_" + communityName(communityId);
        }
        
        // Parsed status patterns, cached per community
		private static Object[][] statusPatterns = null;       
        
        /**
         * Expects exactly six ';'-terminated fields; a literal "null" becomes null, meaning the
         * field is not compared.
         */
        private static String[] parseStatusPattern(String statusPattern) 
		{
            int fromIndex = 0;
            int index = 0;
            int i = 0;
            String[] statusPatternParts = new String[6];
    
            for (i = 0; i < 6; i++) 
			{
                index = statusPattern.indexOf(";", fromIndex);
                String part = statusPattern.substring(fromIndex, index);
                if (part.trim().equals("null")) 
				{
                    statusPatternParts[i] = null;
                } 
				else 
				{
                    statusPatternParts[i] = part;
                }
                fromIndex = index + 1;
            }
            return statusPatternParts;
        }
        
        public static Object[] getStatusPatterns(int communityId) 
		{
            if (statusPatterns == null) 
			{
            	// Indexed by communityId, so the id must be in 0..communityCount-1.
            	statusPatterns = new Object[communityCount][];
            }
            
            if (statusPatterns[communityId] == null) 
			{
                // Read into the cache
                int statusPatternCount = getCommunityIntProperty(communityId, "numOfStatusPatterns", 1);
                statusPatterns[communityId] = new Object[statusPatternCount];
                
                for (int i = 0; i < statusPatternCount; ++i) 
				{
                    String statusPattern = getCommunityStringProperty(communityId, "statusPatterns" + i, "");
                    statusPatterns[communityId][i] = parseStatusPattern(statusPattern);
                }
            }
            
            return statusPatterns[communityId];
        }
        
        /**
         * Starts at 1 when svc[0] is "T" and svc[1] is set, otherwise 2; the last matching pattern
         * wins.
         */
        public static int resolveStatus(String[] svc, int communityId) 
		{
            int status = 2;
            if (svc!=null && svc.length>=2 && svc[0]!=null && svc[0].equals("T") && svc[1]!=null) 
			{
                status = 1;
            }
            Object[] patterns = Config.getStatusPatterns(communityId);
            // A null or short svc is read as one whose missing fields are null.
            String[] fields = new String[3];
            if (svc != null) 
			{
                System.arraycopy(svc, 0, fields, 0, Math.min(svc.length, 3));
            }
            svc = fields;
            for (int i = 0; i < patterns.length; ++i) 
			{
                String[] pattern = (String[])patterns[i];
                
                if ((pattern[2] != null && !pattern[2].equals(svc[1])) ||
                	(pattern[1] != null && !pattern[1].equals(svc[0]))) continue;
                if (pattern[3] != null && pattern[3].length() != 0) 
			  {
                    	if (pattern[3].equals(svc[2])) 
						{
    	                	status = Integer.parseInt(pattern[0]);
                	    }
                } 
				else 
				{
                    status = Integer.parseInt(pattern[0]);
                }
            }
            return status;
        }
        
        public static String getStatusIcon(int communityId,  
				                                  int statusKey, 
				                                  boolean highlighted) 
		{
            switch (statusKey) 
			{
                case 1:
                	if (highlighted) 
					{
                        return "online_02.png";
                    }
                    return "online_01.png";
                    
				case 2:
				    if (highlighted) 
					{
				        return "offline_02.png";
                    }
				    return "offline_01.png";
                    
				case 4:
				    if (highlighted) 
					{
				        return "busy_02.png";
                    }
				    return "busy_01.png";
                    
				case 5:
				    if (highlighted) 
					{
						return "invisible_02.png";
                    }
				    return "invisible_01.png";
                    
				case 6:
				    if (highlighted) 
					{
						return "na_02.png";
                    }
				    return "na_01.png";
                    
				case 7:
				    if (highlighted) 
					{
						return "busy_02.png";
                    }
				    return "busy_01.png";
                    
				case 8:
				    if (highlighted) 
					{
						return "right_back_02.png";
                    }
				    return "right_back_01.png";
                    
				case 9:
				    if (highlighted) 
					{
						return "na_02.png";
                    }
				    return "na_01.png";
                    
				default:
        		    DebugLog.logEvent("ERROR! can't find statusKey [" + statusKey 
        		    		+ "] for community " + communityId, 8);
        		    if (highlighted) 
					{
    					return "offline_02.png";
                	}
                    return "offline_01.png";
		    }
        }
		
        public static String[] getAlertSoundLabels() 
		{
            if (alertSoundLabels == null) 
			{
                alertSoundLabels = new String[4];
                
				alertSoundLabels[0] = Strings.get(Strings.loudLabel);
				alertSoundLabels[1] = Strings.get(Strings.quietLabel);
				alertSoundLabels[2] = Strings.get(Strings.silentLabel);
				alertSoundLabels[3] = Strings.get(Strings.vibrateLabel);
            }
            return alertSoundLabels;
        }
		
        /**
         * Missing buttons become ""; a missing label shows "XXX".
         */
        private static KeyMap buildKeyMap(String keyMapName) 
		{
            String str;
            String label;

            // Create label
            if ((str = (String)keyMapConfig.get(keyMapName + "Label")) == null) 
			{
                label = "XXX";  // So it is obvious when a property is missing 
            } 
			else 
			{
            	label = TextUtil.unescapeUnicode(str);
            }
            
            // Create buttons
            final String[] buttons = new String[11]; 
            // Reads Button0 through Button10, eleven keys per map.
            for (int buttonIndex = 0; buttonIndex < buttons.length; ++buttonIndex) 
			{
                if ((str = ((String)keyMapConfig.get(keyMapName + "Button" + buttonIndex))) == null) 
				{
                    str = "";
                }
				else 
				{
					// Remove Quotes around the keymap if present
					if (str.startsWith("\"")) 
					{
					  str = str.substring(1);
					}
					if (str.endsWith("\"")) 
					{
					  str = str.substring(0, str.length()-1);
					}
					try 
					{
						str = TextUtil.unescapeUnicode(str);
					} 
					catch (Exception e) 
					{ 
						e.printStackTrace();
						DebugLog.logError("getKeyMap", e, "");
					}
                }
                buttons[buttonIndex] = str;
            }
			return new KeyMap(label, buttons);
        }
        
        /**
         * Loads key maps into KeyMap class from configuration file.
         * Default KeyMaps are loaded form general community folder.
         */
        public static void loadKeyMaps() 
		{
        	if (keyMapConfig == null) 
			{
        		keyMapConfig = loadConfigFile(communityFolder(-1) + "keyMapConfig.txt");
        	}
            KeyMap.PRIMARY = buildKeyMap("defaultLatin");
            KeyMap.SECONDARY = buildKeyMap("defaultLatinCapital");
            KeyMap.NUMERIC = buildKeyMap("defaultNumeric");
            KeyMap.SYMBOLS = buildKeyMap("defaultNumbersOnly");
            // The file we have loaded is no longer needed
            keyMapConfig = null;
            DebugLog.logEvent("KeyMaps loaded", 2);
        }
		
        public static final String getDeviceModel() 
		{ 
			return "W980i"; 
		}
		
	    public static final String getDeviceVendor() 
		{ 
			return "Sony-Ericsson"; 
		}
		
	    public static final String getMediaType() 
		{ 
			return "video"; 
		}
			
    	public static int getCommunityCount() 
		{
    		return communityCount;
    	}
        
        /**
         * @return the MIDlet version with "0." inserted before its last component
         */
        public static String getVersion() 
		{			
            String version = getProperty("MIDlet-Version", "6.0.0");
            int lastDotPosition = version.lastIndexOf('.');
            final String subVersion = "0.";
            
            
            return version.substring(0, lastDotPosition + 1) + subVersion + 
            							   version.substring(lastDotPosition + 1);
        }
    
        /**
         * @return whether flushing is enabled
         */
        public static final boolean isFlushEnabled() 
		{
    	    return Config.getBooleanProperty("enableFlush", true);
        }

        /**
         * @return the default font to be used
         */
        public static final Font getDefaultFont() 
		{
    	    return Resources.font;
        }
}
/* file end */
