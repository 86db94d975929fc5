/*
 * Sets up one license configuration option under a fixed key and category, with data type 16 for
 * the full edition and 11 otherwise, and copies the incoming property value for that key when
 * properties are applied. The key, category and description are unmasked by decode when the class
 * loads.
 */
package com.dalralin.backup.server;

import com.dalralin.backup.server.properties.PropertyConfig;

import java.util.Hashtable;
import java.util.Properties;

public class LicensePropertyConfig extends PropertyConfig
{
	public static final String PROPERTY_KEY = decode("");
	public static final String CATEGORY_NAME = decode("");
	private static final String DESCRIPTION = decode("");

    @Override
    public void initProperties()
    {
    	String defaultValue = "";
        if (BUServer.isFullEdition())
        {
            initConfigOption(
                PROPERTY_KEY,
                DESCRIPTION,
                defaultValue,
                16, // dataType
                0, // minRange,
                0); // maxRange
            // In debug mode, the full edition falls through and the same option is set up again
            // with data type 11.
            if (!BUServer.debugMode)
            {
                return;
            }
        }
        initConfigOption(
            PROPERTY_KEY,
            DESCRIPTION,
            defaultValue,
            11, // dataType
            0, // minRange,
            0); // maxRange
    }
	
	@Override
	public void applyProperties(Properties p, Hashtable h)
	{
		String key = PROPERTY_KEY;
		// getProperty returns null when the key is absent, and that null is passed straight to
		// updateConfigOption.
		updateConfigOption(key, p.getProperty(key), h);
	}

	@Override
	public String getCategory()
	{
		return CATEGORY_NAME;
	}
	
	public static String getSystemProperty()
	{
		// Reads the JVM system property with the same key, separate from the configured option
		// value.
		return System.getProperty(PROPERTY_KEY); 
	}

	/**
	 * Decodes a string kept in XOR-masked form.
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			// The mask value cycles every five characters by index, and positions 3 and 4 share
			// the default value.
			switch (i % 5)
			{
			case 0:
				key = 36;
				break;
			case 1:
				key = 28;
				break;
			case 2:
				key = 69;
				break;
			default:
				key = 94;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
