/*
 * Exposes RPC operations that create, read, change and delete user accounts, and grant or revoke
 * which users administer others. Each call runs as the user held in `this.user` and acts on
 * `this.targetUser`. Most operations first set `targetUser` through `loadTargetUser`, then call
 * `requireAdmin`, which reads that field, so this order must be kept. Changes are written with
 * `storeUser`. Admin links are rows keyed by (target, admin), handled by the permission helpers
 * near the end. Error texts come from the `messages` table, decoded once when the class loads.
 */
package com.dalralin.backup.server.web.rpc.spapi;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.UserUserPermissions;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.ServerException;
import com.dalralin.util.om.Records;

import java.util.Iterator;

import org.apache.log4j.Logger;

public class UserApi extends BaseApi
{
  /**
   * Filled once during class initialisation and read by index throughout, so the order of entries
   * must not change.
   */
  private static final String[] messages = decodeMessages(new String[] {
    "", "", "", "", "", "", "", "", "", "",
    "", "", "", "", "", "", "", "", "", "",
    "", "", "", "", "", "", "", "", ""
  });

  /**
   * Used only by `deleteUser`, to log a failed delete before rethrowing it.
   */
  private static Logger logger = Logger.getLogger(UserApi.class.getName());

  // Message texts are stored XOR-masked with a repeating five-value mask
  private static String[] decodeMessages(String[] encoded)
  {
    // Each character is XORed with the mask for its position modulo five: positions 0 to 4 use
    // 117, 115, 117, 78, 44, and position 7 uses 117 again (7 % 5 = 2). XOR undoes itself, so
    // masking the same text twice gives it back unchanged.
    String[] decoded = new String[encoded.length];
    for (int n = 0; n < encoded.length; n++) {
      char[] chars = encoded[n].toCharArray();
      for (int j = 0; j < chars.length; j++) {
        int mask;
        switch (j % 5) {
        case 0:
          mask = 117;
          break;
        case 1:
          mask = 115;
          break;
        case 2:
          mask = 117;
          break;
        case 3:
          mask = 78;
          break;
        default:
          mask = 44;
          break;
        }
        chars[j] = (char)(chars[j] ^ mask);
      }
      decoded[n] = new String(chars).intern();
    }
    return decoded;
  }

  public String addUser(String username, String emailAddress, String password, boolean isEnabled, boolean isSuperUser, boolean canChangePassword, boolean mustChangePassword, boolean canAddUser, boolean canAddHost)
    throws ServerException
  {
    // The caller's own right to add users is checked before any input, so a caller without it
    // fails even if the arguments are invalid.
    requireCanAddUser();
    validateUsername(username, true);
    validatePassword(password);
    // A caller who is not a super user cannot give the new account a right the caller lacks. For
    // example, a caller with `canAddUser` but not `canAddHost`, passing `canAddHost` = true, fails
    // at the host check.
    if (!this.user.isSuperUser()) {
      if (isSuperUser) {
        throw new ServerException(this.user.getUsername() + messages[14]);
      }
      if ((canChangePassword) && (!this.user.getCanChangePassword())) {
        throw new ServerException(this.user.getUsername() + messages[16]);
      }
      if ((canAddHost) && (!this.user.getCanAddHost())) {
        throw new ServerException(this.user.getUsername() + messages[15]);
      }
      if ((canAddUser) && (!this.user.getCanAddUser())) {
        throw new ServerException(this.user.getUsername() + messages[5]);
      }
    }
    this.targetUser = new User(username, emailAddress, password, isEnabled, canChangePassword, mustChangePassword, isSuperUser, canAddUser, canAddHost);

    // The new user is saved first, and the caller is then linked as its admin. A super-user caller
    // gets no link, because `addUserUserPermissions` returns early for super users.
    storeUser(this.targetUser);
    addUserUserPermissions(this.targetUser, this.user);
    return this.targetUser.getUserID().toString();
  }

  public String addSuperUser(String username, String emailAddress, String password)
    throws ServerException
  {
    // Sets every flag to true: enabled, super user, may change password, must change password, may
    // add users, may add hosts. It goes through the same checks as `addUser`, so a caller who is
    // not a super user is refused.
    return addUser(username, emailAddress, password, true, true, true, true, true, true);
  }

  public String addBasicUser(String username, String emailAddress, String password)
    throws ServerException
  {
    // Enabled, not a super user, may change and must change the password, and may add neither
    // users nor hosts.
    return addUser(username, emailAddress, password, true, false, true, true, false, false);
  }

