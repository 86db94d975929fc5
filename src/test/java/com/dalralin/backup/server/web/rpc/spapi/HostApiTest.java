package com.dalralin.backup.server.web.rpc.spapi;

import static org.junit.Assert.assertFalse;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.Volume;

import org.junit.Test;

public class HostApiTest {
	/** A host API whose look-ups find no other host and which keeps the host it would store. */
	static class StoringHostApi extends HostApi {
		Host stored;

		StoringHostApi(User user) {
			this.user = user;
		}

		protected Host findHostByHostName(String hostName) throws OMNotFoundException {
			throw new OMNotFoundException();
		}

		protected Host findHostByDescription(String description) throws OMNotFoundException {
			throw new OMNotFoundException();
		}

		protected void loadVolume(String volumeName) {
			volume = new Volume(null, volumeName);
		}

		protected void storeHost(Host host, boolean checkCapacity, boolean checkMySqlAddons) {
			stored = host;
		}
	}

	@Test
	public void hostIsAddedDisabledWhenAskedTo() throws Exception {
		// enabled, may change the password, need not, super user, may add users and hosts
		StoringHostApi api = new StoringHostApi(new User("admin", "admin@example.com", "secret1", true, true, false,
				true, true, true));
		api.addLinuxHost("web1", "default", false, -1);
		assertFalse(api.stored.isEnabled());
	}
}
