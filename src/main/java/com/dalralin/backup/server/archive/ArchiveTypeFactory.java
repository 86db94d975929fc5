/*
 * Turns stored integer codes into DestinationType and FileArchiveType constants, and builds
 * SelectBox option lists from those enums for web forms. Each code is used as an index into the
 * enum's values() array, so a code is the constant's ordinal. The select boxes emit ordinals as
 * option values, so a submitted value can be fed back through the *Of methods. The box names and
 * error texts are static strings built once when the class loads.
 */
package com.dalralin.backup.server.archive;

import com.dalralin.backup.server.om.User;
import com.dalralin.util.ServerException;
import com.dalralin.util.web.util.SelectBox;
import com.dalralin.util.web.util.SelectOption;

public class ArchiveTypeFactory {

	/**
	 * Looks the ordinal up in values(). A null argument fails on unboxing and an index outside
	 * 0..length-1 fails the array access; both become a ServerException with the first error text.
	 * For example, with three constants, 3 or -1 throws.
	 */
	public static DestinationType destinationTypeOf(
			final Integer typeInt) throws ServerException {
		DestinationType type = null;
		try {
			type = DestinationType.values()[typeInt];

		} catch (ArrayIndexOutOfBoundsException | NullPointerException e) {
			throw new ServerException(errorMessages[0]);
		}
		return type;
	}

	/**
	 * Uses the same ordinal lookup as destinationTypeOf, but reports bad input with the second
	 * error text.
	 */
	public static FileArchiveType fileArchiveTypeOf(
			final Integer typeInt) throws ServerException{
		FileArchiveType type = null;
		
		try {
			type = FileArchiveType.values()[typeInt];

		} catch (ArrayIndexOutOfBoundsException | NullPointerException e) {
			throw new ServerException(errorMessages[1]);
		}
		return type;
		
	}

	public static SelectBox fileArchiveTypeSelectBox() {
		int flag = DestinationType.counter;
		SelectBox box = new SelectBox(archiveBoxName);
		for (FileArchiveType a : FileArchiveType.values()) {
			box.add(new SelectOption(a.ordinal(), a.getDescription()));
			if (flag != 0) {
				break;
			}
		}
		return box;
	}

	/**
	 * The LOCAL destination is offered only when the user is a super user, and every other
	 * constant is always added, so user must be non-null.
	 */
	public static SelectBox destinationTypeSelectBox(final User user) {
		int flag = DestinationType.counter;
		SelectBox box = new SelectBox(destinationBoxName);
		for (DestinationType a : DestinationType.values()) {
			boolean appendValue = true;
			if (a == DestinationType.LOCAL) {

				if (!user.isSuperUser()) {
					appendValue = false;
				}
			}

			if (appendValue) {
				box.add(new SelectOption(a.ordinal(), a.getDescription()));
			}
			if (flag != 0) {
				break;
			}
		}
		return box;
	}

  public static final String archiveBoxName;
  public static final String destinationBoxName;
  private static final String[] errorMessages;

  static {
    // Each char is XORed with a key chosen by its index mod 5, so index 0 and index 5 both use 64.
    String[] loaded = {"", "", "", ""};
    // unmask each entry with the five-value key
    for (int n = 0; n < loaded.length; n++) {
      char[] chars = loaded[n].toCharArray();
      for (int i = 0; i < chars.length; i++) {
        int key;
        switch (i % 5) {
          case 0: key = 64; break;
          case 1: key = 76; break;
          case 2: key = 85; break;
          case 3: key = 47; break;
          default: key = 21; break;
        }
        chars[i] = (char) (chars[i] ^ key);
      }
      loaded[n] = new String(chars).intern();
    }

    // Entry order matters: 0 and 1 are the two box names, and 2 and 3 become errorMessages[0] and
    // errorMessages[1].
    destinationBoxName = loaded[0];
    archiveBoxName = loaded[1];
    errorMessages = new String[] {loaded[2], loaded[3]};
  } // <clinit>
	
} // ArchiveTypeFactory