  public String deleteUser(String userID)
    throws ServerException
  {
    loadTargetUser(userID);
    requireAdmin();
    try
    {
      // Asks for one record of super users and reads the total count. If at most one exists, the
      // delete is refused so the last super user stays. A not-found result lets the delete go on.
      if (this.targetUser.isSuperUser()) {
        try {
          if (PeerClientFactory.getPeerClientFactory().getUserPeerClient().doGetByFlags(User.SUPER_USER, 0, 1).getTotalRecordsAvailable() <= 1) {
            throw new ServerException(messages[7]);
          }
        } catch (OMException e) {
          throw new ServerException(messages[8], e);
        } catch (OMNotFoundException e) {
        }
      }
      // Permission rows on every side are removed before the user record itself is deleted.
      removeAllUserUserPermissions(this.targetUser);
      removeAllUserHostPermissions(this.targetUser);
      removeAllUserVolumePermissions(this.targetUser);
      PeerClientFactory.getPeerClientFactory().getUserPeerClient().doDelete(this.targetUser);
    } catch (ServerException f) {
      logger.error(messages[9], f);
      throw new ServerException(messages[6] + getMessage(f), f);
    }
    // Returns the ID the caller passed in, not a value read back from storage.
    return userID;
  }

  public int addAdmin(String userID, String adminID)
    throws ServerException
  {
    loadTargetUser(userID);
    requireAdmin();
    User admin = getUserByID(adminID);
    // Creates a (target, admin) link only when none exists and the admin is not a super user. It
    // returns 1 whether or not a row was written.
    addUserUserPermissions(this.targetUser, admin);
    return 1;
  }

  public int removeAdmin(String userID, String adminID)
    throws ServerException
  {
    loadTargetUser(userID);
    requireAdmin();
    User admin = getUserByID(adminID);
    // A missing link is ignored, so this still returns 1.
    removeUserUserPermissions(this.targetUser, admin);
    return 1;
  }

  public int removeAllUserAdminPriveleges(String userID)
    throws ServerException
  {
    loadTargetUser(userID);
    requireAdmin();
    // Deletes every row in which this user is the admin and returns the count given by the delete.
    return removeAllAdminPermissions(this.targetUser);
  }

  public String getMyId()
  {
    // Returns the caller's own ID; `getMe` below returns the same value.
    return this.user.getUserID().toString();
  }

  public String getMe()
  {
    return this.user.getUserID().toString();
  }

  public String[] getUserIds()
    throws ServerException, OMNotFoundException
  {
    int flag = BaseApi.controlFlag;
    try {
      Records users;
      // Super users start from the full list ordered by username. Other callers get only the users
      // they administer.
      if (this.user.isSuperUser()) {
        users = PeerClientFactory.getPeerClientFactory().getUserPeerClient().doGetAllOrderByUserName(0, Integer.MAX_VALUE);

        if (flag != 0) {
          users = PeerClientFactory.getPeerClientFactory().getUserPeerClient().doGetAllUsersByAdmin(this.user.getUserID(), 0, Integer.MAX_VALUE);
        }
      }
      else
      {
        users = PeerClientFactory.getPeerClientFactory().getUserPeerClient().doGetAllUsersByAdmin(this.user.getUserID(), 0, Integer.MAX_VALUE);
      }

      String[] ids = new String[users.size()];
      Iterator iterator = users.iterator();
      int index = 0;
      while (iterator.hasNext()) {
        User user = (User)iterator.next();
        ids[(index++)] = user.getUserID().toString();
        if (flag != 0)
          break;
      }
      return ids;
    } catch (OMException e) {
      throw new ServerException(messages[23] + getMessage(e), e);
    } catch (OMNotFoundException e) {
      throw new OMNotFoundException(messages[24], e);
    }
  }

  public Object[] getUser(String userID)
    throws ServerException
  {
    loadTargetUser(userID);
    // A user may read their own record without any admin check.
    if (!this.user.equals(this.targetUser)) {
      requireAdmin();
    }
    return this.targetUser.toArray();
  }

  public Object[] getUserByUsername(String username)
    throws ServerException
  {
    try {
      // Looks the user up by name before checking rights, so a name that does not exist fails as
      // not found whatever the caller's rights.
      this.targetUser = PeerClientFactory.getPeerClientFactory().getUserPeerClient().doGetByUsername(username);
    } catch (OMException e) {
      throw new ServerException(messages[2] + getMessage(e), e);
    } catch (OMNotFoundException e) {
      throw new OMNotFoundException(messages[3], e);
    }
    if (!this.user.equals(this.targetUser)) {
      requireAdmin();
    }
    return this.targetUser.toArray();
  }

