/*
 * Authorizes XML-RPC callers against stored user accounts instead of fixed credentials: the user
 * is looked up by name through the peer client factory, and only super users may pass, through
 * their own password check. Lookup failures become XmlRpcExceptions built from the original
 * exception class, a decoded prefix and the cause.
 */
package com.dalralin.backup.server.web.rpc;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.ServerException;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.XmlRpcException;

public class UserAuthenticator extends StaticCredentialsAuthenticator {

  private static Logger log = Logger.getLogger(UserAuthenticator.class.getName());
  private static final String[] strings;

  @Override
  public boolean isAuthorized(String username, String password)
      throws XmlRpcException {
    try {
      User user = PeerClientFactory.getPeerClientFactory().getUserPeerClient().doGetByUsername(username);
      // A user who exists but is not a super user is refused without the password being checked.
      if (user.isSuperUser()) {
        return user.authorize(password);
      }
      return false;
    } catch (OMException e) {
      String message = e.getMessage();
      // A null message becomes empty so the combined text does not end in the word null.
      if (message == null) {
        message = "";
      }
      throw com.dalralin.util.xmlrpc.RpcExceptions.create(e.getClass(), strings[2] + message, e);
    } catch (OMNotFoundException e) {
      throw com.dalralin.util.xmlrpc.RpcExceptions.create(e.getClass(), strings[1] + username + strings[0], e);
    } catch (ServerException e) {
      String message = e.getMessage();
      if (message == null) {
        message = "";
      }
      throw com.dalralin.util.xmlrpc.RpcExceptions.create(e.getClass(), strings[3] + message, e);
    }
  }

  static
  {
    strings = new String[] { decode(""), decode(""), decode(""), decode("") };
  }

  // XOR with a repeating five-value key.
  private static String decode(String s)
  {
    char[] c = s.toCharArray();
    for (int i = 0; i < c.length; i++) {
      int mask;
      switch (i % 5) {
        case 0:
          mask = 45;
          break;
        case 1:
          mask = 109;
          break;
        case 2:
          mask = 84;
          break;
        case 3:
          mask = 80;
          break;
        default:
          mask = 112;
          break;
      }
      c[i] = (char) (c[i] ^ mask);
    }
    return new String(c).intern();
  }
}
