/*
 * Chooses XML-RPC serializers so that Records objects and Long values can cross an XML-RPC
 * connection. getSerializer intercepts these two types, decides by whether the stream config has
 * extensions enabled, and hands every other object to the standard TypeFactoryImpl lookup.
 */
package com.dalralin.backup.server.web.rpc;

import com.dalralin.util.om.Records;

import org.apache.xmlrpc.common.TypeFactoryImpl;
import org.apache.xmlrpc.common.XmlRpcController;
import org.apache.xmlrpc.common.XmlRpcExtensionException;
import org.apache.xmlrpc.common.XmlRpcStreamConfig;
import org.apache.xmlrpc.serializer.DoubleSerializer;
import org.apache.xmlrpc.serializer.SerializableSerializer;
import org.apache.xmlrpc.serializer.TypeSerializer;
import org.xml.sax.SAXException;

public class RecordsTypeFactory extends TypeFactoryImpl
{
	private static final String strings = decode("");

	public RecordsTypeFactory(XmlRpcController pController)
	{
		super(pController);

	}

	@Override
	public TypeSerializer getSerializer(XmlRpcStreamConfig config, Object object)
			throws SAXException
	{
		// Records are sent with Java serialization, which only the extension-enabled format can
		// carry; without extensions the call fails with an XmlRpcExtensionException wrapped in a
		// SAXException.
		if ((object != null) && ((object instanceof Records)))
		{
			if (config.isEnabledForExtensions())
			{
				return new SerializableSerializer();
			}

			throw new SAXException(new XmlRpcExtensionException(strings));
		}

		// Plain XML-RPC has no 64-bit integer type, so without extensions a Long is written as a
		// double instead.
		if ((object != null) && ((object instanceof Long)) && (!config.isEnabledForExtensions())) {
			return new DoubleSerializer();
		}

		return super.getSerializer(config, object);
	}

	// XOR with a repeating five-value key.
	private static String decode(String s)
	{
		char[] c = s.toCharArray();
		for (int i = 0; i < c.length; i++)
		{
			int mask;
			switch (i % 5)
			{
				case 0:
					mask = 13;
					break;
				case 1:
					mask = 71;
					break;
				case 2:
					mask = 31;
					break;
				case 3:
					mask = 45;
					break;
				default:
					mask = 75;
					break;
			}
			c[i] = (char) (c[i] ^ mask);
		}
		return new String(c).intern();
	}
}