  public String setUsername(String userID, String username)
    throws ServerException
  {
    loadTargetUser(userID);
    requireAdmin();
    String oldUsername = this.targetUser.getUsername();
    // The duplicate check runs only when the name actually changes, so saving the same name again
    // does not clash with the user's own record. The length is always checked.
    validateUsername(username, !oldUsername.equals(username));
    this.targetUser.setUsername(username);
    storeUser(this.targetUser);
    return oldUsername;
  }

  public String setPassword(String userID, String password)
    throws ServerException
  {
    loadTargetUser(userID);
    // Someone changing another user's password needs admin rights. Someone changing their own
    // password needs the can-change-password right instead.
    if (!this.user.equals(this.targetUser)) {
      requireAdmin();
    } else if (!this.user.getCanChangePassword()) {
      throw new ServerException(this.user.getUsername() + messages[16]);
    }
    validatePassword(password);
    this.targetUser.setPassword(password);
    storeUser(this.targetUser);
    // On success the result is always the empty string.
    return "";
  }

  public String setEmailAddress(String userID, String emailAddress)
    throws ServerException
  {
    loadTargetUser(userID);
    if (!this.user.equals(this.targetUser)) {
      requireAdmin();
    }
    validateEmailAddress(emailAddress);
    String old = this.targetUser.getEmailAddress();
    this.targetUser.setEmailAddress(emailAddress);
    storeUser(this.targetUser);
    return old;
  }

  public boolean setEnabled(String userID, boolean enabled)
    throws ServerException
  {
    loadTargetUser(userID);
    requireAdmin();
    boolean old = this.targetUser.isEnabled();
    this.targetUser.setEnabled(enabled);
    storeUser(this.targetUser);
    return old;
  }

  public boolean setIsSuperUser(String userID, boolean isSuperUser)
    throws ServerException
  {
    loadTargetUser(userID);
    requireAdmin();
    // Being admin of the target is not enough: only a super user may change this flag.
    if (!this.user.isSuperUser()) {
      throw new ServerException(this.user.getUsername() + messages[14]);
    }
    boolean old = this.targetUser.isSuperUser();
    this.targetUser.setIsSuperUser(isSuperUser);
    storeUser(this.targetUser);
    return old;
  }

  public boolean setCanChangePassword(String userID, boolean canChangePassword)
    throws ServerException
  {
    loadTargetUser(userID);
    requireAdmin();
    // The caller must hold the can-change-password right before setting it on anyone else; the
    // same rule applies to the add-user and add-host setters below.
    if (!this.user.getCanChangePassword()) {
      throw new ServerException(this.user.getUsername() + messages[16]);
    }
    boolean old = this.targetUser.getCanChangePassword();
    this.targetUser.setCanChangePassword(canChangePassword);
    storeUser(this.targetUser);
    return old;
  }

  public boolean setMustChangePassword(String userID, boolean mustChangePassword)
    throws ServerException
  {
    loadTargetUser(userID);
    requireAdmin();
    boolean old = this.targetUser.getMustChangePassword();
    this.targetUser.setMustChangePassword(mustChangePassword);
    storeUser(this.targetUser);
    return old;
  }

  public boolean setCanAddUser(String userID, boolean canAddUser)
    throws ServerException
  {
    loadTargetUser(userID);
    requireAdmin();
    if (!this.user.getCanAddUser()) {
      throw new ServerException(this.user.getUsername() + messages[5]);
    }
    boolean old = this.targetUser.getCanAddUser();
    this.targetUser.setCanAddUser(canAddUser);
    storeUser(this.targetUser);
    return old;
  }

  public boolean setCanAddHost(String userID, boolean canAddHost)
    throws ServerException
  {
    loadTargetUser(userID);
    requireAdmin();
    if (!this.user.getCanAddHost()) {
      throw new ServerException(this.user.getUsername() + messages[15]);
    }
    boolean old = this.targetUser.getCanAddHost();
    this.targetUser.setCanAddHost(canAddHost);
    storeUser(this.targetUser);
    return old;
  }

  protected void storeUser(User user)
    throws ServerException
  {
    try
    {
      user.save();
    } catch (OMException e) {
      throw new ServerException(messages[19] + getMessage(e), e);
    }
  }

  protected void addUserUserPermissions(User targetUser, User sourceUser)
    throws ServerException
  {
    if (sourceUser.isSuperUser()) {
      return;
    }
    try
    {
      // A found row means the link already exists, so nothing is written and no duplicate is made.
      // A not-found result is the only path that creates the row.
      PeerClientFactory.getPeerClientFactory().getUserUserPermissionsPeerClient().doGetByPK(targetUser.getUserID(), sourceUser.getUserID());
    }
    catch (OMException e) {
      throw new ServerException(messages[18] + sourceUser.getUsername() + messages[17] + targetUser.getUsername() + messages[10] + getMessage(e), e);
    }
    catch (OMNotFoundException e)
    {
      new UserUserPermissions(targetUser, sourceUser).save();
    }
  }

