/*
 * Authorizes an XML-RPC caller only when both the user name and the password equal fixed decoded
 * constants.
 */
package com.dalralin.backup.server.web.rpc;

import com.dalralin.util.xmlrpc.RpcAuthenticator;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.XmlRpcException;

public class StaticCredentialsAuthenticator extends RpcAuthenticator
{
	private static Logger log = Logger.getLogger(StaticCredentialsAuthenticator.class.getName());
	private static final String[] strings;

	@Override
	public boolean isAuthorized(String username, String password) throws XmlRpcException
	{
		if (log.isDebugEnabled())
		{
			log.debug(strings[0] + username);
		}
		// The constants sit on the left of equals, so a null username or password yields false
		// instead of a NullPointerException.
		return (strings[3].equals(username)) && (strings[1].equals(password));
	}

	static
	{
		strings = new String[] { decode(""), decode(""), decode(""), decode("") };
	}

	// XOR with a repeating five-value key.
	private static String decode(String s)
	{
		char[] c = s.toCharArray();
		// The key repeats every five characters, e.g. index 5 uses mask 115 again, the same as
		// index 0.
		for (int i = 0; i < c.length; i++)
		{
			int mask;
			switch (i % 5)
			{
				case 0:
					mask = 115;
					break;
				case 1:
					mask = 47;
					break;
				case 2:
					mask = 78;
					break;
				case 3:
					mask = 76;
					break;
				default:
					mask = 68;
					break;
			}
			c[i] = (char) (c[i] ^ mask);
		}
		return new String(c).intern();
	}
}