  protected void removeUserUserPermissions(User targetUser, User sourceUser) throws ServerException
  {
    try {
      UserUserPermissions uup = PeerClientFactory.getPeerClientFactory().getUserUserPermissionsPeerClient().doGetByPK(targetUser.getUserID(), sourceUser.getUserID());

      PeerClientFactory.getPeerClientFactory().getUserUserPermissionsPeerClient().doDelete(uup);
    } catch (OMException e) {
      throw new ServerException(messages[21] + sourceUser.getUsername() + messages[20] + targetUser.getUsername() + messages[10] + getMessage(e), e);
    } catch (OMNotFoundException e) {
    }
  }

  protected int removeAllAdminPermissions(User admin) throws ServerException {
    try {
      return PeerClientFactory.getPeerClientFactory().getUserUserPermissionsPeerClient().doDeleteAllByAdmin(admin.getUserID());
    } catch (OMException e) {
      throw new ServerException(messages[26] + admin.getUsername() + messages[10] + getMessage(e), e);
    }
  }

  protected int removeAllUserUserPermissions(User user) throws ServerException {
    try {
      // Deletes rows where the user is either the administered user or the admin. `deleteUser`
      // relies on this to leave no links to a deleted account.
      return PeerClientFactory.getPeerClientFactory().getUserUserPermissionsPeerClient().doDeleteAllByUserOrAdmin(user.getUserID());
    } catch (OMException e) {
      throw new ServerException(messages[28] + user.getUsername() + messages[10] + getMessage(e), e);
    }
  }

  protected int removeAllUserHostPermissions(User user) throws ServerException {
    try {
      return PeerClientFactory.getPeerClientFactory().getUserHostPermissionsPeerClient().doDeleteAllByUser(user.getUserID());
    } catch (OMException e) {
      throw new ServerException(messages[22] + user.getUsername() + messages[10] + getMessage(e), e);
    }
  }

  protected int removeAllUserVolumePermissions(User user) throws ServerException {
    try {
      return PeerClientFactory.getPeerClientFactory().getUserVolumePermissionsPeerClient().doDeleteAllByUser(user.getUserID());
    } catch (OMException e) {
      throw new ServerException(messages[11] + user.getUsername() + messages[10] + getMessage(e), e);
    }
  }

  protected void validateUsername(String username, boolean checkDuplicate)
    throws ServerException
  {
    // The length must be 2 to 50 inclusive: "a" fails and a 50-character name passes. A null name
    // throws `NullPointerException` here.
    if ((username.length() < 2) || (username.length() > 50))
    {
      throw new ServerException(messages[1]);
    }
    if ((checkDuplicate) && 
      (isDuplicateUsername(username)))
      throw new ServerException(messages[0]);
  }

  protected boolean isDuplicateUsername(String username)
    throws ServerException
  {
    boolean exists = false;
    try {
      // The lookup either returns a record, which means the name is taken, or raises not-found,
      // which leaves `exists` false.
      PeerClientFactory.getPeerClientFactory().getUserPeerClient().doGetByUsername(username);
      exists = true;
    } catch (OMException e) {
      throw new ServerException(messages[4] + getMessage(e));
    } catch (OMNotFoundException e) {
    }
    return exists;
  }

  protected void validatePassword(String password) throws ServerException {
    // The length must be 6 to 50 inclusive, checked on the raw string, so spaces count.
    if ((password.length() < 6) || (password.length() > 50))
      throw new ServerException(messages[13]);
  }

  protected void validateEmailAddress(String emailAddress) throws ServerException
  {
    // An all-blank address is accepted and stored as given, meaning no address.
    if (emailAddress.trim().length() == 0) {
      return;
    }
    // The bounds apply to the untrimmed string: " a " is not blank after trimming, and its raw
    // length of 3 passes.
    if ((emailAddress.length() < 3) || (emailAddress.length() > 255))
      throw new ServerException(messages[25]);
  }

  protected void requireAdmin() throws ServerException
  {
    // Reads `targetUser`, so it must run after that field is set for the current call.
    if (!this.user.canAdminUser(this.targetUser))
      throw new ServerException(this.user.getUsername() + messages[27] + this.targetUser.getUsername() + "");
  }

  protected void requireCanAddUser()
    throws ServerException
  {
    if (!this.user.getCanAddUser()) {
      throw new ServerException(this.user.getUsername() + messages[12]);
    }
  }
}
